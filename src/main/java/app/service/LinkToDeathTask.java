/*
 * Runs once the service binder is available. It turns the binder into the service interface
 * through the manager's serviceFactory and registers the manager's death recipient. It then runs
 * and clears the queued pending requests.
 */
package app.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.invalidation.ServiceHolder;

import java.util.ArrayList;

/**
 * Attaches the bound service, links to its death and runs the pending requests.
 */
public final class LinkToDeathTask
  extends ServiceRequest
{
  public final ServiceHolder holder;
  public final IBinder binder;
  
  public LinkToDeathTask(ServiceHolder holder, IBinder binder) {
    super();
    this.holder = holder;
    this.binder = binder;
  }
  
  @Override
  public final void execute()
  {
    ServiceConnectionManager manager = (ServiceConnectionManager) holder.manager;
    manager.service = ((IInterface)manager.serviceFactory.asInterface(binder));
    int i = 0;
    ServiceLogger logger = manager.logger;
    logger.log("linkToDeath", new Object[0]);
    try
    {
      manager.service.asBinder().linkToDeath(manager.deathRecipient, 0);
    }
    catch (RemoteException localRemoteException)
    {
      // A failed linkToDeath is only logged. The service stays set and the pending requests still
      // run.
      logger.logError(localRemoteException, "linkToDeath failed");
    }
    manager.linked = false;
    ArrayList pending = manager.pendingRequests;
    // The size is read before the loop, so requests added while others run are not run here. The
    // clear that follows still removes them.
    int size = pending.size();
    while (i < size) {
      Object item = pending.get(i);
      i++;
      ((Runnable)item).run();
    }
    manager.pendingRequests.clear();
  }
}
