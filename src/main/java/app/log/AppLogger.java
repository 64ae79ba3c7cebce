/*
 * Abstract Logger subclass whose constructor hands a null name and a null resource bundle to
 * Logger.
 */
package app.log;

import java.util.logging.Logger;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class AppLogger extends Logger{

    public static final int DEFAULT_LEVEL = 0;

    protected AppLogger(){ super(null, null); }
}
