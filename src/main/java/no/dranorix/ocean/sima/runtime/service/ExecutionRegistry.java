/*
 * Runs actions as Eclipse jobs keyed by a random UUID execution id, and lets callers look them up
 * later to follow their progress. execute wraps the action in a ServiceJob, stores it and
 * schedules it. The job passes progress fractions and its final status to registered
 * ProgressEventListeners through a wrapped monitor. Entries stay in the map until remove is
 * called.
 */
package no.dranorix.ocean.sima.runtime.service;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import no.dranorix.ocean.sima.command.util.CommandArgument;
import no.dranorix.ocean.sima.command.util.CommandService;
import no.dranorix.ocean.sima.runtime.service.sima.ProgressEventListener;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Keeps track which running jobs that is in progress on the server side of the service
 * 
 *
 */
public class ExecutionRegistry {
	
	/**
	 * A concurrent map, so lookups, additions and removals can come from different threads.
	 */
	private final Map<String, ServiceJob> jobs = new ConcurrentHashMap<>();
	
	/**
	 * Executes the command with the supplied name and parameters
	 * @param args
	 * @return The executionId
	 */
	public String execute(final CommandArgument args) {
		return execute(monitor -> CommandService.runCommand(args, monitor));
	}
	
	public String execute(Function<IProgressMonitor, IStatus> action) {
		final String executionId = UUID.randomUUID().toString();
		final ServiceJob job = new ServiceJob(executionId, action);
		// The job is stored before it is scheduled, so the entry exists by the time the job starts
		// running.
		jobs.put(executionId, job);
		job.schedule();
		return executionId;
	}
	
	public ServiceJob getJob(String execution) {
		return jobs.get(execution);
	}
	
	public class ServiceJob extends Job {
		
		private final ListenerList<ProgressEventListener> listeners = new ListenerList<>();
		private final Function<IProgressMonitor, IStatus> action;
		private IStatus finished;
		
		public ServiceJob(String executionId, Function<IProgressMonitor, IStatus> action) {
			super("Job " + executionId);
			this.action = action;
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			
			IStatus status = runAction(monitor);
			// Setting the result under the listeners lock pairs with addProgressListener. A
			// listener added before this point is in the list and gets done below; a listener
			// added after it sees finished and is told directly.
			synchronized (listeners) {
				finished = status;
			}
			
			// Notify all registered listeners about the result
			listeners.forEach(listener -> listener.done(status));
			
			return status;
		}
		
		private IStatus runAction(IProgressMonitor monitor) {
			final IProgressMonitor reportingMonitor = new ProgressMonitorWrapper(monitor) {
				
				double totalWork = 1d;
				double progress = 0d;
				
				@Override
				public void beginTask(String name, int totalWork) {
					this.totalWork = totalWork;
				};
				
				@Override
				public void worked(int work) {
					// Progress is a running fraction of the total. After beginTask(name, 200),
					// worked(50) adds 0.25. Before beginTask the total is 1, so worked(1) adds
					// 1.0.
					progress += work / totalWork;
					listeners.forEach(listener -> listener.progress(progress));
					super.worked(work);
				}
			
				@Override
				public void setCanceled(boolean canceled) {
					if (canceled) {
						listeners.forEach(listener -> listener.done(Status.CANCEL_STATUS));
					}
					super.setCanceled(canceled);
				};
				
			};
			return action.apply(reportingMonitor);
		}
		
		public void addProgressListener(ProgressEventListener listener) {
			synchronized (listeners) {
				IStatus result = finished != null ? finished : getResult();
				if (result != null) {
					listener.done(result);
				} else {
					listeners.add(listener);
				}
			}
		}

		public void removeProgressListener(ProgressEventListener listener) {
			listeners.remove(listener);
		}
	}

	public void remove(String executionId) {
		jobs.remove(executionId);				
	}

	public Collection<String> getJobs() {
		// Returns the live key view of the map, so it reflects later additions and removals.
		return jobs.keySet();
	}


}
