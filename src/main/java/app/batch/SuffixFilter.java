/*
 * Accepts media entries whose name contains the filter text anywhere, ignoring case; empty text
 * accepts all.
 */
package app.batch;

import app.media.metadata.MediaEntry;
import app.support.SwitchFactory;

public final class SuffixFilter extends FilterBase {
  public static final SwitchFactory caseMatcher = new SwitchFactory(7);
  public final int length;

  public SuffixFilter(String name) {
    super(name);
    this.length = name.length();
  }

  @Override
  public final boolean accept(Object o) {
    String target = ((MediaEntry) o).getName();
    if (length != 0) {
      int lastIndex = target.length() - length;
      boolean match = false;
      // Tries every start from the last possible one down to 0. For "mp" in "song.MP3" it matches
      // at 5, and a name shorter than the text never matches.
      for (int i = lastIndex; i >= 0; i -= 1) {
        if (target.regionMatches(true, i, name, 0, length)) {
          match = true;
          break;
        }
      }
      if (!match) return false;
    }
    return true;
  }
}
