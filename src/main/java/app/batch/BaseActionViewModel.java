/*
 * Holds the selection, pending action code, file system and current state shared by action view
 * models; reset returns all of them to idle.
 */
package app.batch;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import com.lorsalor.fs.IFileSystem;
import fat.Mountable;
import filecopy.JobType;

import java.util.ArrayList;

public class BaseActionViewModel extends AndroidViewModel implements Mountable {
  public static final int ACTION_COUNT = JobType.values().length;
  public static final ActionState IDLE_STATE = new ActionState("Idle");
  public final ArrayList selected = new ArrayList();
  public IFileSystem fileSystem;
  public Integer pendingAction = null;
  public ActionState state = IDLE_STATE;

  public BaseActionViewModel(Application application) {
    super(application);
  }

  @Override
  public void mount(IFileSystem unmounted) {
    // Only the file system in use triggers clearing; others are ignored.
    if (unmounted == fileSystem) {
      onCleared();
    }
  }

  @Override
  public void onCleared() {
    reset();
  }

  public void reset() {
    selected.clear();
    pendingAction = null;
    if (fileSystem != null) fileSystem.addListener(this);
    fileSystem = null;
    // The outgoing state's enter() runs before the switch to idle, which lets CreatingState cancel
    // its task.
    state.enter();
    state = IDLE_STATE;
  }
}
