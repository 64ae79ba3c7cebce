/*
 * A concrete NamedNode with no behaviour of its own; callers set its file and key, and it equals
 * any node with the same key.
 */
package app.batch;

public final class SortKey extends NamedNode {
}
