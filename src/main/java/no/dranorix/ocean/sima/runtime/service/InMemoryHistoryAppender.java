package no.dranorix.ocean.sima.runtime.service;

import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Extract a copy of logs from a in-memory appender which is used for remote connections
 * for playback of history
 *
 */
public class InMemoryHistoryAppender extends AppenderSkeleton {

	List<LoggingEvent> events = new ArrayList<LoggingEvent>(1000);

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	/*
	 * We keep a bounded number of recent entries returned to clients that request history 
	 */
	@Override
	protected void append(LoggingEvent event) {
		synchronized (events) {
			events.add(event);
			// The loop runs while the size is >= 1000, so at most 999 events remain after each
			// append.
			while (events.size() >= 1000) {
				events.remove(0);
			}
		}
	}

	void playback(StreamObserver<RuntimeServiceProto.LogMessage> responseObserver) {
		if (responseObserver != null) {
			// Holding the lock for the whole playback blocks new appends until every stored event
			// has been sent.
			synchronized (events) {
				events.forEach(event -> {
					final int level = event.getLevel().toInt();
					final String text = event.getMessage() != null ? event.getMessage().toString() 
							: "no message";

					final RuntimeServiceProto.LogMessage e = RuntimeServiceProto.LogMessage.newBuilder()
							.setTimestamp( event.getTimeStamp() )
							.setText(text)
							.setLevel(level)
							.build();
					responseObserver.onNext(e);
				});
			}
		}
	}

}
