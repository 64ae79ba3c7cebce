/*
 * State while a CreateJobTask runs; leaving it through reset calls enter, which cancels that task.
 */
package app.batch;

public final class CreatingState extends ActionState {
  public final CreateJobTask task;

  public CreatingState(CreateJobTask task) {
    super("Creating");
    this.task = task;
  }

  @Override
  public final void enter() {
    task.cancelled = true;
  }

  @Override
  public final String toString() {
    return label + ' ' + task;
  }
}
