/*
 * Builds FAT32 images with mtools, mounts each as a drive and checks what MediaIndex holds once
 * its background scan is done: counts per media type, per-folder type masks, and the names a fresh
 * ScanViewModel lists as photos. The second test adds a file after the scan and hands a finished
 * copy job to FileChangeListener. The listener alone must then update the index's count and the
 * Photos list. Each test stores its mounted volume in a shared field that the After method uses.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static com.lanmebex.nexususb.importer.StartApp.await;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.batch.ScanViewModel;
import app.media.metadata.MediaEntry;
import exfat.FatVolume;
import fat.FsFixture;
import filecopy.CopyMoveOperation;
import filecopy.JobType;
import storage.file.FileNode;

/**
 * The media index's scan rules (DirectoryScanner) and its upkeep after file jobs
 * (FileChangeListener), seen through the Photos list the scan feeds (ScanViewModel).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaIndexTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each test assigns this when it mounts, and the After method calls on it.
     */
    private FatVolume volume;

    @After
    public void unmount() {
        volume.getError();
    }

    /** The names the Photos list holds once its scan is over. */
    private Set<String> photos() throws InterruptedException {
        // A new model on each call, so each read reflects the index as it stands at that moment.
        ScanViewModel model = new ScanViewModel(RuntimeEnvironment.getApplication(), volume, (byte) 1);
        // Waits both for the model's scanner to finish and for the model to mark itself finished;
        // reading items earlier could give a partial list.
        await(() -> model.scanner.scanner.scanDone && model.finished);
        List<String> names = new ArrayList<>();
        // Items are copied while holding the list's own lock, the same lock the model's scan work
        // can take.
        synchronized (model.items) {
            for (Object item : model.items) {
                names.add(((MediaEntry) item).getName());
            }
        }
        // Cancels the model once the names are read. The set makes the comparison ignore order and
        // duplicates.
        model.cancel(true);
        return new HashSet<>(names);
    }

    @Test
    public void scanCountsByTypeAndSkipsHiddenNoMediaAndMusicCovers() throws Exception {
        File image = FsFixture.vfatImage(folder.getRoot(), "-F", "32", "-s", "1");
        File empty = folder.newFile("empty");
        String img = image.getPath();
        // Folders: DCIM with a nested sub folder, a music folder, a folder that gets a .nomedia
        // file, and a dot-named folder.
        for (String dir : new String[]{"DCIM", "DCIM/sub", "Music", "Hidden", ".thumbs"}) {
            FsFixture.run("mmd", "-i", img, "::/" + dir);
        }
        for (String file : new String[]{"DCIM/a.jpg", "DCIM/sub/b.png", "Music/cover.jpg", "Music/song.mp3",
                "Hidden/.nomedia", "Hidden/c.jpg", ".thumbs/t.jpg", "clip.mp4", "notes.txt"}) {
            // Every file is a copy of the same empty file, so nothing but its name and place can
            // set its type.
            FsFixture.run("mcopy", "-i", img, empty.getPath(), "::/" + file);
        }
        volume = FsFixture.mountAsDrive(image);
        MediaIndex index = MediaIndex.getOrCreate(volume);
        await(() -> index.scanner.scanDone);
        // Expected counts: two images, a.jpg and b.png, while cover.jpg in Music, c.jpg beside
        // .nomedia and t.jpg under .thumbs are skipped; then song.mp3 as audio, clip.mp4 as video
        // and notes.txt as the one document.
        assertEquals(Arrays.asList(2, 1, 1, 1), Arrays.asList(index.imageCount, index.audioCount,
                index.videoCount, index.documentCount));
        FileNode root = volume.getRoot();
        // low bits: types in the folder itself; high bits: types below it
        assertEquals(0x01 | 0x10, (int) index.typeMasks.get(root.getChild("DCIM").getId()));
        // Music's own song gives 0x04 only; its skipped cover adds no image bit.
        assertEquals(0x04, (int) index.typeMasks.get(root.getChild("Music").getId()));
        // The .nomedia folder has no mask entry at all.
        assertEquals(null, index.typeMasks.get(root.getChild("Hidden").getId()));
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.png")), photos());
    }

    /** A photo copied into a folder that held only music joins the Photos list. */
    @Test
    public void copiedPhotoIsIndexedInItsFolder() throws Exception {
        File image = FsFixture.vfatImage(folder.getRoot(), "-F", "32", "-s", "1");
        File empty = folder.newFile("empty");
        FsFixture.run("mmd", "-i", image.getPath(), "::/Songs");
        FsFixture.run("mcopy", "-i", image.getPath(), empty.getPath(), "::/Songs/song.mp3");
        FsFixture.run("mcopy", "-i", image.getPath(), empty.getPath(), "::/a.jpg");
        volume = FsFixture.mountAsDrive(image);
        MediaIndex index = MediaIndex.getOrCreate(volume);
        await(() -> index.scanner.scanDone);
        // The file is written straight to the volume after the scan ended, so the index can learn
        // of it only through the listener.
        FileNode target = volume.getRoot().getChild("Songs").getChild("copy.jpg");
        FsFixture.write(target, new byte[0]);
        // The file job's listener, as ActionViewModel.runTransfer adds it.
        new FileChangeListener(index).onFinish(new CopyMoveOperation(volume.getRoot().getChild("a.jpg"), target,
                JobType.COPY, null));
        // The image count rises from 1 to 2 as copy.jpg is added, and Songs, which held only
        // music, now also yields a photo.
        assertEquals(2, index.imageCount);
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "copy.jpg")), photos());
    }
}
