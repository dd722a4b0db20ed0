/*
 * Accepts multipart POST uploads and writes each part to disk under a workspace root read from the
 * shared configuration, falling back to /var/opt/sima/workspace. The target path comes from the
 * part name, not the submitted file name, and is taken relative to that root. It is resolved,
 * normalized and checked to stay inside the root before any folders or bytes are written. A
 * plain-text reply echoes each part's size, content type and submitted file name as it is
 * processed.
 */
package no.dranorix.ocean.sima.runtime.service.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import no.dranorix.ocean.sima.runtime.service.config.ApplicationConfiguration;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for uploading files into the workspace folder.
 */
public class UploadHandler extends DefaultServlet {

    private static Logger log = LoggerFactory.getLogger(UploadHandler.class);

    /**
     * Shared by every instance of the handler; the workspace root is looked up from it on each
     * POST.
     */
    private static ApplicationConfiguration configuration =
            new ApplicationConfiguration();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();

        Path outputDir = Paths.get(configuration.getProperty("sima.runtime.workspace.root",
                "/var/opt/sima/workspace"));

        for (Part part : req.getParts()) {
            out.printf("Got Part[%s].size=%s%n", part.getName(), part.getSize());
            out.printf("Got Part[%s].contentType=%s%n", part.getName(), part.getContentType());
            out.printf("Got Part[%s].submittedFileName=%s%n", part.getName(), part.getSubmittedFileName());

            String filename = part.getName();
            // A part with a blank name is only echoed and is never written to disk.
            if (StringUtil.isNotBlank(filename)) {
                // the part name is the target path relative to the workspace folder
                Path outputFile = outputDir.resolve(filename)
                        .normalize();
                // After normalization a name like ../etc/x resolves to /var/opt/sima/etc/x, and an
                // absolute name replaces the root entirely, so both fail this prefix test; the
                // request then gets 403 and the remaining parts are skipped.
                if (!outputFile.startsWith(outputDir)) {
                    String msg = "Illegal location '" + filename + "'. " +
                            "File must be stored relative to workspace folder";
                    log.error(msg);
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
                    break;
                }
                // Creates any missing folders on the way, such as a/b for part name a/b/c.txt; a
                // folder that already exists is accepted.
                Files.createDirectories(outputFile.getParent());

                // An existing file at the target is overwritten from its start, and both streams
                // are closed even if the copy throws.
                try (InputStream inputStream = part.getInputStream();
                     OutputStream outputStream = Files.newOutputStream(outputFile,
                             StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    IO.copy(inputStream, outputStream);
                    log.info("File {} uploaded", part.getName());
                }
            }
        }
    }

    @Override
    public void init() throws UnavailableException {
        super.init();
    }

}
