/*
 * Rejects any inserted text in which EMPTY_PATTERN_A finds a match by returning an empty string,
 * and otherwise accepts it unchanged.
 */
package app.ui;

import android.text.InputFilter;
import android.text.Spanned;

import com.lorsalor.fs.IFileSystem;

public final class FileNameFilter implements InputFilter {

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return IFileSystem.EMPTY_PATTERN_A.matcher(source).find() ? "" : null;
    }
}
