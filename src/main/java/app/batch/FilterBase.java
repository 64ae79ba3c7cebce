/*
 * Base for filters that carry a fixed name; acceptance is left to subclasses.
 */
package app.batch;

import app.log.Filter;

public abstract class FilterBase implements Filter {
    public final String name;

    public FilterBase(String name) {
        this.name = name;
    }
}
