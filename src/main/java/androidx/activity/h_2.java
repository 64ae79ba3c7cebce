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
}
