/*
 * Error state carrying a message and a cause; toString joins label, message and cause with ": ".
 */
package app.batch;

public final class ErrorState extends ActionState {
  public final String message;
  public final Throwable cause;

  public ErrorState(String message, Throwable cause) {
    super("Error");
    this.message = message;
    this.cause = cause;
  }

  @Override
  public final String toString() {
    return label + ": " + message + ": " + cause;
  }
}
