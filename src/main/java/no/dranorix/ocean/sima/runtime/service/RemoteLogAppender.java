package no.dranorix.ocean.sima.runtime.service;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Custom appender that relays log-messages to the client through a {@link StreamObserver}.
 * 
 *
 */
public class RemoteLogAppender extends AppenderSkeleton {

	private Timer timer;
	private StreamObserver<RuntimeServiceProto.LogMessage> responseObserver;

	public StreamObserver<RuntimeServiceProto.LogMessage> getResponseObserver() {
		return responseObserver;
	}

	@Override
	public void activateOptions() {
		super.activateOptions();
	}	

	public RemoteLogAppender() {
		/*
		 * on a regular basis we will ping the client to ensure the connection is still there
		 */
		TimerTask task = new TimerTask() {
			public void run() {
				ping();
			}
		};
		// This is a daemon timer, so it does not keep the JVM alive. It sends a heartbeat every 2
		// s, starting after 2 s.
		timer = new Timer("Timer", true);

		long delay = 2000L;
		timer.schedule(task, delay, delay);		
	}

	/**
	 * Synchronized with setResponseObserver and close, so a heartbeat never goes out on an
	 * observer while close is clearing it.
	 */
	private synchronized void ping() {
		if (responseObserver != null) {
			final RuntimeServiceProto.LogMessage e = RuntimeServiceProto.LogMessage.newBuilder()
					.setTimestamp( System.currentTimeMillis() )
					.setText("Heartbeat")
					.setLevel(0)
					.build();
			try {
				responseObserver.onNext(e);
			} catch (StatusRuntimeException e1) {
				// The channel has been dropped
			}
		}
	}
	
	protected synchronized void setResponseObserver(StreamObserver<RuntimeServiceProto.LogMessage> responseObserver) {
		this.responseObserver = responseObserver;
	}

	@Override
	protected void append(LoggingEvent event) {
		// Send failures are swallowed so that logging never throws when the client has gone away.
		if (responseObserver != null) {
			try {
				final int level = event.getLevel().toInt();
				final String text = event.getMessage().toString();

				final RuntimeServiceProto.LogMessage e = RuntimeServiceProto.LogMessage.newBuilder()
						.setTimestamp( event.getTimeStamp() )
						.setText(text)
						.setLevel(level)
						.build();
				responseObserver.onNext(e);
			} catch (Exception e) {
				// can occur if client dropped response listener
			}
		}
	}

	@Override
	public synchronized void close() {
		if (responseObserver != null) {
			try {
				responseObserver.onCompleted();
			} catch (Exception e) {
				// can occur if client is nulled out due to lost connection
			}
			// Clearing the observer stops later pings and appends from sending.
			responseObserver = null;
		}
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

}
