/*
 * Expands a job on a source tree into per-entry jobs on a FileOperationBatch, and counts that work
 * into TransferStats. Both execute2 and collect list the tree lazily into entries and seed destMap
 * with the source mapped to a same-named child of target. mapDestination then fills destMap for
 * deeper directories on demand. execute2 runs under the batch lock and queues mkdirs, child jobs
 * from childFactory and DeleteOperation jobs, then clears entries so a later call lists the tree
 * afresh.
 */
package filecopy;

import storage.file.FileLookup;
import storage.file.FileNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public final class CopyMoveOperation extends PathOperation {
    public final JobFactory childFactory;
    /**
     * Cached listing from FileLookup.listTree; null means the next execute2 or collect must list
     * the tree again.
     */
    public ArrayList entries;
    /**
     * Maps a source node to its destination node. execute2, collect and mapDestination share it,
     * so each directory is resolved once and later found by a plain lookup.
     */
    public final HashMap destMap = new HashMap();

    public CopyMoveOperation(FileNode source, FileNode target, JobType jobType, JobFactory jobFactory) {
        super(source, target, jobType);
        this.childFactory = jobFactory;
    }

    @Override
    public final void execute2(FileOperationBatch batch) throws IOException {
        if (this.entries == null) {
            this.entries = FileLookup.listTree(this.file);
        }
        ArrayList tree = this.entries;
        HashMap map = this.destMap;
        if (map.isEmpty()) {
            map.put(this.file, this.target.getChild(this.file.getName()));
        }
        synchronized (batch) {
            int ordinal = this.type.ordinal();
            ArrayList toDelete = null;
            // Ordinals 0 and 1 take the walk below; any ordinal above 2 leaves toDelete null and
            // queues nothing.
            if (ordinal != 0 && ordinal != 1) {
                // Ordinal 2 only queues a deletion for every entry.
                if (ordinal == 2) {
                    toDelete = new ArrayList(tree);
                }
            } else {
                Iterator it = tree.iterator();
                ArrayList movedDirs = null;
                while (it.hasNext()) {
                    FileNode entry = (FileNode) it.next();
                    // mapDestination both returns and caches a directory's destination, so files
                    // inside it resolve by a single map lookup.
                    if (entry.isDirectory()) {
                        FileNode destDir = mapDestination(entry);
                        // Only a MOVE keeps its source directories, so they can be deleted after
                        // their files have been queued.
                        if (this.type == JobType.MOVE) {
                            if (movedDirs == null) {
                                movedDirs = new ArrayList();
                            }
                            movedDirs.add(entry);
                        }
                        if (!destDir.exists()) {
                            batch.addMkdir(destDir);
                        }
                    } else {
                        if (!entry.exists()) {
                            throw new FileNotFoundException("FileNotFound: " + entry.getPath());
                        }
                        // A file's destination is its parent's mapped directory plus its own name,
                        // e.g. /src/a/f.txt with /src/a mapped to /t/src/a gives /t/src/a/f.txt.
                        FileNode destFile = mapDestination(entry.getParent()).getChild(entry.getName());
                        // An existing destination file is skipped unless the batch lists it in
                        // overwrites.
                        if (!destFile.exists() || batch.overwrites.contains(destFile)) {
                            PathOperation childJob = this.childFactory.createJob(entry, destFile, this.type);
                            batch.jobs.add(childJob);
                        }
                    }
                }
                toDelete = movedDirs;
            }
            if (toDelete != null) {
                // Deepest entries first so directories are empty when removed.
                Collections.reverse(toDelete);
                Iterator deleteIt = toDelete.iterator();
                while (deleteIt.hasNext()) {
                    DeleteOperation deleteOperation = new DeleteOperation((FileNode) deleteIt.next());
                    batch.jobs.add(deleteOperation);
                }
            }
            // Dropping the listing makes the next execute2 or collect read the tree again instead
            // of reusing this one.
            this.entries = null;
        }
    }

    @Override
    public final void collect(TransferStats stats) throws IOException {
        // destDir follows the most recent directory in the listing, starting at target, and each
        // file is looked up under it.
        FileNode destDir = this.target;
        HashMap map = this.destMap;
        if (map.isEmpty()) {
            map.put(this.file, this.target.getChild(this.file.getName()));
        }
        if (this.entries == null) {
            this.entries = FileLookup.listTree(this.file);
        }
        Iterator it = this.entries.iterator();
        FileNode existing = null;
        while (it.hasNext()) {
            FileNode entry = (FileNode) it.next();
            if (destDir != null) {
                if (entry.isDirectory()) {
                    existing = mapDestination(entry);
                    destDir = existing;
                } else {
                    JobType jobType = this.type;
                    // Only COPY and MOVE report an existing destination file to countFile; every
                    // other type passes null.
                    if (jobType == JobType.COPY || jobType == JobType.MOVE) {
                        existing = destDir.getChild(entry.getName());
                        if (!existing.exists()) {
                            existing = null;
                        }
                    } else {
                        existing = null;
                    }
                }
            }
            countFile(stats, entry, existing);
        }
    }

    // Walks up to the nearest mapped ancestor, then maps each level back down.
    public final FileNode mapDestination(FileNode node) throws IOException {
        HashMap map = this.destMap;
        FileNode mapped = (FileNode) map.get(node);
        if (mapped != null) {
            return mapped;
        }
        // Example: with /s mapped to /t/s, asking for /s/a/b pushes b, then a, and stops at /s. It
        // then pops a and b and stores /s/a -> /t/s/a and /s/a/b -> /t/s/a/b.
        ArrayDeque names = new ArrayDeque();
        while (true) {
            mapped = (FileNode) map.get(node);
            if (mapped != null) {
                break;
            }
            FileNode parent = node.getParent();
            // Reaching a root with no mapped ancestor maps that root to target itself; the root is
            // not stored in the map.
            if (parent == null) {
                mapped = this.target;
                break;
            }
            names.push(node.getName());
            node = parent;
        }
        while (!names.isEmpty()) {
            String name = (String) names.pop();
            node = node.getChild(name);
            mapped = mapped.getChild(name);
            map.put(node, mapped);
        }
        return mapped;
    }
}
