/*
 * Checks how ${name:default} placeholders in compute service YAML are resolved when it is read
 * into a map of services keyed by their top-level names.
 */
package no.dranorix.ocean.sima.runtime.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import no.marintek.sima.compute.SimaComputeService;

import org.junit.jupiter.api.Test;

class ComputeServiceConfigurationTest {

  @Test
  void placeholdersTakeTheEnvironmentThenSystemPropertiesThenTheirDefault() throws Exception {
    // This value is set only as a system property, so 9100 replaces the default 9000 in the url.
    System.setProperty("SIMA_TEST_PORT", "9100");
    String yaml = "hpc:\n  name: hpc\n  url: http://host:${SIMA_TEST_PORT:9000}\n"
        + "  runSeconds: ${SIMA_TEST_UNSET_SECONDS:7}\n";
    Map<String, SimaComputeService> services = ComputeServiceConfiguration
        .readComputeServiceList(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
    assertEquals("http://host:9100", services.get("hpc").getUrl());
    // The unset name falls back to its default of 7, read as a number.
    assertEquals(7, services.get("hpc").getRunSeconds());
    // PATH comes from the environment, and its value must replace the default none.
    String path = System.getenv("PATH");
    String fromEnvironment = "hpc:\n  name: hpc\n  url: ${PATH:none}\n";
    assertEquals(path, ComputeServiceConfiguration
        .readComputeServiceList(new ByteArrayInputStream(fromEnvironment.getBytes(StandardCharsets.UTF_8)))
        .get("hpc").getUrl());
  }
}
