package s5;

import app.media.metadata.MediaEntry;
import app.ui.ItemIdProvider;

/**
 * The stable item id of the list adapters (kind 5): the entry's key.
 */
public final class ErrorReporter implements ItemIdProvider {
    public final int kind;

    public ErrorReporter(int kind) {
        this.kind = kind;
    }

    @Override
    public long getId(Object item) {
        return ((MediaEntry) item).getKey();
    }
}
