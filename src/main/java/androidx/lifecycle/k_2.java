/*
 * Maps a state of type n to the m_2 event that raises the lifecycle into it: ordinal 1 gives
 * ON_CREATE, 2 gives ON_START, 3 gives ON_RESUME, and any other ordinal gives null.
 */
package androidx.lifecycle;

import app.util2.AppUtils;

public final class k_2 {
    public static m_2 a(n state) {
        AppUtils.checkParameterNotNull(state, "state");
        int ordinal = state.ordinal();
        if (ordinal == 1) {
            return m_2.ON_CREATE;
        }
        if (ordinal == 2) {
            return m_2.ON_START;
        }
        if (ordinal != 3) {
            return null;
        }
        return m_2.ON_RESUME;
    }
}
