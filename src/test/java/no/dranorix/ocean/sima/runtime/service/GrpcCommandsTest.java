/*
 * Exercises the command service end to end over gRPC against one service started with no extra
 * settings. It covers listing commands, running the remote command through blocking streams, the
 * one-run-at-a-time busy rule, error statuses, cancel and reconnect by execution id, workflow
 * results and the log stream. Each call carries an execution id header from ServiceFixture.grpc,
 * and that same id later names the run for reconnect and cancel. All tests share one service, so
 * each test waits for the runs it starts before it ends.
 */
package no.dranorix.ocean.sima.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.google.protobuf.Empty;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Command;
import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Execution;
import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.LogMessage;
import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.Progress;
import no.dranorix.ocean.sima.runtime.service.RuntimeServiceProto.ResultQuery;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 4 to 7, 9 and 10 through the started service, with a gRPC client */
class GrpcCommandsTest {

  @BeforeAll
  static void start() throws Exception {
    ServiceFixture.start(Map.of());
  }

  /**
   * Blocks until the server ends the stream and returns every Progress in order. A stream that
   * ends with an error status throws StatusRuntimeException out of the iterator instead.
   */
  private static List<Progress> run(String executionId, Map<String, String> parameters) {
    List<Progress> messages = new ArrayList<>();
    ServiceFixture.grpc(executionId)
        .runCommand(Command.newBuilder().setId("runRemotely").putAllParameters(parameters).build())
        .forEachRemaining(messages::add);
    return messages;
  }

  /**
   * Builds parameters for one run of the seastate workflow of the waves task on the named compute
   * service, with input overriding Hs and wait set.
   */
  private static Map<String, String> remoteRun(String service, String input) {
    return Map.of("task", "waves", "workflow", "seastate", "input", input, "config", ServiceFixture.COMPUTE_YAML,
        "computeService", service, "wait", "true");
  }

  /**
   * Reads one named output of the seastate workflow; unknown names fail with INTERNAL, as
   * workflowResultOfUnknownNamesIsInternal checks.
   */
  private static String result(String output) {
    return ServiceFixture.grpc("result").getWorkflowResult(ResultQuery.newBuilder().setTask("waves")
        .setWorkflow("seastate").setPath(output).build()).getResult();
  }

  @Test
  void startLoadsTheWorkspaceAndListsCommands() {
    assertTrue(Files.exists(ServiceFixture.workspace.resolve("README.txt")), "resources copied");
    assertEquals(List.of("runRemotely"),
        ServiceFixture.grpc("list").getCommands(Empty.getDefaultInstance()).getCommandIdList());
    // A result is readable before any run here, which shows the task file was imported at start.
    assertTrue(result("period").contains("12.0"), "tasks of the .stask imported");
  }

  @Test
  void runWaitsForTheRemoteRunAndAnswersBusyMeanwhile() throws Exception {
    CompletableFuture<List<Progress>> first = CompletableFuture.supplyAsync(() -> run("first", remoteRun("local", "Hs=3.5")));
    // The pause gives the first run time to register, so the second must find it working and be
    // refused at once with a busy message as its first Progress.
    Thread.sleep(1000);
    List<Progress> second = run("second", remoteRun("local", "Hs=1.0"));
    assertTrue(second.get(0).getText().contains("busy"), second.toString());

    // The 20 second limit bounds the whole local run.
    List<Progress> messages = first.get(20, TimeUnit.SECONDS);
    assertTrue(messages.size() > 1, "progress before completion");
    Progress last = messages.get(messages.size() - 1);
    assertTrue(last.getCompleted() && !last.getCanceled());
    // A height of 3.5 matches the Hs=3.5 input, showing the override reached the workflow rather
    // than the stored value.
    assertTrue(result("height").contains("3.5"), "input override applied");
    try (var downloads = Files.list(ServiceFixture.workspace.resolve("results"))) {
      assertTrue(downloads.anyMatch(f -> Files.isRegularFile(f)), "storage task downloaded");
    }

    List<Progress> reconnected = new ArrayList<>();
    // Reconnecting with the first run's execution id after it has ended still streams a final
    // completed Progress, so the finished run stays reachable by that id.
    ServiceFixture.grpc("first").reconnect(Empty.getDefaultInstance()).forEachRemaining(reconnected::add);
    assertTrue(reconnected.get(reconnected.size() - 1).getCompleted());
  }

  @Test
  void ofTwoRunsStartedAtOnceOneIsBusy() throws Exception {
    CompletableFuture<List<Progress>> first = CompletableFuture.supplyAsync(() -> run("at-once-1", remoteRun("local", "Hs=2.0")));
    // There is no pause here, so whichever run registers first proceeds and the other is refused.
    // A count of exactly one busy rejects both the case where both ran together and the case where
    // both were refused.
    List<Progress> second = run("at-once-2", remoteRun("local", "Hs=2.0"));
    long busy = Stream.of(first.get(20, TimeUnit.SECONDS), second)
        .filter(messages -> messages.get(0).getText().contains("busy")).count();
    assertEquals(1, busy);
  }

  @Test
  void failingRunsEndInternalWithTheMessageAndLeaveTheServiceFree() {
    // Failures found before any run starts come back as INTERNAL, with the service's message
    // naming the valid choices.
    StatusRuntimeException unknownTask = assertThrows(StatusRuntimeException.class,
        () -> run("unknown-task", Map.of("task", "nope", "workflow", "seastate")));
    assertEquals(Status.Code.INTERNAL, unknownTask.getStatus().getCode());
    assertTrue(unknownTask.getStatus().getDescription().contains("Available tasks are: results,waves"));

    StatusRuntimeException unknownWorkflow = assertThrows(StatusRuntimeException.class,
        () -> run("unknown-workflow", Map.of("task", "waves", "workflow", "nope")));
    assertTrue(unknownWorkflow.getStatus().getDescription().contains("Workflows present: seastate"));

    StatusRuntimeException unknownService = assertThrows(StatusRuntimeException.class,
        () -> run("unknown-service", remoteRun("nope", "Hs=2.0")));
    assertTrue(unknownService.getStatus().getDescription().contains("Compute services configured: cluster,local"),
        unknownService.getStatus().getDescription());
  }

  @Test
  void cancelEndsTheRunCanceledAndReconnectTellsIt() throws Exception {
    // The cluster service is used so the run is still going after the one second pause, and the 5
    // second limit then shows the cancel ends it promptly.
    CompletableFuture<List<Progress>> running = CompletableFuture.supplyAsync(() -> run("to-cancel", remoteRun("cluster", "Hs=2.0")));
    Thread.sleep(1000);
    // Cancel is a separate call whose Execution id must equal the header id the run was started
    // with.
    ServiceFixture.grpc("x").cancelCommand(Execution.newBuilder().setId("to-cancel").build());
    List<Progress> messages = running.get(5, TimeUnit.SECONDS);
    Progress last = messages.get(messages.size() - 1);
    assertTrue(last.getCanceled() && last.getCompleted(), last.toString());

    List<Progress> unknown = new ArrayList<>();
    // A random id matches no run, and reconnect answers it with one Progress marked canceled but
    // not completed.
    ServiceFixture.grpc(UUID.randomUUID().toString()).reconnect(Empty.getDefaultInstance()).forEachRemaining(unknown::add);
    assertTrue(unknown.get(0).getCanceled());
    assertFalse(unknown.get(0).getCompleted());
  }

  @Test
  void workflowResultOfUnknownNamesIsInternal() {
    StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> result("nope"));
    assertEquals(Status.Code.INTERNAL, e.getStatus().getCode());
    assertTrue(e.getStatus().getDescription().contains("No node with name nope"));
  }

  @Test
  void logStreamPlaysHistoryThenLiveLinesUntilClosed() throws Exception {
    LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    // Completes normally on onCompleted and exceptionally on onError, so the final get fails if
    // the server ends the stream with an error.
    CompletableFuture<Void> closed = new CompletableFuture<>();
    CommandServiceGrpc.newStub(ServiceFixture.channel).openLogStream(Empty.getDefaultInstance(),
        new StreamObserver<LogMessage>() {
          public void onNext(LogMessage message) {
            lines.add(message.getText());
          }

          public void onError(Throwable t) {
            closed.completeExceptionally(t);
          }

          public void onCompleted() {
            closed.complete(null);
          }
        });
    // Lines logged at startup are played back first; the result call then produces a new line that
    // must arrive live on the same stream.
    assertTrue(waitFor(lines, "SIMA Runtime Service"), "history");
    result("height");
    assertTrue(waitFor(lines, "Get workflow result task=waves"), "live line");
    // Closing is a separate call, after which the open stream must complete within 5 seconds.
    ServiceFixture.grpc("close").closeLogStream(Empty.getDefaultInstance());
    closed.get(5, TimeUnit.SECONDS);
  }

  /**
   * Consumes lines until one contains text, returning false once 5 seconds pass with no new line.
   * Lines that do not match are dropped, so a later wait sees only what follows.
   */
  private static boolean waitFor(LinkedBlockingQueue<String> lines, String text) throws InterruptedException {
    String line;
    while ((line = lines.poll(5, TimeUnit.SECONDS)) != null) {
      if (line.contains(text)) {
        return true;
      }
    }
    return false;
  }
}
