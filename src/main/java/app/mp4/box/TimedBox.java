/*
 * Holds creation and modification times in seconds, a timescale and a duration in timescale units,
 * and renders them for display. describeFields converts each time to milliseconds, adds
 * BoxRegistry.EPOCH_1904_MILLIS and formats the result in the default locale's medium date-time
 * style. It leaves the brace open so subclasses can append fields.
 */
package app.mp4.box;

import app.log.BoxUtils;
import com.lorsalor.iso.BoxRegistry;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.concurrent.TimeUnit;

public class TimedBox {
    public final long creationTime;
    public final long duration;
    public final long modificationTime;
    public final int timescale;

    public TimedBox(long creationTime, long modificationTime, int timescale, long duration) {
        this.creationTime = creationTime;
        this.modificationTime = modificationTime;
        this.timescale = timescale;
        this.duration = duration;
    }

    /**
     * Appends the separator, the label and the formatted date, and returns ", " as the next
     * separator. A time equal to the epoch constant, which comes from a stored 0, is skipped and
     * the incoming separator is passed on, so no stray comma appears.
     */
    public static String appendDate(String separator, String label, long millis, StringBuffer out) {
        if (millis == BoxRegistry.EPOCH_1904_MILLIS) {
            return separator;
        }
        DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(2, 2);
        FieldPosition fieldPosition = new FieldPosition(0);
        out.append(separator);
        out.append(label);
        dateTimeInstance.format(Long.valueOf(millis), out, fieldPosition);
        return ", ";
    }

    public long getDurationMillis() {
        // Converts to milliseconds before dividing by the unsigned timescale, which keeps
        // precision. Duration 90000 at timescale 600 gives 90000000 / 600 = 150000 ms, and a zero
        // timescale throws ArithmeticException.
        return TimeUnit.SECONDS.toMillis(this.duration) / BoxUtils.unsignedInt(this.timescale);
    }

    public final String describeFields() {
        StringBuffer stringBuffer = new StringBuffer(getClass().getSimpleName());
        stringBuffer.append("{");
        String appendDate = appendDate("", "creation=", TimeUnit.SECONDS.toMillis(this.creationTime) + BoxRegistry.EPOCH_1904_MILLIS, stringBuffer);
        String appendDate2 = appendDate(appendDate, "modification=", TimeUnit.SECONDS.toMillis(this.modificationTime) + BoxRegistry.EPOCH_1904_MILLIS, stringBuffer);
        stringBuffer.append(appendDate2);
        stringBuffer.append("duration=");
        // Prints seconds as a float, so 150000 ms shows as 150.0.
        stringBuffer.append(getDurationMillis() / 1000.0f);
        return stringBuffer.toString();
    }

    public String toString() {
        return describeFields() + "}";
    }
}
