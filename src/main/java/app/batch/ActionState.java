/*
 * Named action state; enter() is a no-op that subclasses may override.
 */
package app.batch;

public class ActionState {
  public final String label;

  public ActionState(String label) {
    this.label = label;
  }

  public void enter() {}

  @Override
  public String toString() {
    return label;
  }
}
