/*
 * Exercises the HTTP, WebSocket and page side of a service started with a custom application
 * title, using the shared client from ServiceFixture on port 8084. Small helpers post jobs and
 * read the first signal of a job's status. The progress helper opens a socket, sends one text
 * message and collects every JSON reply until the server closes it. Jobs are followed by polling
 * their severity every 200 ms until it leaves INFO.
 */
package no.dranorix.ocean.sima.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3, 9 and 11 to 15 through the started service, with an HTTP and a WebSocket client */
class HttpServiceTest {

  private static final ObjectMapper JSON = new ObjectMapper();

  @BeforeAll
  static void start() throws Exception {
    ServiceFixture.start(Map.of("sima.runtime.application.title", "Test service"));
  }

  /**
   * Asserts 200 first, with the body as the failure message, so an error response shows up as such
   * rather than as a JSON parse failure.
   */
  private static JsonNode json(HttpResponse<String> response) throws Exception {
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }

  /**
   * The parameters string is inserted raw, so it must already be a JSON object.
   */
  private static String postJob(String parameters) throws Exception {
    return json(ServiceFixture.send("POST", "/sima/jobs", "{\"id\":\"runRemotely\",\"parameters\":" + parameters + "}"))
        .get("id").asText();
  }

  private static JsonNode jobStatus(String id) throws Exception {
    return json(ServiceFixture.get("/sima/jobs/" + id)).at("/signals/0");
  }

  @Test
  void commandsAndTheirHelp() throws Exception {
    assertEquals("runRemotely", json(ServiceFixture.get("/sima/commands")).at("/commands/0").asText());
    // A request from another origin must not be told that credentials are allowed; a missing
    // header counts as not allowed.
    HttpResponse<String> crossOrigin = ServiceFixture.http.send(HttpRequest.newBuilder(
        URI.create("http://localhost:8084/sima/commands")).header("Origin", "http://other.example").build(),
        HttpResponse.BodyHandlers.ofString());
    assertFalse(crossOrigin.headers().firstValue("Access-Control-Allow-Credentials").orElse("").equals("true"));
    JsonNode help = json(ServiceFixture.get("/sima/commands/runRemotely"));
    assertTrue(help.at("/parameters/task").asText().contains("Task name"));
    assertEquals(400, ServiceFixture.get("/sima/commands/nope").statusCode());
  }

  @Test
  void jobsRunToTheirStatusAndCanBeCanceled() throws Exception {
    String run = "{\"task\":\"waves\",\"workflow\":\"seastate\",\"config\":\"" + ServiceFixture.COMPUTE_YAML
        + "\",\"computeService\":\"local\",\"wait\":\"true\"}";
    String id = postJob(run);
    assertTrue(json(ServiceFixture.get("/sima/jobs")).get("jobs").toString().contains(id));
    // Read straight after posting, the job is expected to be still running.
    assertEquals("Job still running", jobStatus(id).get("message").asText());
    // The loop has no limit of its own, so a job stuck in INFO keeps the test waiting.
    while (jobStatus(id).get("severity").asText().equals("INFO")) {
      Thread.sleep(200);
    }
    assertEquals("OK", jobStatus(id).get("severity").asText());

    String failing = postJob("{\"task\":\"nope\",\"workflow\":\"seastate\"}");
    while (jobStatus(failing).get("severity").asText().equals("INFO")) {
      Thread.sleep(200);
    }
    assertTrue(jobStatus(failing).get("message").asText().contains("A task named \"nope\" was not found"));
    // An unknown id gives a status whose message says it does not exist, not an HTTP error.
    assertTrue(jobStatus("nope").get("message").asText().contains("does not exist"));
    // The percent-encoded id must come back as the single character the assertion names, so the
    // path is decoded as UTF-8 and echoed in the message.
    assertTrue(jobStatus("%CE%A9").get("message").asText().contains("\u03a9"), "sent as UTF-8");

    String canceled = postJob(run.replace("local", "cluster"));
    // The pause lets the cluster run start before DELETE cancels it; the job then ends with
    // severity CANCEL.
    Thread.sleep(500);
    assertEquals(200, ServiceFixture.send("DELETE", "/sima/jobs/" + canceled, null).statusCode());
    while (jobStatus(canceled).get("severity").asText().equals("INFO")) {
      Thread.sleep(200);
    }
    assertEquals("CANCEL", jobStatus(canceled).get("severity").asText());
    assertEquals(404, ServiceFixture.send("DELETE", "/sima/jobs/nope", null).statusCode());
    // DELETE on the collection without an id is a bad request, while an unknown id is not found.
    assertEquals(400, ServiceFixture.send("DELETE", "/sima/jobs", null).statusCode());
  }

  private static List<JsonNode> progress(String message) throws Exception {
    List<JsonNode> messages = new CopyOnWriteArrayList<>();
    CompletableFuture<Void> closed = new CompletableFuture<>();
    ServiceFixture.http.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:8084/progress"), new WebSocket.Listener() {
      public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
        try {
          messages.add(JSON.readTree(data.toString()));
        } catch (Exception e) {
          closed.completeExceptionally(e);
        }
        // The Java WebSocket client delivers a further message only after request, so without this
        // line only the first reply would arrive.
        socket.request(1);
        return null;
      }

      public CompletionStage<?> onClose(WebSocket socket, int status, String reason) {
        closed.complete(null);
        return null;
      }
    }).get(5, TimeUnit.SECONDS).sendText(message, true);
    // The server closing the socket ends the collection, and 20 seconds bounds a full run.
    closed.get(20, TimeUnit.SECONDS);
    return messages;
  }

  @Test
  void progressSocketReportsUpToDone() throws Exception {
    List<JsonNode> test = progress("test 20");
    JsonNode done = test.get(test.size() - 1);
    assertTrue(done.get("done").asBoolean());
    assertEquals("ok", done.at("/status/severity").asText());
    double last = 0;
    for (JsonNode message : test.subList(0, test.size() - 1)) {
      // Percentages before the final done message must rise strictly and not pass 100, with 0.0001
      // allowed for rounding; for example 5, 10, 100 passes, while 10 followed by 10 fails.
      assertTrue(message.get("percentage").asDouble() > last && message.get("percentage").asDouble() <= 100.0001);
      last = message.get("percentage").asDouble();
    }
    assertTrue(last > 99.9, "rises to 100: " + last);

    String job = postJob("{\"task\":\"waves\",\"workflow\":\"seastate\",\"config\":\"" + ServiceFixture.COMPUTE_YAML
        + "\",\"computeService\":\"local\",\"wait\":\"true\"}");
    // Sending a job id as the message follows that job's progress until it ends.
    List<JsonNode> run = progress(job);
    assertEquals("ok", run.get(run.size() - 1).at("/status/severity").asText());

    // A message that names no job is answered first with a warning status.
    assertEquals("warning", progress("nope").get(0).at("/status/severity").asText());
  }

  @Test
  void workspaceModelAndResults() throws Exception {
    assertEquals("SIMAWorkspace", json(ServiceFixture.get("/sima/workspace/")).at("/objects/0/type").asText());
    // Path steps may name an object or give its index: workflows/0 and workflows/seastate both
    // reach the workflow, and tasks/1 here reaches the task that holds it.
    assertEquals("seastate", json(ServiceFixture.get("/sima/workspace/tasks/waves/workflows/0/name")).get("name").asText());
    // 2.0 is the Hs value stored in the example workspace.
    assertEquals(2.0, json(ServiceFixture.get("/sima/workspace/tasks/1/workflows/seastate/nodes/Hs/value")).get("value").asDouble());
    assertEquals(400, ServiceFixture.get("/sima/workspace/tasks/nope").statusCode());
    assertEquals(400, ServiceFixture.get("/sima/workspace/nope").statusCode());

    // The case query value is returned in the result's properties, decoded from its UTF-8 percent
    // form.
    JsonNode result = json(ServiceFixture.get("/sima/results?task=waves&workflow=seastate&output=period&case=%CE%A9"));
    assertEquals(12.0, result.at("/signals/0/value").asDouble());
    assertEquals("\u03a9", result.at("/properties/case").asText());
    HttpResponse<String> unknown = ServiceFixture.get("/sima/results?task=nope&workflow=seastate&output=period");
    // An unknown workspace path gives 400, but an unknown task in a result query gives 500
    // carrying the message.
    assertEquals(500, unknown.statusCode());
    assertTrue(unknown.body().contains("No task found with name nope"));
  }

  @Test
  void workspaceFilesAreUploadedAndServedInsideTheFolder() throws Exception {
    assertEquals(200, upload("data/hello.txt").statusCode());
    assertEquals("hello", ServiceFixture.get("/workspace/data/hello.txt").body());
    // A name that climbs out of the workspace is refused with 403, and nothing is written beside
    // the workspace folder.
    assertEquals(403, upload("../outside.txt").statusCode());
    assertFalse(Files.exists(ServiceFixture.workspace.resolveSibling("outside.txt")));
  }

  private static HttpResponse<String> upload(String name) throws Exception {
    // The form field name, not the filename, gives the target path under the workspace, as the
    // file served at data/hello.txt shows.
    String body = "--b\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"f.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nhello\r\n--b--\r\n";
    return ServiceFixture.http.send(HttpRequest.newBuilder(URI.create("http://localhost:8084/workspace"))
        .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(body))
        .build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void pageShowsVersionAndSystemFigures() throws Exception {
    HttpResponse<String> page = ServiceFixture.get("/");
    assertEquals(200, page.statusCode());
    // The h1 shows the title set in start, and the page also carries the version and a MemTotal
    // figure.
    assertTrue(page.body().contains("<h1>Test service</h1>"));
    assertTrue(page.body().contains("1.0.0-SNAPSHOT"));
    assertTrue(page.body().contains("MemTotal"));
  }
}
