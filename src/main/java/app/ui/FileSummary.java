/*
 * Parcelable summary of a file: an id, a trimmed title and a byte size. Instances travel through a
 * Parcel in a fixed field order. They compare and hash by id alone, so two summaries of the same
 * file are equal even if title or size differ. toString joins the parts that are present into one
 * display string.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import app.util2.AppUtils;

public final class FileSummary implements Parcelable {
	public static final Parcelable.Creator<FileSummary> CREATOR = new Parcelable.Creator<FileSummary>() {
		@Override
		public FileSummary createFromParcel(Parcel p) {
			return new FileSummary(p);
		}

		@Override
		public FileSummary[] newArray(int size) {
			return new FileSummary[size];
		}
	};
	public final long fileId;
	public final String title;
	public final long size;

	public FileSummary(long id, long size, String title) {
		this.fileId = id;
		// A null title becomes the empty string, so toString can call title.length() without a
		// null check.
		this.title = title != null ? title.trim() : "";
		this.size = size;
	}

	/**
	 * Reads id, then title, then size, which is the order writeToParcel writes them; both must
	 * change together or fields are read into the wrong slots.
	 */
	public FileSummary(Parcel p) {
		fileId = p.readLong();
		title = p.readString();
		size = p.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FileSummary)) {
			return false;
		}
		FileSummary other = (FileSummary) o;
		// Only fileId takes part in equality; title and size are ignored.
		return fileId == other.fileId;
	}

	@Override
	public int hashCode() {
		// Keeps the low 32 bits of the id; equal ids give equal hashes, which is what equals
		// requires.
		return (int) fileId;
	}

	@Override
	public String toString() {
		// An empty title or a size of 0 or less leaves that part out, and the space goes in only
		// when both parts are present.
		StringBuilder sb = new StringBuilder();
		if (title.length() > 0) {
			sb.append(title);
		}
		if (size > 0) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(AppUtils.formatFileSize(size));
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(fileId);
		dest.writeString(title);
		dest.writeLong(size);
	}
}
