/*
 * Supplies a raw collection of items and an IFileSystem.
 */
package app.batch;

import com.lorsalor.fs.IFileSystem;

import java.util.Collection;

public interface MediaSource {

    Collection getItems();

    IFileSystem getFileSystem2();

}
