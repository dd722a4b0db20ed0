/*
 * Returns a workflow output as signal JSON. The task, workflow and output query parameters select
 * the result, and every other query parameter is passed on as a property. WorkflowResult builds
 * the JSON, and any exception it throws becomes a 500 reply carrying the exception message.
 */
package no.dranorix.ocean.sima.runtime.service.sima;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.dranorix.ocean.sima.runtime.service.WorkflowResult;

/**
 * A Servlet that can be used to retrieve task results. The servlet
 * is called with parameters to identify results. If successful,
 * results are returned as a SIMA JSON signal document.
 */
public class SIMAResultsServlet extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // getParameter returns null for an absent parameter, and that null is passed on to
        // toSignalJson unchanged.
        String taskName = request.getParameter("task");
        String workflowName = request.getParameter("workflow");
        String outputName = request.getParameter("output");
        Map<String, String> properties = readProperties(request);

        WorkflowResult results = new WorkflowResult();
        try {
            String res = results.toSignalJson(taskName, workflowName, outputName, properties);

            sendJson(response, res);
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    e.getMessage());
        }

    }

    /**
     * For ?task=T&workflow=W&output=O&case=2 the map is {case=2}; a repeated name keeps only the
     * first value, since getParameter returns that one.
     */
    private Map<String, String> readProperties(HttpServletRequest request) {
        Map<String, String> properties = new HashMap<>();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            if (!ignore(name)) {
                properties.put(name, request.getParameter(name));
            }
        }

        return properties;
    }

    /**
     * A null name counts as reserved, so it never enters the property map.
     */
    private boolean ignore(String name) {
        if (name == null) {
            return true;
        }
        switch (name) {
            case "workflow":
            case "task":
            case "output":
                return true;
            default:
                return false;
        }
    }

    private void sendJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(json);
        out.flush();
    }
}
