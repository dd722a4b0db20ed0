package no.dranorix.ocean.sima.runtime.service.sima;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.dranorix.ocean.sima.command.util.CommandHandler;
import no.dranorix.ocean.sima.command.util.CommandService;
import no.dranorix.ocean.sima.json.Document;

/**
 * Servlet handling (generic) SIMA commands. These commands are
 * things like get a list of commands (GET), get commands help (GET), and
 * maybe more. The commands are not executed using this servlet.
 */
public class SIMACommandServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Null when the servlet root is requested; otherwise the path starts with "/".
        String path = request.getPathInfo(); // like commandId
        if (path != null) {
            // remove the /
            String id = path.substring(1);

            CommandHandler command = CommandService.getCommand(id);
            if (command  != null) {
                Document doc = new Document();
                doc.setString("id", id);
                doc.setString("help", command.getHelpText());
                Document pDoc = new Document();
                Map<String, String> parameters = command.getParameterHelpText();
                // Each parameter name maps to its help text in the nested document.
                parameters.forEach(pDoc::setString);
                doc.setDocument("parameters", pDoc);

                sendJson(response, doc.toJson());

            } else {
                // An unknown command id is answered with 400, not 404.
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Command not defined");
            }

        } else {
            // no path, so just send a list of all available commands
            Collection<String> commands = CommandService.getCommands();
            Document doc = new Document();
            // With no path, the response lists the ids of all available commands.
            doc.setStrings("commands", new ArrayList<>(commands));

            sendJson(response, doc.toJson());
        }
    }

    /**
     * The charset is set before getWriter() so that the writer encodes UTF-8.
     */
    private void sendJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(json);
        out.flush();
    }

}
