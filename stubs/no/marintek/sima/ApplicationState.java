/*
 * Stand-in for the SIMA host (no.marintek.sima model): the state of the running SIMA application.
 */
package no.marintek.sima;

public interface ApplicationState {

  void setAutomatedMode(boolean automatedMode);

  SIMAWorkspace getWorkspace();
}
