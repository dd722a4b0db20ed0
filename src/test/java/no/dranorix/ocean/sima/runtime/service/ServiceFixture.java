/*
 * Shared startup for the service tests. It copies the example workspace and resources into a fresh
 * temporary folder, sets system properties, runs the launcher on a daemon thread and waits until
 * ports 8082 and 8084 accept connections. It then hands out a plaintext gRPC channel, blocking
 * stubs that send an execution id header, and helpers for HTTP requests to port 8084.
 */
package no.dranorix.ocean.sima.runtime.service;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;

import no.marintek.sima.host.RuntimeServiceLauncher;

/**
 * Starts the service once in this JVM, as the README does, on a copy of the example workspace.
 * Surefire gives each test class a JVM of its own (STASK_PATH points at example/workflow.stask).
 */
final class ServiceFixture {

  static final Path EXAMPLE = Paths.get("example").toAbsolutePath();
  static final String COMPUTE_YAML = EXAMPLE.resolve("compute.yml").toString();
  static Path workspace;
  /**
   * channel is set only after both ports listen, so it stays null until a start has finished, and
   * a non-null value marks the service as started.
   */
  static ManagedChannel channel;
  static final HttpClient http = HttpClient.newHttpClient();

  private ServiceFixture() {
  }

  /** Starts the service with these settings, and waits until it listens on 8082 and 8084 */
  static synchronized void start(Map<String, String> settings) throws Exception {
    // Only the first call starts the service; a later call returns at once and its settings are
    // ignored.
    if (channel != null) {
      return;
    }
    Path root = Files.createTempDirectory("sima");
    workspace = root.resolve("workspace");
    copy(EXAMPLE.resolve("workspace"), workspace);
    // Resources are copied beside the workspace, not inside it.
    copy(EXAMPLE.resolve("resources"), root.resolve("resources"));
    System.setProperty("sima.runtime.workspace.root", workspace.toString());
    System.setProperty("sima.runtime.webapp.root", "src/main/webapp");
    // Settings are applied after the two defaults, so a test can override either of them.
    settings.forEach(System::setProperty);
    Thread service = new Thread(() -> {
      try {
        // The launcher runs on its own thread so start can go on to wait for the ports. A failure
        // is only printed, and start then fails by timing out on the ports.
        RuntimeServiceLauncher.main(new String[] { workspace.toString() });
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    // A daemon thread lets the JVM exit when the tests finish without stopping the service.
    service.setDaemon(true);
    service.start();
    // Each port has its own 60 second limit, checked every 200 ms.
    for (int port : new int[] { 8082, 8084 }) {
      long end = System.currentTimeMillis() + 60_000;
      while (!listening(port)) {
        if (System.currentTimeMillis() > end) {
          throw new IllegalStateException("Service does not listen on " + port);
        }
        Thread.sleep(200);
      }
    }
    channel = ManagedChannelBuilder.forAddress("localhost", 8082).usePlaintext().build();
  }

  /**
   * Any connection failure counts as not listening yet, and a successful socket is closed at once.
   */
  private static boolean listening(int port) {
    try (Socket socket = new Socket("localhost", port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static void copy(Path from, Path to) throws IOException {
    // Files.walk visits a folder before its contents, so each folder exists before files are
    // copied into it. For example, from/a/b.txt goes to to/a/b.txt, and from itself resolves to
    // to.
    try (Stream<Path> files = Files.walk(from)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Path target = to.resolve(from.relativize(file).toString());
        if (Files.isDirectory(file)) {
          Files.createDirectories(target);
        } else {
          // Files.copy refuses an existing target, which the fresh temporary folder rules out.
          Files.copy(file, target);
        }
      }
    }
  }

  static CommandServiceGrpc.CommandServiceBlockingStub grpc(String executionId) {
    Metadata headers = new Metadata();
    // GatekeeperInterceptor stores this id in the call context, and the command tests use it to
    // name a run for reconnect and cancel.
    headers.put(Constant.EXECUTION_ID_METADATA_KEY, executionId);
    return CommandServiceGrpc.newBlockingStub(channel)
        .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
  }

  static HttpResponse<String> get(String path) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create("http://localhost:8084" + path)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  static HttpResponse<String> send(String method, String path, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create("http://localhost:8084" + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
        .build(), HttpResponse.BodyHandlers.ofString());
  }
}
