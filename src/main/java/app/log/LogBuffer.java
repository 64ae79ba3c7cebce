/*
 * Shared state for LogUtil's in-memory log: the list of stamped lines, the time-of-day format that
 * prefixes each line, and a Calendar used to work out elapsed times. LogUtil locks this object
 * before it touches any of them.
 */
package app.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("CanBeFinal")
public final class LogBuffer{

    public final java.text.SimpleDateFormat dateFormat;

    public final Calendar calendar;
    public final ArrayList entries;

    public LogBuffer(){
        this.calendar = Calendar.getInstance();
        this.entries = new ArrayList();
        // The pattern always gives 13 characters, for example "14:05:09:123 ", and LogUtil's
        // offset 13 relies on that width.
        this.dateFormat =
                new SimpleDateFormat(
                        "HH:mm:ss:SSS ");
    }

}
