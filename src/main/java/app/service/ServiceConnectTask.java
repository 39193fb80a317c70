/*
 * Queued step that works under the manager's lock. It registers a completion source with the
 * manager and attaches a CompletionListener to that source's task. It then counts one more binding
 * and hands the wrapped request to ServiceConnectionManager.dispatch.
 */
package app.service;

import app.callbacks.CompletionListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ServiceConnectTask
	extends ServiceRequest
{
	public final ServiceConnectionManager manager;
	public final TaskCompletionSource completion;
	public final ServiceRequest task;

	public ServiceConnectTask(ServiceConnectionManager manager, TaskCompletionSource source, TaskCompletionSource completion, ServiceRequest task)
	{
		super(source);
		this.manager = manager;
		this.completion = completion;
		this.task = task;
	}

	@Override
	public final void execute()
	{
		synchronized(manager.lock)
		{
			ServiceConnectionManager serviceConnectionManager = manager;
			TaskCompletionSource taskCompletionSource = completion;
			serviceConnectionManager.completionSources.add(taskCompletionSource);
			(taskCompletionSource.getTask()).addOnCompleteListener(new CompletionListener(18, serviceConnectionManager, taskCompletionSource));
			// getAndIncrement returns the previous count, so a value above 0 means another call
			// already holds the connection. The count rises and the request is dispatched in both
			// cases.
			int n = manager.bindCount.getAndIncrement();
			if (n > 0)
			{
				manager.logger.log("Already connected to the service.");
			}
			ServiceConnectionManager.dispatch(manager, task);
		}
	}
}
