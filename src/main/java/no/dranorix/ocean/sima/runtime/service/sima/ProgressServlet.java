package no.dranorix.ocean.sima.runtime.service.sima;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * A Servlet that create a Web Socket used to send progress information
 * back to the client.
 */
public class ProgressServlet extends WebSocketServlet {

    public void configure(WebSocketServletFactory factory)
    {
        // Jetty creates a separate ProgressAdapter for each connection.
        factory.register(ProgressAdapter.class);
        // A timeout of 0 disables the idle timeout, so the socket stays open through long jobs
        // with no progress.
        factory.getPolicy().setIdleTimeout(0);
    }

}
