/*
 * Checks the in-memory debug log in LogUtil: records below LogUtil.level are dropped, a repeated
 * record folds into the entry before it, and only the latest entries are kept. Each test starts
 * with an empty history and ends with logging set to OFF.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.logging.Level;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-memory debug log that "send debug log" shares. */
public class LogUtilTest {
    @Before
    public void clear() {
        // The history is cleared while holding its monitor, so the clear does not overlap a record
        // that is being added.
        synchronized (LogUtil.history) {
            LogUtil.history.entries.clear();
        }
    }

    @After
    public void off() {
        LogUtil.level = Level.OFF;
    }

    @Test
    public void levelFiltersAndRepeatsFold() {
        LogUtil.level = Level.OFF;
        LogUtil.log(Level.SEVERE, "tag", "dropped");
        assertEquals(0, LogUtil.history.entries.size());

        LogUtil.level = Level.INFO;
        LogUtil.log(Level.FINE, "tag", "dropped");
        LogUtil.log(Level.INFO, "tag", "copy", "done");
        LogUtil.log(Level.INFO, "tag", "copy", "done");
        LogUtil.log(Level.WARNING, "tag", "other", new IllegalStateException("x"));
        // The FINE record falls below INFO and the second "copy done" folds into the first, so two
        // entries remain. substring(13) skips each entry's first 13 characters before the level
        // letter.
        assertEquals(2, LogUtil.history.entries.size());
        String first = (String) LogUtil.history.entries.get(0);
        assertTrue(first, first.substring(13).startsWith("I tag: copy done+["));
        String second = (String) LogUtil.history.entries.get(1);
        assertTrue(second, second.substring(13).startsWith("W tag: other java.lang.IllegalStateException: x"));
    }

    @Test
    public void keepsTheLatestRecords() {
        LogUtil.level = Level.ALL;
        for (int i = 0; i < 250; i++) {
            LogUtil.log(Level.INFO, "t", Integer.toString(i));
        }
        // After 250 records, 202 remain and the last is record 249, so the oldest records are the
        // ones dropped.
        assertEquals(202, LogUtil.history.entries.size());
        assertTrue(((String) LogUtil.history.entries.get(201)).endsWith("t: 249"));
    }
}
