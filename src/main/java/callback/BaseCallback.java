package callback;

/** Receives an error to show, with its title. */
public interface BaseCallback {
    void logError(String title, Throwable throwable);
}
