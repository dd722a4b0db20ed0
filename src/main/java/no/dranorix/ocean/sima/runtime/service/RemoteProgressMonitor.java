package no.dranorix.ocean.sima.runtime.service;

import io.grpc.stub.StreamObserver;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link org.eclipse.core.runtime.IProgressMonitor IProgressMonitor} implementation
 * that sends notifications to the client application when the {@link #internalWorked(double)} 
 * and {@link #done()} messages are invoked.
 * 
 *
 */
public class RemoteProgressMonitor implements IProgressMonitor {

	private int worked;
	private int totalWork;

	private final String identifier;
	private String subName;
	private String name;
	private boolean canceled;
	private IStatus status;
	private StreamObserver<RuntimeServiceProto.Progress> responseObserver;
	private Timer timer;
	private boolean working;

	private Logger log = LoggerFactory.getLogger(RemoteProgressMonitor.class);

	/**
	 * 
	 * @param responseObserver the server streaming connection to the client
	 * @param identifier the marshalled UUID
	 */
	RemoteProgressMonitor(StreamObserver<RuntimeServiceProto.Progress> responseObserver, String identifier) {
		this.responseObserver = responseObserver;
		this.identifier = identifier;
		this.working = true;
		
		/*
		 * on a regular basis we will ping the client to ensure the connection is still there
		 */
		TimerTask task = new TimerTask() {
			public void run() {
				if (!canceled) {
					ping();
				}
			}
		};

		// This timer is not a daemon. It pings every 5 s, starting after 5 s, and is cancelled
		// only by done() or by the first setCanceled(true).
		timer = new Timer("Timer");

		long delay = 5000L;
		timer.schedule(task, delay, delay);
	}

	
	/**
	 * Swaps in the new stream and pings it at once. If the work has already ended, the final
	 * completed message is replayed and the new stream is completed.
	 */
	public void reconnect(StreamObserver<RuntimeServiceProto.Progress> newObserver) {
		
		synchronized (this) {
			responseObserver = newObserver;
			
			ping();
			
			if (!isWorking()) {
				/*
				 * The work is no longer running, so report completion
				 * to the newly connected observer
				 */
				final RuntimeServiceProto.Progress progress = RuntimeServiceProto.Progress.newBuilder().setExecutionId(identifier)
						.setTotalWork(totalWork)
						.setWorked(worked)
						.setName(getName())
						.setCanceled(canceled)
						.setCompleted(true)
						.build();

				responseObserver.onNext(progress);
				responseObserver.onCompleted();
			}
				
		}
		
	}
	
	public void beginTask(String name, int totalWork) {
		// Only the first beginTask name is kept, while totalWork is replaced on each call.
		// setTaskName is the way to rename.
		if (this.name == null) {
			this.name = name;
		}
		this.totalWork = totalWork;
		working = true;
	}

	/**
	 * The monitor has completed all work.
	 */
	public synchronized void done() {
		log.info("Command execution " + identifier + " has ended");
				
		// The working flag makes sure the completion message and onCompleted are sent only once.
		// Later calls only log.
		if (working) {
			final RuntimeServiceProto.Progress progress = RuntimeServiceProto.Progress.newBuilder().setExecutionId(identifier)
					.setTotalWork(totalWork)
					.setWorked(worked)
					.setName(getName())
					.setCanceled(canceled)
					.setCompleted(true)
					.build();

			responseObserver.onNext(progress);

			// necessary as the client will check if the connection is completed before removing the listener
			responseObserver.onCompleted();

			timer.cancel();
			working = false;
		}
	}	


	/**
	 * Adds the given amount of work and sends the progress to the client
	 * 
	 * @param delta the work performed for this step
	 */
	public synchronized void internalWorked(double delta) {
		// worked is an int, so the compound assignment truncates: with worked 3, a delta of 0.5
		// leaves 3.
		worked += delta;
		
		final RuntimeServiceProto.Progress progress = RuntimeServiceProto.Progress.newBuilder().setExecutionId(identifier)
				.setTotalWork(totalWork)
				.setWorked(worked)
				.setName(getName())
				.setCompleted(false)
				.setCanceled(canceled)
				.build();

		responseObserver.onNext(progress);
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Sets the cancellation state of this monitor to the given value
	 * 
	 * @param value
	 */
	@Override
	public synchronized void setCanceled(boolean value) {
		// The cancel message goes out only on the first change to cancelled. Setting false
		// afterwards clears the flag, but the timer stays cancelled.
		if (canceled) {
			log.info("Command execution {} has already been cancelled", this.identifier);
		}
		if (!canceled) {
			if (value) {
				timer.cancel();
				final RuntimeServiceProto.Progress progress = RuntimeServiceProto.Progress.newBuilder().setExecutionId(identifier)
						.setTotalWork(totalWork)
						.setWorked(worked)
						.setName(getName())
						.setCompleted(false)
						.setCanceled(value)
						.build();
				responseObserver.onNext(progress);
			}
		}
		this.canceled = value;
	}

	@Override
	public void setTaskName(String name) {
		this.name = name;
		this.subName = null;
	}

	@Override
	public void subTask(String name) {
		this.subName = name;
	}

	@Override
	public void worked(int work) {
		internalWorked(work);
	}

	public String getIdentifier() {
		return identifier;
	}
	
	private String getName() {
		if (subName == null) {
			if (name == null) {
				return "Command";
			}
			return name;
		}
		// Combines task and subtask, e.g. name "Run" and subtask "Static" give "Run: Static".
		return String.format("%1$s: %2$s", name, subName);
	}


	public IStatus getStatus() {
		return status;
	}


	public void setStatus(IStatus status) {
		this.status = status;
	}


	/**
	 * Used if the remote interface is reconnected and wishing to retrieve
	 * the status of the running job.
	 * 
	 * @return
	 */
	public boolean isWorking() {
		return working;
	}
	

	/**
	 * Sends the current progress to the client in order to check that the
	 * connection is still there
	 */
	private synchronized void ping() {
		// Sends the current state with the completed flag left unset.
		final RuntimeServiceProto.Progress progress = RuntimeServiceProto.Progress.newBuilder().setExecutionId(identifier)
				.setTotalWork(totalWork)
				.setWorked(worked)
				.setName(getName())
				.setCanceled(canceled)
				.build();
		responseObserver.onNext(progress);
	}


}
