/*
 * Starts the service with a scheduler that fires the command every two seconds. It captures
 * messages logged by ExecuteCommandJob through an appender on the log4j root logger, and waits up
 * to 15 seconds for one reporting success before checking the stored result.
 */
package no.dranorix.ocean.sima.runtime.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/** Job 17: the service runs the configured command on its cron schedule and logs the result */
class ScheduledCommandTest {

  @Test
  void scheduledCommandRunsAndLogsItsResult() throws Exception {
    // The parameters are separated by semicolons, wait has no value, and input itself contains an
    // equals sign; the later 2.5 height check passes only if Hs=2.5 reaches the run whole.
    ServiceFixture.start(Map.of("sima.runtime.scheduler.cron", "0/2 * * * * ?",
        "sima.runtime.scheduler.command", "runRemotely",
        "sima.runtime.scheduler.parameters", "task=waves;workflow=seastate;wait;input=Hs=2.5;config="
            + ServiceFixture.COMPUTE_YAML + ";computeService=local"));
    LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    // The appender is added after start, so earlier lines are missed, but with a run every two
    // seconds a later run still reports.
    Logger.getRootLogger().addAppender(new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        if (event.getLoggerName().equals(ExecuteCommandJob.class.getName())) {
          lines.add(event.getRenderedMessage());
        }
      }

      public void close() {
      }

      public boolean requiresLayout() {
        return false;
      }
    });
    long end = System.currentTimeMillis() + 15_000;
    String line = "";
    while (!line.contains("completed successfully") && System.currentTimeMillis() < end) {
      // poll returns null after a second without a line, and String.valueOf turns that into
      // "null", so the loop keeps waiting until the deadline.
      line = String.valueOf(lines.poll(1, TimeUnit.SECONDS));
    }
    assertTrue(line.contains("completed successfully"), "no scheduled run completed");
    assertTrue(ServiceFixture.get("/sima/results?task=waves&workflow=seastate&output=height").body().contains("2.5"));
  }
}
