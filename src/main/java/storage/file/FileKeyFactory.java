/*
 * Computes a file identity key from the inode number and the modification time in milliseconds,
 * read through Os.stat on the file's absolute path. On API 27 and later the nanosecond st_mtim is
 * used when present, otherwise File.lastModified. A failed stat falls back to the superclass key.
 */
package storage.file;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;
import android.system.StructTimespec;

import androidx.emoji2.text.x_2;

import support.ErrorReporter;

public final class FileKeyFactory extends ErrorReporter {
	public FileKeyFactory() {
		super(8);
	}

	@Override
	public final x_2 computeKey(FileHolder fileStandard) {
		try {
			StructStat st = Os.stat(fileStandard.getFile().getAbsolutePath());

			long mtimeMillis;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				StructTimespec mtim = st.st_mtim;
				if (mtim != null) {
					// Example: tv_sec 1000 and tv_nsec 500,000,000 give 1,000,500 ms.
					mtimeMillis = mtim.tv_sec * 1000L + mtim.tv_nsec / 1_000_000L;
				} else {
					mtimeMillis = fileStandard.getFile().lastModified();
				}
			} else {
				mtimeMillis = fileStandard.getFile().lastModified();
			}

			return new x_2(st.st_ino, mtimeMillis);
		} catch (ErrnoException e) {
			return super.computeKey(fileStandard);
		}
	}
}
