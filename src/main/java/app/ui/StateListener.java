/*
 * Something that can report whether it is shown and be enabled or set loading, with a shared EMPTY
 * k0_2.
 */
package app.ui;

public interface StateListener {
    public static final androidx.lifecycle.k0_2 EMPTY = new androidx.lifecycle.k0_2(null);
    public boolean isShown();
    public void setEnabled(final boolean enabled);
    public void setLoading(final boolean showLoading);
}
