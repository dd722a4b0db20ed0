/*
 * Stand-in for the SIMA host (no.marintek.sima.compute): a configured compute service,
 * a server that runs workflows on other machines. Read from compute YAML: name, url and, for this
 * stand-in, runSeconds, how long a remote run lasts.
 */
package no.marintek.sima.compute;

public class SimaComputeService {

  private String name;
  private String url;
  private int runSeconds = 3;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getRunSeconds() {
    return runSeconds;
  }

  public void setRunSeconds(int runSeconds) {
    this.runSeconds = runSeconds;
  }
}
