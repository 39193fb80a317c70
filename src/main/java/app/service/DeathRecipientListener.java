/*
 * Handles the death of the bound service's binder. Every pending request of its
 * ServiceConnectionManager fails with a RemoteException naming the component, the list is cleared,
 * and the manager is reset while holding its lock.
 */
package app.service;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Fails the pending requests and resets the connection when the service binder dies.
 */
public final class DeathRecipientListener
  implements IBinder.DeathRecipient
{
  public final ServiceConnectionManager manager;

  public DeathRecipientListener(ServiceConnectionManager serviceConnectionManager)
  {
    manager = serviceConnectionManager;
  }

  @Override
  public final void binderDied()
  {
	  ServiceConnectionManager manager = this.manager;
	  ServiceLogger logger = manager.logger;
	  int i = 0;
	  logger.log("reportBinderDeath");
	  if (manager.binderRef.get() != null)
	  {
		  throw new ClassCastException();
	  }
	  manager.logger.log("%s : Binder has died.", manager.componentName);
	  // Requests are visited by index up to the size read before the loop, so each queued request
	  // fails exactly once. The clear afterwards removes them all.
	  ArrayList pending = manager.pendingRequests;
	  int size = pending.size();
	  while (i < size)
	  {
		  Object item = pending.get(i);
		  i++;
		  ServiceRequest serviceRequest = (ServiceRequest)item;
		  String string = String.valueOf(manager.componentName);
		  serviceRequest.fail(new RemoteException(string.concat(" : Binder has died.")));
	  }
	  manager.pendingRequests.clear();
	  synchronized (manager.lock)
	  {
		  manager.reset();
		  return;
	  }
  }
}
