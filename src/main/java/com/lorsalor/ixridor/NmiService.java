/*
 * Bound service that creates its binder from the application object on the first bind and hands it
 * to clients. When clients unbind, it drops that binder, closes every file channel the binder held
 * and clears its listener's target list, so the next bind creates a new binder.
 */
package com.lorsalor.ixridor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import app.ixridor.ListenerNotifier;
import app.ixridor.IxriDorBinder;

public class NmiService extends Service {

	public IxriDorBinder binder;

	@Override
	public final IBinder onBind(Intent intent) {
		if (binder == null) {
			binder = new IxriDorBinder((NexusUsbImporterApplication) getApplication());
		}
		return binder;
	}

	@Override
	public final boolean onUnbind(Intent intent) {
		final IxriDorBinder oldBinder = binder;
		binder = null;
		for (FileChannel channel : oldBinder.channels.values()) {
			try {
				channel.close();
			} catch (IOException e) {
				// A channel that fails to close is only logged, and the loop goes on to the rest.
				e.printStackTrace();
			}
		}

		final ListenerNotifier listener = oldBinder.listener;
		if (listener != null) {
			((ArrayList) listener.target).clear();
		}
		return super.onUnbind(intent);
	}
}
