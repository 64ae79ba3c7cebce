/*
 * Keeps a bounded in-memory history of log lines and filters writes by a global level. Each log
 * variant checks isLoggable and then calls appendRecord, which builds the level's first letter,
 * the tag, an optional message and an optional stack trace, and stores the text behind a
 * time-of-day stamp. When a record repeats the previous line, the elapsed milliseconds are
 * appended to that line instead of adding a new one. The list is trimmed from the front so that it
 * keeps at most 202 lines.
 */
package app.log;

import app.profile.ProfileUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;

@SuppressWarnings({"ConstantValue", "MalformedFormatString"})
public abstract class LogUtil{

    // A record passes when its level value is at least this one; OFF has the value
    // Integer.MAX_VALUE, so by default only Level.OFF records pass.
    public static Level level =
            Level.OFF;


    public static final LogBuffer history =
            new LogBuffer();

    /** The providers' level for failed opens. */
    public static final Level defaultLevel = Level.INFO;

    /** Tags and formats of the server's records. */
    public static final String TAG_NIO = "NIO";
    public static final String FORMAT_REQUEST = "Request: %s";

    /** Encoded tag of the application's records (left empty: no plain tag is written here). */
    public static final byte[] defaultTag = new byte[0];



    public static final byte[] encodedPart1 =
            new byte[]{23, -19, 117, -7, 33,
                       -40, 48, -53, 56, -118, 19,
                       -53, 60, -58, 48, -50};
    public static final byte[] encodedPart2 =
            new byte[]{23, -59, 58, -34, 117,
                       -24, 57, -59, 54, -63};
    public static final byte[] encodedPart3 =
            new byte[]{22, -58, 32, -39, 33,
                       -49, 39, -118, 23, -45, 33,
                       -49, 38};


    public static final byte[] encodedPart4 =
            new byte[]{16, -40, 39, -59, 39};

    public static final byte[] encodedPart5 =
            new byte[]{16, -46, 33, -49,
                       59, -50, 48, -50, 117, -6,
                       52, -40, 33, -61, 33, -61,
                       58, -60};


    public static final byte[] encodedPart6 =
            new byte[]{18, -6, 1, -118, 5,
                       -53, 39, -34};

    public static final byte[] encodedPart7 =
            new byte[]{57, -33, 59, -29,
                       59, -52, 58};

    public static final byte[] encodedPart8 =
            new byte[]{24, -20, 1, -118,
                       23, -45, 33, -49, 38};

    public static final byte[] encodedPart9 =
            new byte[]{7, -49, 36, -33, 48,
                       -39, 33};

    public static final byte[] encodedPart10 =
            new byte[]{6, -49, 39, -36, 48,
                       -40, 117, -7, 33, -53, 39,
                       -34, 117, -20, 52, -61, 57,
                       -49, 49};

    public static final byte[] encodedPart11 =
            new byte[]{6, -34, 39, -49, 52,
                       -57, 117, -20, 52, -61, 57,
                       -49, 49};

    public static final byte[] encodedPart12 =
            new byte[]{0, -7, 23, -118, 17,
                       -49, 33, -53, 54, -62};

    public static final byte[] encodedPart13 =
            new byte[]{3, -24, 7, -118, 23,
                       -58, 58, -55, 62};

        // The words are joined only after the level check, so a filtered call builds nothing.
        public static void log(Level lvl, String tag,
            String... words){

        if(isLoggable(lvl)){
            appendRecord(lvl, tag, joinWords(words).
                            toString(),
                    null);
        }
    }

    /** One message with an optional throwable, as the providers log failures. */
    public static void log(Level lvl, String tag, String message, Throwable error){
        if(isLoggable(lvl)){
            appendRecord(lvl, tag, message, error);
        }
    }

    public static void logFormatted(Level lvl, String format, Object... args){
        if(isLoggable(lvl)){
            appendRecord(lvl, String.format(format, args), null, null);
        }
    }

    // Words are joined with single spaces: ("a", "b") gives "a b", no words give an empty builder,
    // and a null word appends "null".
    public static StringBuilder joinWords(String... words){
        var detail = new StringBuilder(40);
        for(var i = 0; i<words.length; i++){
            if(i>0){
                StringBuilder until = detail.
                        append(' ');
            }
            StringBuilder append = detail.append(words[i]);
        }
        return detail;
    }

    public static boolean isLoggable(Level lvl){
        return lvl.intValue()>=level.intValue();
    }

    // The line has the form "<initial> <tag>[: message][ stack trace]"; for example, WARNING with
    // tag "Net" and message "timeout" gives "W Net: timeout", stored behind the stamp.
    public static void appendRecord(Level logType, String bkName,
            String logInfo, Throwable error){
        var buffer = history;
        Level lvl    = logType;
        String t       = bkName;
        String message = logInfo;
        Throwable        thrown= error;
        var time = new Date();
        var record = new StringBuilder();
        // Only the first letter of the level name is kept, so FINE, FINER and FINEST all show as
        // 'F'.
        StringBuilder builder = record.append(lvl.getName().
                charAt(0));
        StringBuilder stringBuilder = record.append(' ');

        StringBuilder append = record.append(t);
        if(message!=null){
            StringBuilder append1 = record.append(": ");
            StringBuilder append2 = record.append(message);
        }
        if(thrown!=null){
            StringBuilder append3 = record.append(' ');
            var writer = new StringWriter();
            var stack =new PrintWriter(writer);
            thrown.printStackTrace(stack);
            stack.close();
            StringBuilder append4 = record.append(
                    writer.toString());
        }

        String toLog = record.toString();
        // The lock also covers the SimpleDateFormat and the Calendar, neither of which is
        // thread-safe.
        synchronized(buffer){
            if(!buffer.entries.isEmpty()){
                int    lastIndex    =buffer.entries.size()-
                                                                                               1;
                // The previous line is a repeat when toLog starts at index 13, right after the
                // stamp, and is followed either by nothing or by earlier "+[...]" suffixes that
                // end in ']'.
                String lastRecord = (String)buffer.entries.get(lastIndex);
                // A repeat of the last message gets the elapsed time appended instead of a new entry.
                if(lastRecord.indexOf(toLog, 13)==13
                   &&(lastRecord.length()==(
                        13+toLog.length())||lastRecord.startsWith("+[", 13+toLog.length())
                        &&lastRecord.charAt(
                        lastRecord.length()-1)==']')){
                    try{
                        // Only the time of day is parsed, so the Date falls on 1 January 1970 in
                        // the default time zone.
                        Date
                                lt  = buffer.dateFormat.parse(lastRecord.substring(0, 13));
                        // The current time is moved to 1 January 1970 (YEAR, MONTH, DAY_OF_MONTH)
                        // so that both sides hold only a time of day; a first line at 10:00:00:000
                        // and a repeat at 10:00:02:500 give "+[2500]".
                        buffer.calendar.setTime(time);
                        buffer.calendar.set(1, 1970);
                        buffer.calendar.set(2, 0);
                        buffer.calendar.set(5, 1);
                        // Elapsed time is always measured from the first line's stamp, so each
                        // further repeat appends a larger value.
                        long elapsed = buffer.calendar.getTimeInMillis()-lt.getTime();
                        buffer.entries.set(lastIndex, lastRecord+"+["+elapsed+"]");
                        return;
                    }catch(ParseException ignore1){}
                }
                // This is reached for a new record or an unparsable stamp; once lastIndex exceeds
                // 200 the oldest line goes before the add, so the list never holds more than 202
                // lines.
                if(lastIndex>200)
                    buffer.entries.remove(0);
            }
            buffer.entries.add(buffer.dateFormat.format(time)+toLog);
        }
    }

    // Same as log, but the tag comes as bytes converted by ProfileUtils.xorDecode.
    public static void logBytes(Level lvl, byte[] encodedTag,
            String... words){
        if(isLoggable(lvl)){
            appendRecord(lvl, ProfileUtils
                            .xorDecode(encodedTag),
                    joinWords(words).
                            toString(),
                    null);
        }
    }

}
