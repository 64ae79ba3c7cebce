/*
 * java.util.logging handler that copies each record into LogUtil's in-memory history; flush and
 * close have nothing to do.
 */
package app.log;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public final class LogHandler extends Handler{

    public final SimpleFormatter formatter;

    public static final int DEFAULT_LIMIT = 0;

    public LogHandler(){
        this.formatter = new SimpleFormatter();
    }

    @Override
    public void flush(){}

    @Override
    public void close(){}

    @Override
    public void publish(LogRecord logRecord){
        // The record is stored without checking LogUtil.level; formatMessage fills in the record's
        // parameters but adds no date or level header.
        LogUtil.appendRecord(logRecord.getLevel(),
                logRecord.getLoggerName(),
                formatter.formatMessage(logRecord),
                logRecord.getThrown());
    }
}
