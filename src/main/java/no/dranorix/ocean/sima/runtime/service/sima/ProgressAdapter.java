/*
 * Streams job progress to a web socket client. The client sends a job id as text, and the adapter
 * attaches a listener to that job in the shared execution registry. The listener forwards each
 * progress update and the final status as JSON documents, then closes the socket. The session is
 * set on connect and cleared on close, and each send or close first checks that it is still
 * present. A message starting with test instead starts a synthetic 100-step job, follows it and
 * removes it from the registry once it is done.
 */
package no.dranorix.ocean.sima.runtime.service.sima;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.function.Function;

import no.marintek.sima.model.utility.SIMAStatus;
import no.dranorix.ocean.sima.json.Document;
import no.dranorix.ocean.sima.runtime.service.ExecutionRegistry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jetty.websocket.api.CloseStatus;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

/**
 * Adapter class for job progress monitor.
 */
public class ProgressAdapter extends WebSocketAdapter {

    /**
     * Null before connect and after close; listener callbacks copy it into a local before checking
     * it, so the check and the use see the same session.
     */
    private Session session;

    @Override
    public void onWebSocketConnect(Session sess) {
        super.onWebSocketConnect(sess);
        this.session = sess;
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        this.session = null;
        super.onWebSocketClose(statusCode, reason);
    }

    @Override
    public void onWebSocketText(String jobId) {
        super.onWebSocketText(jobId);
        if (jobId != null) {
            boolean test = jobId.startsWith("test");
            if (test) {
                // The text is replaced by the id of the newly started test job, so execute treats
                // it like an id sent by the client.
                jobId = createTestAction(jobId);
            }
            execute(jobId, test);
        }
    }

    private String createTestAction(String cmd) {
        long delay = findDelay(cmd);
        // Declares 100 units of total work and reports one unit after each sleep, so the whole job
        // takes about 100 times the delay.
        Function<IProgressMonitor, IStatus> action = monitor -> {
            monitor.beginTask("start", 100);
            for (int w = 1; w <= 100; w++) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // just continue
                }
                monitor.worked(1);
            }
            monitor.done();
            return Status.OK_STATUS;
        };

        return SIMAJobServlet.EXECUTION_REGISTRY.execute(action);
    }

    /**
     * Reads the second whitespace-separated token as milliseconds per step: test 20 gives 20 ms,
     * about 2 s in all, while test or test abc keeps 500 ms, about 50 s in all.
     */
    private long findDelay(String cmd) {
        StringTokenizer tok = new StringTokenizer(cmd);
        tok.nextToken(); // skip first - it is "test"
        long delay = 500; // default delay ms.
        if (tok.hasMoreTokens()) {
            try {
                delay = Long.parseLong(tok.nextToken());
            } catch (NumberFormatException e) {
                // keep the default delay
            }
        }
        return delay;
    }

    private void execute(String jobId, boolean test) {
        // Without an open session no listener is attached and no reply is sent.
        if (session != null && session.isOpen()) {
            ExecutionRegistry.ServiceJob job = SIMAJobServlet.EXECUTION_REGISTRY.getJob(jobId);
            if (job != null) {
                job.addProgressListener(new ProgressEventListener() {
                    @Override
                    public void progress(double work) {
                        sendProgress(jobId, work);
                    }

                    @Override
                    public void done(IStatus result) {
                        sendDone(jobId, result);
                        Session current = session;
                        if (current != null) {
                            current.close(new CloseStatus(StatusCode.NORMAL, "Done"));
                        }
                        // Only test jobs are removed here; jobs started through the job servlet
                        // stay in the registry, where GET can still read their result.
                        if (test) {
                            SIMAJobServlet.EXECUTION_REGISTRY.remove(jobId);
                        }
                    }
                });
            } else {
                // An unknown id gets a warning status as its one and only message, and the socket
                // is then closed.
                sendDone(jobId, SIMAStatus.warning("No job with id " + jobId + " found"));
                if (session != null) {
                    session.close(new CloseStatus(StatusCode.NORMAL, "Done"));
                }
            }
        }
    }

    private void sendProgress(String jobId, double progress) {
        Document doc = new Document();
        doc.setString("id", jobId);
        // The reported work is scaled by 100, so 0.25 is sent as percentage 25.0.
        doc.setDouble("percentage", 100d * progress);
        send(doc.toJson());
    }

    private void sendDone(String jobId, IStatus status) {
        Document doc = new Document();
        doc.setString("id", jobId);
        doc.setDouble("percentage", 100d);
        // A cancelled job is sent with canceled true and done false; any other severity, including
        // error, gives done true.
        boolean canceled = status.getSeverity() == IStatus.CANCEL;
        doc.setBoolean("canceled", canceled);
        doc.setBoolean("done", !canceled);
        doc.setDocument("status", toDocument(status));
        send(doc.toJson());
    }

    private Document toDocument(IStatus status) {
        Document doc = new Document();
        doc.setString("severity", mapSeverity(status));
        doc.setString("message", status.getMessage());
        return doc;
    }

    private String mapSeverity(IStatus status) {
        switch (status.getSeverity()) {
            case IStatus.OK:
                return "ok";
            case IStatus.WARNING:
                return "warning";
            case IStatus.ERROR:
                return "error";
            case IStatus.CANCEL:
                return "cancel";
            // Any severity not listed above, such as IStatus.INFO, is reported as ok.
            default:
                return "ok";
        }

    }

    private void send(String msg) {
        Session current = session;
        if (current != null && current.isOpen()) {
            try {
                current.getRemote().sendString(msg);
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

}
