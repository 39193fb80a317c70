/*
 * Chooses one of two teardown steps by type. Type 0 unlinks the death recipient from the service
 * binder of a ServiceHolder's manager and clears the service. Any other value treats the target as
 * a ServiceConnectionManager and drops one binding. It unbinds and resets only when no bindings
 * remain.
 */
package app.service;

import app.invalidation.ServiceHolder;

/**
 * Unlinks from the binder's death (type 0) or releases the service connection.
 */
public final class UnlinkTask
  extends ServiceRequest
{
  public final int type;
  /**
   * Holds a ServiceHolder for type 0 and a ServiceConnectionManager otherwise. execute casts it
   * without a check.
   */
  public final Object target;
  
  public UnlinkTask(Object target, int type)
  {
    super();
	  this.type = type;
	  this.target = target;
  }
  
  @Override
  public final void execute()
  {
	switch (type)
	{
		case 0:
		{
			ServiceConnectionManager manager = (ServiceConnectionManager) ((ServiceHolder) target).manager;
			manager.logger.log("unlinkToDeath");
			manager.service.asBinder().unlinkToDeath(manager.deathRecipient, 0);
			manager.service = null;
			manager.linked = false;
			return;
		}
		default:
		{
			synchronized (((ServiceConnectionManager) target).lock)
			{
				// A count of 2 decrements to 1 and the connection stays open. A count of 1
				// decrements to 0, and a count of 0 skips the decrement; both fall through to
				// unbind and reset.
				if (((ServiceConnectionManager) target).bindCount.get() > 0 && ((ServiceConnectionManager) target).bindCount.decrementAndGet() > 0)
					((ServiceConnectionManager) target).logger.log("Leaving the connection open for other ongoing calls.");
				else
				{
					// With no service attached, unbinding is skipped but reset still runs.
					if (((ServiceConnectionManager) target).service != null)
					{
						((ServiceConnectionManager) target).logger.log("Unbind from service.");
						((ServiceConnectionManager) target).context.unbindService(((ServiceConnectionManager) target).serviceConnection);
						((ServiceConnectionManager) target).linked = false;
						((ServiceConnectionManager) target).service = null;
						((ServiceConnectionManager) target).serviceConnection = null;
					}
					((ServiceConnectionManager) target).reset();
				}
			}
			return;
		}
	}
  }
}
