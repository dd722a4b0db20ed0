/*
 * Exposes the shared execution registry over HTTP. POST submits a command with string parameters
 * and returns the new job id. GET with a job id in the path returns that job's status, and GET
 * without a path lists the active job ids. DELETE cancels a job by id. Each status is wrapped in a
 * single signal named status whose series is an ErrorSeries, so the reply uses the signal
 * exporter's JSON layout. A job that exists but has no result yet is reported as an info status,
 * while an unknown id yields an error status.
 */
package no.dranorix.ocean.sima.runtime.service.sima;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.marintek.sima.model.utility.SIMAStatus;
import no.dranorix.ocean.sima.command.util.CommandArgument;
import no.dranorix.ocean.sima.json.Document;
import no.dranorix.ocean.sima.json.DocumentArray;
import no.dranorix.ocean.sima.json.DocumentVisitor;
import no.dranorix.ocean.sima.json.io.JsonSignalItemExporter;
import no.dranorix.ocean.sima.runtime.service.ExecutionRegistry;
import no.dranorix.ocean.sima.signals.series.ErrorSeries;
import no.dranorix.ocean.sima.signals.signal.Signal;
import no.dranorix.ocean.sima.signals.signal.SignalItemFactory;

import org.eclipse.core.runtime.IStatus;

/**
 * Servlet that handles sending jobs (executions) for a task. GET results
 * for a job, send jobs (POST), or cancel a job (DELETE).
 */
public class SIMAJobServlet extends HttpServlet {

    /**
     * Static, so every servlet instance and ProgressAdapter see the same jobs; ProgressAdapter
     * looks up the ids that POST returns here.
     */
    public static final ExecutionRegistry EXECUTION_REGISTRY = new ExecutionRegistry();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getPathInfo();
        if (path != null) {
            // remove the /
            String id = path.substring(1);
            // getStatus does not return null for an unknown id, so null here means the job exists
            // and has not finished.
            IStatus status = getStatus(id);
            if (status != null)
            {
                sendStatus(response, status);
            } else
            {
                String msg = "Job still running";
                sendStatus(response, SIMAStatus.info(msg, msg));
            }

        } else {
            // no path, so just send a list of all active jobs
            Collection<String> jobs = EXECUTION_REGISTRY.getJobs();
            Document doc = new Document();
            doc.setStrings("jobs", new ArrayList<>(jobs));

            sendJson(response, doc.toJson());
        }
    }

    /**
     * Get status object for job with given id.
     *
     * @param id The job id
     * @return An execution status object, null if not finished.
     */
    private IStatus getStatus(String id) {
        ExecutionRegistry.ServiceJob job = EXECUTION_REGISTRY.getJob(id);
        if (job != null) {
            return job.getResult();
        }
        // An unknown id is turned into an error status rather than null, so doGet reports it as an
        // error and not as Job still running.
        return SIMAStatus.error("Job with id " + id + " does not exist");
    }

    private void sendStatus(HttpServletResponse response, IStatus status) throws IOException {
        // use the signal exporter with an error series
        JsonSignalItemExporter exporter = new JsonSignalItemExporter();
        Signal sStatus = SignalItemFactory.createSignal("status");
        sStatus.setSeries(new ErrorSeries(status));

        Document sDoc = exporter.toDocument(Arrays.asList(sStatus), Collections.emptyMap());
        sendJson(response, sDoc.toJson());
    }


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // send command
        // body is JSON doc with command id and parameters (optional)
        String sCommand = request.getReader().lines()
                .collect(Collectors.joining());
        // The body is read whole and its lines are joined without separators before parsing, for
        // example {"id":"run","parameters":{"case":"a"}}.
        Document document = new Document(sCommand);

        String id = document.getString("id");
        Map<String, String> parameters = new HashMap<>();
        // Only string-valued entries in parameters are kept: {"n":"3"} is passed on while {"n":3}
        // is dropped, and without a parameters object the map stays empty.
        document.getDocument("parameters").ifPresent(dParams -> {
            dParams.visit(new ParameterVisitor(parameters));
        });
        CommandArgument args = new CommandArgument(id, parameters);

        // The returned id is the one that GET, DELETE and the progress socket accept afterwards.
        String jobId = EXECUTION_REGISTRY.execute(args);

        Document doc = new Document();
        doc.setString("id", jobId);
        sendJson(response, doc.toJson());
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getPathInfo(); // like jobId
        if (path != null) {
            // remove the /
            String id = path.substring(1);
            ExecutionRegistry.ServiceJob job = EXECUTION_REGISTRY.getJob(id);
            if (job != null) {
                // 200 is sent as soon as cancel returns; the job's final status is read later
                // through GET.
                job.cancel();
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                        "No job with given id " + id);
            }

        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No job id given in path");
        }
    }

    private void sendJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(json);
        out.flush();
    }


    /**
     * Puts each string value into the given map under its key; every other visit method ignores
     * its entry, so nested documents and arrays are not searched.
     */
    private final class ParameterVisitor implements DocumentVisitor {
        private final Map<String, String> parameters;

        private ParameterVisitor(Map<String, String> parameters) {
            this.parameters = parameters;
        }

        @Override
        public void visitUnknown(String key) {

        }

        @Override
        public void visitString(Document parent, String key, String value) {
            parameters.put(key, value);
        }

        @Override
        public void visitInt(String key, int value) {

        }

        @Override
        public void visitDouble(String key, double value) {

        }

        @Override
        public void visitDocument(Document parent, String key, Document document) {

        }

        @Override
        public void visitBoolean(String key, boolean value) {

        }

        @Override
        public void visitArray(String key, DocumentArray dArray) {

        }
    }
}
