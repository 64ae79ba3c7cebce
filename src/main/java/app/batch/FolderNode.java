/*
 * Abstract node for grouped media listings. Each node gets a unique id and a count starting at 1,
 * and stores its key lowercased. Subclasses add or release entries against a SortKey probe.
 */
package app.batch;

import androidx.annotation.CallSuper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import app.media.metadata.MediaFileEntry;

public abstract class FolderNode extends NamedNode {
    /**
     * The counter is static and atomic, so ids stay distinct across all nodes and threads,
     * starting at 0.
     */
    public static final AtomicLong idCounter = new AtomicLong(0);
    public final long id;
    public int count;

    public FolderNode(MediaFileEntry mediaFile, String key) {
        this.id = idCounter.getAndIncrement();
        this.count = 1;
        this.file = mediaFile;
        // A null key becomes "" so NamedNode.equals can call key.equals.
        if (key == null) {
            this.key = "";
        } else {
            this.key = key.toLowerCase();
        }
    }

    public static String nonEmptyOrUnknown(String value) {
        // For example, null or "" gives "!UNKNOWN!", while "Rock" stays "Rock".
        return value == null || value.length() == 0 ? "!UNKNOWN!" : value;
    }

    public abstract String getKey();

    /**
     * Group name as displayed
     *
     * @return the major type of the file, or "!UNKNOWN!" when it is empty
     */
    public String getGroupName() {
        return nonEmptyOrUnknown(file.getMajorType());
    }

    public abstract FolderNode addEntry(SortKey currentGroupPosition);

    public void collectInto(ArrayList<FolderNode> destinationArray) {
        destinationArray.add(this);
    }

    /**
     * Overrides must call this so that count drops by one.
     */
    @CallSuper
    public FolderNode release(SortKey currentGroupPosition) {
        count--;
        return null;
    }
}
