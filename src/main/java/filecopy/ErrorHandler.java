/*
 * Callback that receives a failed job with its IOException and answers with a boolean.
 */
package filecopy;

import java.io.IOException;

public interface ErrorHandler {
    boolean handleError(Job job, IOException ex);
}
