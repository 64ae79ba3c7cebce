/*
 * State labelled Running; runTransfer posts a new instance each time a batch starts.
 */
package app.batch;

public final class RunningState extends ActionState {

  public RunningState() {
    super("Running");
  }
}
