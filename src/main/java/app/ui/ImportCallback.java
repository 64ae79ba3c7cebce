package app.ui;

import com.lanmebex.nexususb.importer.FailableRunnable;
import com.lanmebex.nexususb.importer.FileIndexSink;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;

import java.util.ArrayList;

/**
 * Hands the controller's file list to the server and starts the current item once the server is
 * ready. If starting fails, playback is stopped instead.
 */
public final class ImportCallback implements FailableRunnable {
    public final PlaybackController player;

    public ImportCallback(PlaybackController fragment) {
        player = fragment;
    }

    @Override
    public void onStartFailed() {
        player.stopPlayback(true);
    }

    @Override
    public void run() {
        NexusUsbImporterApplication application = player.application;
        ArrayList files = player.items;
        FileIndexSink musicState = application.ready;
        // With no ready sink, the files are not passed on, but the playlist is still updated.
        if (musicState != null) {
            musicState.setFiles(files);
        }
        player.startPlayback();
    }
}
