/*
 * Predicate that accepts or rejects one object.
 */
package app.log;

public interface Filter{

    boolean
    accept(Object oneBooleanArg);
}
