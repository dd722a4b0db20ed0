/*
 * Stand-in for the SIMA host (no.marintek.sima model): the state of the running SIMA application.
 */
package no.marintek.sima.impl;

import no.marintek.sima.ApplicationState;
import no.marintek.sima.SIMAWorkspace;

public class ApplicationStateImpl implements ApplicationState {

  private boolean automatedMode;
  private SIMAWorkspace workspace;

  @Override
  public void setAutomatedMode(boolean automatedMode) {
    this.automatedMode = automatedMode;
  }

  @Override
  public synchronized SIMAWorkspace getWorkspace() {
    if (workspace == null) {
      workspace = new SIMAWorkspace();
    }
    return workspace;
  }

  public synchronized void setWorkspace(SIMAWorkspace workspace) {
    this.workspace = workspace;
  }
}
