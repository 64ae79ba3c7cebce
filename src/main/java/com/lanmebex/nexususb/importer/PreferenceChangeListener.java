package com.lanmebex.nexususb.importer;

import android.content.SharedPreferences;
import app.ixridor.ListenerNotifier;

/**
 * Implements {@link android.content.SharedPreferences.OnSharedPreferenceChangeListener}.
 */
public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	public final NexusUsbImporterApplication application;

	public PreferenceChangeListener(NexusUsbImporterApplication application) {
		super();
		this.application = application;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Either server setting stops the server and adds the file-system listener if absent. It
		// restarts the server only when real file systems are present. Another setting drops the
		// listener only while WebDAV is off.
		if ("enableWebdav".equals(key) || "exposeServer".equals(key)) {
			application.stopServer();
			if (application.webdavListener == null) {
				application.webdavListener = new ListenerNotifier(application);
				application.getFileSystemManager().addListener(application.webdavListener);
			}
			if (application.hasRealFileSystems())
				application.runWhenReady(null);
		} else if (application.webdavListener != null && !preferences.getBoolean("enableWebdav", false)) {
			application.getFileSystemManager().removeListener(application.webdavListener);
			application.webdavListener = null;
		}
	}
}
