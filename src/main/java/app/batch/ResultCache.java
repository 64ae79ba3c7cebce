/*
 * Keeps one static u_2 holder, shared by all instances, whose X is compared with a MediaEntry.
 * replaceCache reuses the holder for an equal entry, and otherwise calls f() on the old one and
 * stores a new one. onCleared calls f() and empties the slot.
 */
package app.batch;

import androidx.lifecycle.ViewModel;

import app.media.metadata.MediaEntry;
import com.google.android.gms.internal.measurement.u_2;

public final class ResultCache extends ViewModel {
  public static u_2 cached;

  public static Reloadable findCached(MediaEntry entry) {
    u_2 current = cached;
    if (current != null && ((MediaEntry) current.X).equals(entry)) {
      return (Reloadable) current.Y;
    }
    return null;
  }

  public static u_2 replaceCache(MediaEntry entry) {
    u_2 current = cached;
    if (current != null) {
      if (current.X.equals(entry)) return current;
      current.f();
    }
    cached = new u_2(entry, 23, null);
    return cached;
  }

  @Override
  public final void onCleared() {
    if (cached != null) cached.f();
    cached = null;
  }
}
