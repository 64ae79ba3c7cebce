/*
 * Runs one user action at a time over a selection of media entries and reports its state to an
 * attached host. beginAction records the code and selection and checks item counts. It then either
 * leaves the action pending, enters GET_DEST_STATE, or calls runAction. runAction submits a
 * CreateJobTask under CreatingState, and runTransfer wires a batch to analytics, the transfer
 * notifier, the media index and this model. Every state change goes through setState and postState
 * to the MessageHandler. reset returns to idle and unbinds the transfer service when its use count
 * is zero.
 */
package app.batch;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.analytics.AnalyticsTask;
import app.async.TypefaceTask;
import callback.BaseCallback;
import app.tasks.LoadPlaylistTask;
import events.EventBus;
import app.log.TransferServiceConnection;
import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import app.ui.FileChangeListener;
import app.ui.MediaIndex;
import app.ui.TaskExecutor;
import com.lanmebex.nexususb.AnalyticsTracker;
import com.lanmebex.nexususb.importer.R;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lorsalor.fs.IFileSystem;
import com.lorsalor.util.TransferService;
import filecopy.CreateDirJob;
import filecopy.FileOperationBatch;
import filecopy.JobType;
import filecopy.Lifecycle;
import filecopy.ProgressReporter;
import storage.file.FileNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ActionViewModel extends BaseActionViewModel implements BaseCallback, Lifecycle {
  /**
   * Sits one past ACTION_COUNT, the number of JobType values, so it never equals ACTION_COUNT or
   * any code below it; beginAction handles each of these differently.
   */
  public static final int TRANSFER_CODE = ACTION_COUNT + 1;
  public static final ActionState RUNNING_STATE = new ActionState("Running");
  public static final ActionState GET_DEST_STATE = new ActionState("GetDest");
  public static final Logger LOGGER = Logger.getLogger("actionFragment");
  /**
   * Both arrays are searched with Arrays.binarySearch, so they must stay in ascending order. Code
   * 4 is in both: it must have exactly one item and then proceeds as a file action.
   */
  public static final int[] FILE_ACTIONS = {0, 1, 4, 5};
  public static final int[] SEARCH_ACTIONS = {3, 4, 6};
  /**
   * Null while no host is attached; postState then drops states silently.
   */
  public MessageHandler handler;
  public final TransferServiceConnection notifier;

  public ActionViewModel(Application application) {
    super(application);
    // Paired with the unregister in onCleared.
    EventBus.getInstance().register(this);
    Intent notification = new Intent(application, UsbExplorerActivity.class);
    notification.setAction("com.lorsalor.transfer.transferNotification");
    // CLEAR_TOP together with SINGLE_TOP makes the notification reuse an existing explorer
    // activity instead of stacking a new one.
    notification.addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    notifier = new TransferServiceConnection(application, notification);
  }

  @Override
  public final void stop(FileOperationBatch batch) {
    // Only failures are reported; the message names the action from the job type's ordinal, or
    // the batch's when it failed before any job began.
    Exception error = batch.error;
    if (error != null) {
      Context context = getApplication();
      Object[] args = new Object[1];
      int ordinal = (batch.job != null ? batch.job.type : batch.type).ordinal();
      args[0] = TransferService.getActionName(getApplication(), ordinal);
      logError(context.getString(R.string.failed, args), error);
    }
  }

  @Override
  public final void start(FileOperationBatch batch) {}

  @Override
  public final void onCleared() {
    reset();
    EventBus.getInstance().unregister(this);
  }

  @Override
  public final void mount(IFileSystem fileSystem) {
    // Unlike the base version, this resets on any mount call without checking which file system it
    // is, and it stays registered on the bus.
    reset();
  }

  @Override
  public final void reset() {
    super.reset();
    TransferServiceConnection notifier = this.notifier;
    // runTransfer raises useCount for each batch it starts; while the count is above zero the
    // service stays bound.
    if (notifier.bound && notifier.useCount.get() == 0) {
      notifier.context.getApplicationContext().unbindService(notifier);
      notifier.bound = false;
    }
  }

  public final void scanPlaylists(PlaylistLoader task) {
    // Entries are copied into the loader before reset, which clears selected; items that are not
    // MediaFileEntry are skipped.
    for (MediaEntry entry : (ArrayList<MediaEntry>) selected) {
      if (entry instanceof MediaFileEntry) task.add((MediaFileEntry) entry);
    }
    reset();
    DelegatingCallback callback = new DelegatingCallback(this);
    TaskExecutor.getInstance().submitRunnable(
        new LoadPlaylistTask(task, callback, null, 16), (byte) 32);
  }

  public final void runAction(FileSource destination, boolean switchTab) {
    if (pendingAction == null) return;
    // The selection is copied because reset clears the shared selected list.
    CreateJobTask task =
        new CreateJobTask(pendingAction, new ArrayList<>(selected), destination, switchTab, this);
    // Tab-switching actions skip binding the transfer service; code 2 from beginAction is one of
    // them.
    if (!switchTab) {
      TransferServiceConnection notifier = this.notifier;
      if (!notifier.bound) {
        Context context = notifier.context;
        notifier.bound = context.getApplicationContext()
            .bindService(new Intent(context, TransferService.class), notifier, Context.BIND_AUTO_CREATE);
      }
    }
    // The state is set before submitting, so a reset that comes before the task runs still reaches
    // CreatingState.enter, which cancels it.
    setState(new CreatingState(task));
    TaskExecutor.getInstance().submitRunnable(task, (byte) 32);
  }

  public final FileOperationBatch createFolder(FileNode dest, String name) {
    EventBus bus = EventBus.getInstance();
    FileOperationBatch executor = new FileOperationBatch(bus);
    synchronized (executor.jobs) {
      executor.jobs.add(new CreateDirJob(dest, name));
    }
    try {
      executor.summarize(dest, JobType.MKDIR);
    } catch (IOException ex) {
      logError(getApplication().getString(R.string.failed, getApplication().getString(R.string.newFolder)), ex);
      return null;
    }
    return executor;
  }

  public final void postState(ActionState state) {
    if (handler != null) {
      // The message's what is the pending action code, or -1 when there is none; obj is the state.
      handler.sendMessage(handler.obtainMessage(pendingAction == null ? -1 : pendingAction, state));
    }
  }

  public final void notifyChanged(FileNode target) {
    // Only a pending transfer reacts to file changes; any other pending action, or none, ignores
    // them.
    if (pendingAction == null || pendingAction != TRANSFER_CODE) return;
    TaskExecutor.getInstance().submitRunnable(
        new TypefaceTask(this, 23, target), (byte) 32);
  }

  public final void setMessageHost(ActionListener newHost) {
    // Detaching only drops the handler reference.
    if (newHost == null) {
      handler = null;
      return;
    }
    if (handler != null) {
      if (handler.host == newHost) return;
      // Messages still queued for the old host are discarded before switching.
      handler.removeCallbacksAndMessages(null);
    }
    handler = new MessageHandler(newHost, this);
    if (state != IDLE_STATE) {
      // Stage the old state for immediate rendering
      postState(state);
    }
  }

  @Override
  public final void logError(String message, Throwable t) {
    // reset must come first: it sets IDLE_STATE without posting, so ErrorState then counts as a
    // change and is posted. The reverse order would overwrite it with idle. The message carries -1
    // because reset cleared pendingAction.
    reset();
    setState(new ErrorState(message, t));
  }

  public final void setState(ActionState state) {
    // ActionState does not override equals, so this compares identity. Setting the same shared
    // constant again posts nothing, while each new RunningState or ErrorState counts as a change.
    if (!this.state.equals(state)) {
      this.state = state;
      postState(this.state);
    }
  }

  public final void beginAction(int code, MediaSource mediaSource) throws ActionException {
    // Only one action may be pending; a second call fails before touching any state.
    if (pendingAction != null) {
      throw new ActionException(code, "Pending Action: " + pendingAction + " State: " + state);
    }
    Collection items = mediaSource.getItems();
    // Null items are rejected before anything is recorded, so no reset is needed on this path.
    for (Object o : items) {
      if (o == null) throw new ActionException(code, "Null Set Item");
    }
    pendingAction = code;
    fileSystem = mediaSource.getFileSystem2();
    // reset later calls addListener on this file system before clearing the field.
    if (fileSystem != null) fileSystem.removeListener(this);
    selected.addAll(items);
    // ACTION_COUNT only records the selection, even an empty one.
    if (code == ACTION_COUNT) return;
    if (selected.size() == 0) {
      LOGGER.log(Level.SEVERE, "{0} called with no items", TransferService.getActionName(getApplication(), code));
      reset();
      throw new ActionException(code, "Expected Item(s)");
    }
    // Example: code 4 with two items logs, resets and throws "Expected 1 item, got 2".
    if (Arrays.binarySearch(SEARCH_ACTIONS, code) >= 0 && selected.size() != 1) {
      LOGGER.log(Level.SEVERE, "{0} called with more than one item", TransferService.getActionName(getApplication(), code));
      reset();
      throw new ActionException(code, "Expected 1 item, got " + selected.size());
    }
    // Transfer and codes 3 and 6 stay pending with their selection until a later call acts on
    // them.
    if (code == TRANSFER_CODE) return;
    if (code == 3 || code == 6) return;
    boolean fileAction = Arrays.binarySearch(FILE_ACTIONS, code) >= 0;
    if (fileAction) {
      // A FilteredMediaSource already supplies the destination, so the action runs at once with
      // switchTab true; otherwise the host is asked for one through GET_DEST_STATE.
      if (mediaSource instanceof FilteredMediaSource) {
        runAction(((FilteredMediaSource) mediaSource).sourceCallback, true);
      } else {
        setState(GET_DEST_STATE);
      }
    } else {
      // The remaining codes use the first item's parent folder as the destination; only code 2
      // switches tab.
      MediaEntry item = (MediaEntry) selected.get(0);
      FileNode parent = item.file.getParent();
      runAction(new AnalyticsTask(25, parent), code == 2);
    }
  }

  public final void runTransfer(int code, FileOperationBatch executor) {
    Application context = getApplication();
    AnalyticsTracker tracker = new AnalyticsTracker(context);
    executor.addListener(tracker);
    executor.listeners.add(tracker);

    // Notification (Connects)
    ProgressReporter notify = notifier;
    executor.observers.add(notify);
    executor.addListener(notify);
    executor.listeners.add(notify);
    // Counted so that the reset below leaves the transfer service bound while this batch runs.
    notifier.useCount.incrementAndGet();

    MediaIndex index = MediaIndex.instance;
    // File changes are forwarded to the media index only when one exists.
    if (index != null) executor.addListener(new FileChangeListener(index));
    // As a Lifecycle observer, this model has stop called, which reports the batch's failure.
    executor.observers.add(this);
    executor.eventBus.post(executor);
    // Posted before reset, so the message still carries the pending action code rather than -1.
    postState(new RunningState());
    reset();
  }
}
