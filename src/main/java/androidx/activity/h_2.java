package androidx.activity;

/**
 * The app's own string helpers, outlined by the minifier under this name.
 */
public final class h_2 {
    private h_2() {
    }

    public static String m(String text, int value) {
        return text + value;
    }

    public static String q(StringBuilder sb, int value, String end) {
        sb.append(value);
        sb.append(end);
        return sb.toString();
    }

    /** Inflates a layout with the context of the given view (LayoutInflater.inflate outlined). */
    public static android.view.View k(android.view.View view, int layout, android.view.ViewGroup root, boolean attach) {
        return android.view.LayoutInflater.from(view.getContext()).inflate(layout, root, attach);
    }

    /** An outlined call whose result its callers drop: it does nothing with the value. */
    public static void w(Object value) {
    }
}
