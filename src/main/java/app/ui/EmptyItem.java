/*
 * A PathInfo with an empty name and path and a null state.
 */
package app.ui;

import storage.file.PathInfo;

public final class EmptyItem implements PathInfo {
    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public String getState() {
        return null;
    }
}
