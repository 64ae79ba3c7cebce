/*
 * Receives log messages with a level and the related file system.
 */
package fat;

import com.lorsalor.fs.IFileSystem;

import java.util.logging.Level;

public interface LogSink {


    void log2(Level debug, String x, IFileSystem fs);

}
