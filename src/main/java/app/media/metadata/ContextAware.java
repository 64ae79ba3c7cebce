package app.media.metadata;

import android.content.Context;

/**
 * A data source that needs a context before it can be opened.
 */
public interface ContextAware {
    void setContext(Context context);
}
