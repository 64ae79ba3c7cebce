/*
 * Creates a Filter from an id and returns a name string resolved with a Context.
 */
package app.batch;

import android.content.Context;

import app.log.Filter;

public interface PlayerFactory {
    Filter createSource(String id);

    String getName3(Context ctx);
}
