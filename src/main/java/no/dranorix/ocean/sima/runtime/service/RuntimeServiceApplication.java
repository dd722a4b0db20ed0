/*
 * Runs a headless SIMA runtime as an Equinox application that loads a workspace and then serves it
 * over gRPC and HTTP. A static initializer sets up logging, reads build metadata from
 * git.properties and resolves the webapp and workspace roots before any instance code runs. start
 * loads the workspace, imports tasks and resource files, registers compute services and an
 * optional schedule, then hands control to the nested server class, which starts a gRPC command
 * service on port 8082 and a Jetty servlet container on port 8084. The gRPC handlers share a
 * static activity tracker, so a new command is refused while the tracker reports one busy, and a
 * shutdown hook stops both servers.
 */
package no.dranorix.ocean.sima.runtime.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.protobuf.Empty;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;

import no.marintek.sima.ApplicationState;
import no.marintek.sima.SIMAFactory;
import no.marintek.sima.SIMAWorkspace;
import no.marintek.sima.compute.ComputeServicePlugin;
import no.marintek.sima.compute.SimaComputeService;
import no.marintek.sima.impl.ApplicationStateImpl;
import no.marintek.sima.model.edit.SIMAEnvironmentPreferenceImporter;
import no.marintek.sima.model.utility.ListUtils;
import no.marintek.sima.model.utility.WorkspaceUtil;
import no.marintek.sima.resource.io.SIMATaskImporter;
import no.marintek.sima.resource.util.ResourceUtil;
import no.marintek.sima.utils.LogFilePathDeterminer;
import no.marintek.sima.workflow.run.distributed.ComputeServiceChannel;
import no.dranorix.ocean.sima.command.util.CommandArgument;
import no.dranorix.ocean.sima.command.util.CommandService;
import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command;
import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.CommandList;
import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution;
import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.JSONResult;
import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage;
import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress;
import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery;
import no.dranorix.ocean.sima.runtime.service.config.ApplicationConfiguration;
import no.dranorix.ocean.sima.runtime.service.config.ComputeServiceConfiguration;
import no.dranorix.ocean.sima.runtime.service.http.ActivitiesTracker;
import no.dranorix.ocean.sima.runtime.service.http.GatekeeperInterceptor;
import no.dranorix.ocean.sima.runtime.service.http.SecurityHandlerFactory;
import no.dranorix.ocean.sima.runtime.service.http.UploadHandler;
import no.dranorix.ocean.sima.runtime.service.sima.ProgressServlet;
import no.dranorix.ocean.sima.runtime.service.sima.SIMACommandServlet;
import no.dranorix.ocean.sima.runtime.service.sima.SIMAJobServlet;
import no.dranorix.ocean.sima.runtime.service.sima.SIMAResultsServlet;
import no.dranorix.ocean.sima.runtime.service.sima.SIMAWorkspaceServlet;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.slf4j.LoggerFactory;

public class RuntimeServiceApplication implements IApplication {

  /**
   * System property that holds the log file path; the static initializer fills it in only when it
   * is not already set.
   */
  private static final String  SIMA_LOGFILE_ENVIRONMENT_VARIABLE_NAME = "sima.logfile";
  public static final String   SIMA_RUNTIME_ALLOWED_GROUPS           = "sima.runtime.allowed-groups";
  private static final org.slf4j.Logger log;
  /**
   * The appender and history are static so the static initializer can attach them to the log4j
   * root logger once and the gRPC handlers can later stream from them.
   */
  private static RemoteLogAppender    appender    = new RemoteLogAppender();
  private static InMemoryHistoryAppender history = new InMemoryHistoryAppender();
  private static ApplicationConfiguration configuration = new ApplicationConfiguration();
  /**
   * Key/value pairs parsed from git.properties; they feed the startup banner and become servlet
   * context attributes in insertAttributes.
   */
  private static HashMap<String, String> properties = new HashMap<>();
  /**
   * Shared by all gRPC calls: runCommand locks on it for its busy check, and cancelCommand and
   * reconnect look up running monitors through its activities map.
   */
  private static final ActivitiesTracker tracker = new ActivitiesTracker();
  /**
   * Both roots are assigned at the end of the static initializer from configuration, with defaults
   * under /var/opt/sima, so they are set before the HTTP server reads them.
   */
  private static String WEBAPP_ROOT = null;
  private static String WORKSPACE_ROOT = null;


  static {
    System.setProperty("org.eclipse.jetty.LEVEL", "INFO");
    System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
    // Log levels and both appenders are configured only when no log file path was supplied; if
    // sima.logfile is already set, this block leaves log4j as it is and no remote or history
    // appenders are attached.
    if (System.getProperty(SIMA_LOGFILE_ENVIRONMENT_VARIABLE_NAME) == null) {
      Path logfilePath = LogFilePathDeterminer.relativeToWorkingDirectory().withDefaultLogFileName();
      System.setProperty(SIMA_LOGFILE_ENVIRONMENT_VARIABLE_NAME, logfilePath.toString());

      org.apache.log4j.Logger.getLogger("no.marintek")
                             .setLevel(Level.INFO);
      org.apache.log4j.Logger.getLogger("no.dranorix")
                             .setLevel(Level.INFO);
      org.apache.log4j.Logger.getLogger("org.eclipse.jetty.security")
                             .setLevel(Level.INFO);
      org.apache.log4j.Logger.getRootLogger().addAppender(
              appender);
      appender.activateOptions();
      Logger.getRootLogger().addAppender(history);
      history.activateOptions();
    }
    // Assigned only after the log4j setup above, so the slf4j logger is bound once the root
    // appenders and levels exist.
    log = LoggerFactory.getLogger(RuntimeServiceApplication.class);

    InputStream gitProps = RuntimeServiceApplication.class.getClassLoader().getResourceAsStream("git.properties");
    if (gitProps != null) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(gitProps))) {
        reader.lines().forEach(line -> {
          // Only lines with exactly one '=' are kept: "git.branch=main" is stored, while a line
          // without '=' or a value such as "a=b=c" (three parts) is skipped.
          String[] kv = line.split("=");
          if (kv.length == 2) {
            properties.put(kv[0], kv[1]);
          }
        });
      } catch (Exception e) {
        // A read failure here aborts class initialization, so the application cannot start with
        // partly loaded build properties.
        throw new IllegalStateException(e);
      }
    }
        
    // Debug logging for this package is switched on by a configuration flag and does not depend on
    // the log file branch above.
    if (configuration.isTrueProperty("no.dranorix.ocean.sima.runtime.service.debug")) {
      LogManager.getLogger("no.dranorix.ocean.sima.runtime.service")
      .setLevel(Level.DEBUG);
    }
    WORKSPACE_ROOT = configuration.getProperty("sima.runtime.workspace.root", "/var/opt/sima/workspace");
    WEBAPP_ROOT = configuration.getProperty("sima.runtime.webapp.root", "/var/opt/sima/webapp");
  }
 
  private static class CommandServiceServer {
    private Server rpcd;
    private org.eclipse.jetty.server.Server httpd;

    /**
     * gRPC service implementation; every call reaches it through the GatekeeperInterceptor
     * registered in start, which also supplies the trace id that runCommand and reconnect read.
     */
    static class CommandServiceImpl extends CommandServiceGrpc.CommandServiceImplBase {

      @Override
      public void getCommands(Empty request, StreamObserver<CommandList> responseObserver) {
        Collection<String> commandList = CommandService.getCommands();
        CommandList list = CommandList.newBuilder().addAllCommandId(commandList)
                                           .build();
        responseObserver.onNext(list);
        responseObserver.onCompleted();
      }

      @Override
      public void runCommand(Command command, StreamObserver<Progress> responseObserver) {
        RemoteProgressMonitor monitor;
        String trackingId;
        // The check and the registration of this run are one step, so that two runs cannot both pass it
        synchronized (tracker) {
          if (tracker.isBusy()) {
            // A busy service answers with a single canceled, not-completed progress message with
            // an empty execution id and then closes the stream, so the caller sees a normal end
            // rather than an error.
            Progress progress = Progress.newBuilder().setExecutionId("").setTotalWork(0)
                                        .setWorked(0).setCanceled(true).setCompleted(false)
                                        .setText("SIMA Runtime Service is busy, please try again later")
                                        .build();
            responseObserver.onNext(progress);
            responseObserver.onCompleted();
            log.info("Could not execute command, another execution is already in progress");
            return;
          }

          // The trace id set by the interceptor becomes the execution id, so a client can later
          // cancel or reconnect with it; a random UUID is used when none was supplied.
          trackingId = Constant.TRACE_ID_CTX_KEY.get();
          if (trackingId == null) {
            trackingId = UUID.randomUUID().toString();
          }

          //  A progress monitor converting all updates to grpc messages and sending them back to the client
          monitor = new RemoteProgressMonitor(responseObserver, trackingId);
        
          tracker.addActivity(trackingId, monitor);
        }
        // The request map is copied into a HashMap before adding keys, because the map returned by
        // the protobuf message cannot be modified.
        Map<String, String> parameters = new HashMap<String, String>(command.getParametersMap());
        // Tell the command how to reach this service
        parameters.put("clientEndpointUrl", getInternalServiceURL());
        parameters.put("clientEndpointSecret", "<client-endpoint-secret>");
        
        log.info("Client {} is running command \"{}\" (url={}, key={})", trackingId, command.getId(), getServiceURL(), trackingId);
        CommandArgument args = new CommandArgument(command.getId(), parameters);
        // Runs synchronously on the gRPC call thread; progress reaches the client through the
        // monitor while this call is running.
        IStatus status = CommandService.runCommand(args, monitor);
        monitor.setStatus(status);
        // Only failures other than cancellation end the stream with an INTERNAL error carrying the
        // status message; a canceled or successful run is just logged here.
        if (!status.isOK()) {
          if (status.getSeverity() != IStatus.CANCEL) {
            log.error("Could not complete command execution: {}", status.getMessage());
            responseObserver.onError(Status.INTERNAL.withDescription(status.getMessage()).asRuntimeException());
          }
          if (status.getSeverity() == IStatus.CANCEL) {
            log.info("Command execution was canceled: {}", status.getMessage());
          }
        } else {
          log.info("Command execution was \"{}\" completed successfully", status.getMessage());
        }
      }

      @Override
      public void getWorkflowResult(ResultQuery request, StreamObserver<JSONResult> responseObserver) {
        try {
          String task = request.getTask();
          String workflow = request.getWorkflow();
          String nodeName = request.getPath();
          Map<String, String> exportProperties = request.getPropertiesMap();

          log.info("Get workflow result task={}, workflow={}, node={}, props={}", task, workflow, nodeName, ListUtils.toString(exportProperties, (k, v) -> k+"="+v, ","));
          // The task, workflow and node path from the query together with the export properties
          // select the result, which is returned as one JSON string; any exception becomes an
          // INTERNAL error with the exception attached as its cause.
          WorkflowResult workflowResult = new WorkflowResult();
          String result = workflowResult.toSignalJson(task, workflow, nodeName, exportProperties);
          responseObserver.onNext(JSONResult.newBuilder().setResult(result).build());
          responseObserver.onCompleted();
        } catch (Exception e) {
          log.error("Could not return workflow result", e);
          responseObserver.onError(Status.INTERNAL.withDescription(e.getMessage()).withCause(e).asRuntimeException());
        }
      }

      @Override
      public void cancelCommand(Execution execution, StreamObserver<Empty> responseObserver) {
          log.info("Got request to cancel command execution "+execution.getId());
          // The execution id is the tracking id registered by runCommand; an unknown id is ignored
          // and the call still replies with Empty, so cancel requests always succeed from the
          // client's view.
          IProgressMonitor monitor = ActivitiesTracker.activities.get(execution.getId());
          if (monitor != null) {
            monitor.setCanceled(true); //cancel this activity
          }
          responseObserver.onNext(Empty.getDefaultInstance());
          responseObserver.onCompleted();
      }

      @Override
      public void openLogStream(Empty request, StreamObserver<LogMessage> responseObserver) {
        // Buffered history is replayed before the live appender is pointed at this observer, so
        // the client gets earlier messages first and then new ones. The stream is not completed
        // here; it stays open for the appender to write to.
        history.playback(responseObserver);
        appender.setResponseObserver(responseObserver);
      }

      @Override
      public void closeLogStream(Empty request, StreamObserver<Empty> responseObserver) {
        // Clearing the observer after closing stops the appender from writing to a stream it has
        // already finished.
        appender.close();
        appender.setResponseObserver(null);
        responseObserver.onNext(Empty.getDefaultInstance());
        responseObserver.onCompleted();
      }

      @Override
      public void reconnect(Empty request, StreamObserver<Progress> responseObserver) {
        // Reconnect is keyed on the trace id carried by the call itself; if no running activity
        // has that id, the client gets a canceled progress message and the stream ends.
        String trackingId = Constant.TRACE_ID_CTX_KEY.get();
        RemoteProgressMonitor monitor = ActivitiesTracker.activities.get(trackingId);
        if (monitor != null) {
          log.info("Reconnecting session with tracking id {}", trackingId);
          monitor.reconnect(responseObserver);
        } else {
          log.info("Could not reconnect, no session with tracking id {}", trackingId);
          Progress progress = Progress.newBuilder().setCanceled(true).setCompleted(false).build();
          responseObserver.onNext(progress);
          responseObserver.onCompleted();
        }
      }

    }

    /**
     * Waits on the gRPC server only; Jetty's join inside start has already blocked until the HTTP
     * server stopped.
     */
    private void blockUntilShutdown() throws InterruptedException {
      if (rpcd != null) {
        rpcd.awaitTermination();
      }
    }

    private void start(ApplicationConfiguration configuration) throws IOException {
      httpd = new org.eclipse.jetty.server.Server();

      // The shared secret is handed to the interceptor wrapping every gRPC method, so getCommands,
      // runCommand and the others are all checked the same way.
      String secret = configuration.getProperty("sima.runtime.shared-secret");
      GatekeeperInterceptor jwtInterceptor = new GatekeeperInterceptor(secret);
      ServerServiceDefinition service = ServerInterceptors.intercept(
        new CommandServiceImpl(), 
        jwtInterceptor
      );
      
      // The gRPC server is started before Jetty is configured, so RPC calls can be served while
      // the HTTP side is still starting.
      rpcd = ServerBuilder.forPort(RPC_SERVICE_PORT).addService(service).build().start();
      log.info("gRPC protocol started, listening on " + RPC_SERVICE_PORT);

      // SESSIONS and SECURITY make the context create session and security handlers, which the
      // OIDC setup below relies on.
      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
      context.setDisplayName("Root Context Handler");
      context.setContextPath("/");
      // The webapp root is the base resource, so JSP pages and static files under "/" are served
      // from that directory.
      context.setBaseResource(Resource.newResource(Paths.get(WEBAPP_ROOT)));
      context.setWelcomeFiles(new String[] { "index.jsp" });
      insertAttributes(context);
      enableEmbeddedJspSupport(context);
      
      ServletHolder servlet = new ServletHolder("workspace", new UploadHandler());
      servlet.setInitOrder(1);
      servlet.setInitParameter("org.eclipse.jetty.servlet.Default.scratchdir", "/tmp");
      servlet.setInitParameter("resourceBase", WORKSPACE_ROOT);
      servlet.setInitParameter("dirAllowed", "true");
      servlet.setInitParameter("pathInfoOnly", "true");
      servlet.getRegistration().setMultipartConfig(new MultipartConfigElement("/tmp"));
      context.addServlet(servlet, "/workspace/*");

      FilterHolder holder = new FilterHolder(new CrossOriginFilter());
      holder.setInitParameter("allowedMethods", "GET,POST,DELETE,HEAD,OPTIONS");
      holder.setInitParameter("allowCredentials", "false");
      // The CORS filter is applied to every path but only to direct requests, not forwards or
      // includes.
      context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
      context.addServlet(new ServletHolder("Commands", new SIMACommandServlet()), "/sima/commands/*");
      context.addServlet(new ServletHolder("Jobs", new SIMAJobServlet()), "/sima/jobs/*");
      context.addServlet(new ServletHolder("Results", new SIMAResultsServlet()), "/sima/results");
      context.addServlet(new ServletHolder("Workspace", new SIMAWorkspaceServlet()), "/sima/workspace/*");
      context.addServlet(ProgressServlet.class, "/progress");

      // Catch-all for static webapp content with directory listings off, unlike the workspace
      // servlet.
      ServletHolder holderDef = new ServletHolder("default", DefaultServlet.class);
      holderDef.setInitParameter("dirAllowed", "false");
      context.addServlet(holderDef, "/");
      
      context.setSessionHandler(new SessionHandler());
      
      // Authentication is applied only when an OIDC provider is configured; otherwise every HTTP
      // path is served without a security handler and only a warning is logged.
      if (configuration.hasProperty("oidc.provider")) {
        SecurityHandler oidc = SecurityHandlerFactory.configureOIDC(configuration);
        context.setSecurityHandler(oidc);
        log.info("OpenID Connect authentication has been configured");
        log.info(" - Provider: "  +configuration.getProperty("oidc.provider"));
        log.info(" - Client ID: " +configuration.getProperty("oidc.client-id"));
      } else {
        log.warn("*** Authentication is not configured! See documentation for details ***");
      }

      httpd.setHandler(context);
      HttpConfiguration httpConfig = new HttpConfiguration();
      // Lets Jetty take scheme, host and client address from Forwarded or X-Forwarded headers when
      // the service runs behind a reverse proxy.
      httpConfig.addCustomizer(new ForwardedRequestCustomizer());
      HttpConnectionFactory connectionFactory = new HttpConnectionFactory(httpConfig);
      ServerConnector connector = new ServerConnector(httpd, connectionFactory);
      connector.setPort(HTTP_SERVICE_PORT);
      httpd.setConnectors(new ServerConnector[] { connector });
      try {
        log.info("HTTP protocol started, listening on "+HTTP_SERVICE_PORT);
        httpd.start();
        // join blocks until Jetty stops, so start does not return while the HTTP server is
        // running; startup errors are rethrown as IOException.
        httpd.join();
      } catch (Exception e) {
        throw new IOException(e.getMessage(), e);
      }
    }

    private void insertAttributes(ServletContextHandler servletContextHandler) {
      // Context attributes are made available to JSP pages; service_url is the public URL, so
      // pages can build links to this service.
      servletContextHandler.setAttribute("service_url", getServiceURL());
      properties.forEach((k, v) -> {
        // Dots become underscores and backslashes are removed, so "git.commit.id" turns into
        // attribute "git_commit_id" and a value "a\:b" into "a:b".
        k = k.replace(".", "_");
        v = v.replace("\\", "");
        servletContextHandler.setAttribute(k, v);
      });
      configuration.getProperties().forEach((k, v) -> {
        if (k.toString().startsWith("sima.runtime.application.")) {
          // 25 is the length of the "sima.runtime.application." prefix, so
          // "sima.runtime.application.title" becomes the attribute "title".
          String key = k.toString().substring(25);
          servletContextHandler.setAttribute(key, v);
        }
      });
    }

    // JSP support for servlet container
    private void enableEmbeddedJspSupport(ServletContextHandler servletContextHandler) throws IOException {
      // Establish scratch directory for the servlet context (used by JSP compilation)
      File tempDir = new File(System.getProperty("java.io.tmpdir"));
      // Jasper writes compiled JSPs here; with keepgenerated the generated sources are kept as
      // well.
      File scratchDir = new File(tempDir.toString(), "embedded-jetty");
      
      // Set Classloader of Context to be sane
      ClassLoader jspClassLoader = new URLClassLoader(new URL[0], this.getClass().getClassLoader());
      // An empty URLClassLoader whose parent is this class's loader gives the context its own
      // loader while resolving every class through the application's loader.
      servletContextHandler.setClassLoader(jspClassLoader);
      
      // Add JspStarter as a servlet context attribute bean that will be run when context is configured and started
      servletContextHandler.addBean(new JspStarter(servletContextHandler));
      
      // Create / Register JSP Servlet (must be named "jsp" per spec)
      ServletHolder holderJsp = new ServletHolder("jsp", JettyJspServlet.class);
      // Init order 0 loads the JSP servlet at startup, ahead of the workspace servlet with order
      // 1.
      holderJsp.setInitOrder(0);
      holderJsp.setInitParameter("logVerbosityLevel", "DEBUG");
      holderJsp.setInitParameter("fork", "false");
      holderJsp.setInitParameter("xpoweredBy", "false");
      holderJsp.setInitParameter("compilerTargetVM", "1.8");
      holderJsp.setInitParameter("compilerSourceVM", "1.8");
      holderJsp.setInitParameter("keepgenerated", "true");
      holderJsp.setInitParameter("scratchdir", scratchDir.getAbsolutePath());
      
      servletContextHandler.addServlet(holderJsp, "*.jsp");
    }

    /**
     * Runs the Jasper initializer as a lifecycle bean when the context starts, since an embedded
     * context does not discover container initializers on its own.
     */
    public static class JspStarter extends AbstractLifeCycle implements ServletContextHandler.ServletContainerInitializerCaller {
      JettyJasperInitializer sci;
      ServletContextHandler context;

      public JspStarter(ServletContextHandler context) {
        this.sci = new JettyJasperInitializer();
        this.context = context;
        // Jasper reads this attribute to find a jar scanner; setting it in the constructor ensures
        // it exists before doStart calls onStartup.
        this.context.setAttribute("org.apache.tomcat.JarScanner", new StandardJarScanner());
      }

      @Override
      protected void doStart() throws Exception {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // Jasper loads classes through the thread context loader, so it is switched to the
        // context's loader for startup and restored in finally even if startup fails.
        Thread.currentThread().setContextClassLoader(context.getClassLoader());
        try {
          sci.onStartup(null, context.getServletContext());
          super.doStart();
        } finally {
          Thread.currentThread().setContextClassLoader(old);
        }
      }
    }

    /**
     * Called from the shutdown hook; gRPC gets an orderly shutdown and a Jetty stop failure is
     * only printed so that the rest of the hook still runs.
     */
    private void stop() {
      if (rpcd != null) {
        log.info("Stopping RPC service");
        rpcd.shutdown();
      }
      if (httpd != null) {
        log.info("Stopping HTTP service");
        try {
          httpd.stop();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

  }

  /**
   * Replaced by loadWorkspace when a saved workspace model is opened from disk.
   */
  private static SIMAWorkspace workspace;
  private static final int RPC_SERVICE_PORT= 8082;
  private static final int HTTP_SERVICE_PORT = 8084;
  private static final String ENV_STASK_PATH = "STASK_PATH";
  private void loadWorkspace() throws IOException {
    // The workspace directory comes from the Eclipse platform instance location, and the factory
    // workspace is pointed at it before preferences load.
    File wsLocation = Platform.getLocation().toFile();
    workspace = SIMAFactory.eINSTANCE.getWorkspace();
    workspace.setLocation(wsLocation.getAbsolutePath());
    new SIMAEnvironmentPreferenceImporter().loadPreferences();

    ApplicationState state = SIMAFactory.eINSTANCE.getApplicationState();
    // Automated mode is set on the application state before the workspace is loaded and wired into
    // it.
    state.setAutomatedMode(true);

    String workspaceLocation = WorkspaceUtil.getWorkspaceModelFilePath(wsLocation.getAbsolutePath());
    File file = new File(workspaceLocation);
    // If a saved model exists, it replaces the factory workspace inside whileLoading, and its
    // location is set again to the current directory so that a moved workspace still resolves
    // paths.
    if (file.exists()) {
      workspace.whileLoading(
        () -> {
          workspace = (SIMAWorkspace) ResourceUtil.openResource(file);
          workspace.setLocation(wsLocation.getAbsolutePath());
          // Wire the workspace to current context
          ((ApplicationStateImpl) state).setWorkspace(workspace);
      });
    }
    SIMATaskImporter importer = new SIMATaskImporter(true);
    // Tasks are imported into the workspace returned by the factory; the stask file comes from
    // STASK_PATH or the default path and is skipped if it does not exist.
    SIMAWorkspace workspace = SIMAFactory.eINSTANCE.getWorkspace();
    File pathToStask = pathToStask();
    if (pathToStask.exists()) {
      importer.importTasksInto(workspace, pathToStask, new NullProgressMonitor());
    }

    // Resource preparation, sync resources directory with workspace 
    Path ws = Paths.get(wsLocation.getAbsolutePath());
    // Resources live beside the workspace: with the workspace at /x/ws the source is
    // /x/resources/workspace, and /x/resources/workspace/a/b.txt is copied to /x/ws/a/b.txt.
    Path resources = ws.getParent().resolve("resources").resolve("workspace");
    if (Files.exists(resources)) {
      log.info("Preparing workspace resources:");
      try (Stream<Path> sources = Files.walk(resources)) {
        // Files.walk visits a directory before its contents, so a missing target directory is
        // created by copying it before its files arrive; the root itself maps to the existing
        // workspace directory and is skipped.
        sources.forEach(source -> copy(source, ws.resolve(resources.relativize(source))));
      }
    }
  }

  private void copy(Path source, Path dest) {
    try {
      // An existing target directory is left alone, so copying never tries to replace a non-empty
      // directory.
      if (dest.toFile().isDirectory())
        return; //Skip directories
      log.info("- {} -> {}", source, dest);
      Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception e) {
      // Wrapped unchecked so it can escape the forEach lambda; one failed copy stops the whole
      // sync and workspace loading.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  private File pathToStask() {
    // Check environment (default is /var/opt/sima/workflow.stask)
    String env = System.getenv(ENV_STASK_PATH);
    if (env != null) {
      return new File(env);
    }
    return Paths.get("/var/opt/sima/workflow.stask").toFile();
  }

  @Override
  public Object start(IApplicationContext context) throws Exception {
    // Order matters: the workspace must be loaded before compute services, the scheduler and the
    // servers use it.
    loadWorkspace();
    
    log.info("===============================================================================");
    log.info("SIMA Runtime Service");
    // Values are null in the banner when git.properties was missing or lacked a key.
    log.info("Version {}, built on {}", properties.get("git.build.version"), properties.get("git.build.time"));
    log.info("Git commit {}, branch: {}", properties.get("git.commit.id"), properties.get("git.branch"));
    log.info("-------------------------------------------------------------------------------");
    addComputeServices();
    log.info("===============================================================================");

    if (configuration.hasProperty("sima.runtime.scheduler.cron")) {
      WorkflowExecutionScheduler.configureSchedule(configuration);
    }
    final CommandServiceServer server = new CommandServiceServer();
    // The hook stops both servers and the compute service channel; the IApplication stop method
    // leaves this to the hook.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        log.info("Shutting down the SIMA Runtime Service...");
        server.stop();
        ComputeServiceChannel.stopConnection();
      }
    });
    // Blocks in Jetty's join until the HTTP server stops, so the method returns EXIT_OK only after
    // shutdown.
    server.start(configuration);
    server.blockUntilShutdown();
    return IApplication.EXIT_OK;
  }

  private void addComputeServices() throws JsonParseException, JsonMappingException, IOException {
    // The compute service list is read from a fixed path; a missing file yields null and no
    // services are added.
    Map<String, SimaComputeService> services = readComputeServiceList(new File("/etc/opt/sima/compute.yml"));
    if (services != null) {
      for (String k : services.keySet()) {
        SimaComputeService service = services.get(k);
        ComputeServicePlugin.addComputeService(service);
        log.info("Configured HPC named \"{}\"", k);
      }
    }
  }

  @Override
  public void stop() {
    // Services are stopped by the shutdown hook
  }

  private static Map<String, SimaComputeService> readComputeServiceList(File file) throws JsonParseException, JsonMappingException, IOException {
    if (file.exists()) {
      return ComputeServiceConfiguration.readComputeServiceList(file);
    } else {
      log.info("No SIMA Compute Service instances have been configured");
    }
    return null;
  }

  private static String getServiceURL() {
    if (configuration.hasProperty("sima.runtime.service-proto") && 
        configuration.hasProperty("sima.runtime.service-host") &&
        configuration.hasProperty("sima.runtime.service-port")) {
          StringBuilder sb = new StringBuilder();
          sb.append(configuration.getProperty("sima.runtime.service-proto"));
          sb.append("://");
          sb.append(configuration.getProperty("sima.runtime.service-host"));
          sb.append(":");
          sb.append(configuration.getProperty("sima.runtime.service-port"));
          return sb.toString();
        }
        return "http://localhost:8085";
  }

  private static String getInternalServiceURL() {
    // Built from the internal proto, name and port in the same way as getServiceURL, with the same
    // localhost fallback when any one is missing.
    if (configuration.hasProperty("sima.runtime.service.internal-proto") && 
        configuration.hasProperty("sima.runtime.service.internal-name") &&
        configuration.hasProperty("sima.runtime.service.internal-port")) {
          StringBuilder sb = new StringBuilder();
          sb.append(configuration.getProperty("sima.runtime.service.internal-proto"));
          sb.append("://");
          sb.append(configuration.getProperty("sima.runtime.service.internal-name"));
          sb.append(":");
          sb.append(configuration.getProperty("sima.runtime.service.internal-port"));
          return sb.toString();
        }
        return "http://localhost:8085";
  }
}
