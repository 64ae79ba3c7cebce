/*
 * Walks directory trees from a set of roots and reports matching files to a listener, one batch
 * per directory. run walks each root in turn. walk lists one directory, keeps the non-hidden files
 * whose name matches the optional pattern and whose detected type shares a bit with the mask,
 * reports them in one call, and then descends depth-first into the subdirectories it collected. A
 * listing failure is reported with a null list. Once every root is done, a call with a null
 * directory follows, but only while running is still set. Clearing running from another thread
 * stops any further walk calls.
 */
package app.log;

import com.google.android.gms.internal.measurement.u_2;

import storage.file.FileNode;

import app.media.metadata.MetaFileTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

public final class FileWalkTask
        implements Runnable{

    public final Pattern pattern;

    public final boolean recursive;

    /**
     * This is the OR of all the wanted type bytes, or -1 when none are given so that every
     * detected type passes.
     */
    public final int mask;

    public final FileNode[] roots;

    public final WalkListener listener;

    /**
     * This holds the ids of directories already queued for descent. It is created only when
     * recursive is set, and it is read only behind that flag.
     */
    public HashSet<Object> visited;

    /**
     * Set only when every root was walked without running being cleared.
     */
    public boolean done;

    /**
     * Volatile, so a clear made on another thread is seen; it is checked on entry to each walk
     * call and after the last root.
     */
    public volatile boolean running = true;

    public FileWalkTask(FileNode[] rootSet, String patText, ArrayList wantedTypes,
            boolean recursive, u_2 scanner){
        this.roots = rootSet;
        this.pattern = patText ==
                null?null:
                Pattern.compile(patText);
        this.recursive = recursive;
        if(wantedTypes.isEmpty()){
            this.mask = -1;
        }else{
            int mask = 0;
            var iterator = wantedTypes.iterator();
            while(iterator.hasNext()){
                Byte t = (Byte)iterator.next();
                // Each Byte is sign-extended to int; for example, types 1 and 4 give mask 5.
                mask |= t;
            }
            this.mask = mask;
        }
        this.listener = scanner;
        if(recursive){
            this.visited = new HashSet<>();
        }
    }

    public void walk(FileNode dir){
        if(!running){
            return;
        }
        // Stays null when the directory has no subdirectory to descend into, so no list is made.
        ArrayList<FileNode> subdirs = null;
        FileNode[] files;
        try{
            files = dir.getChildren();
        }catch(Exception e){
            // The listing's IOException is not declared by FileNode.
            ((u_2)this.listener).s(this, dir, null);
            return;
        }

        var accepted = new ArrayList<FileNode>(files
                .length);
        for(FileNode each : files){
            // Hidden entries are skipped entirely.
            if(!each.isHidden()){
                if(each.isDirectory()){
                    Long id = each.getId();
                    // Descends only into directories that listings show, not yet visited, and
                    // whose name is non-empty and does not start with '.'.
                    if(recursive&&
                       !each.isSkippedInListings()&&
                       !this.visited.contains(id)){
                        String name = each.getName();
                        if(!name.isEmpty()&&name
                                .charAt(0)!='.'){
                            // A directory is marked when it is queued, so reaching it again by
                            // another path, such as a second root, does not walk it twice.
                            this.visited.add(id);
                            if(subdirs==null){
                                subdirs = new ArrayList<>(4);
                            }
                            subdirs.add(each);
                        }
                    }
                }else{
                    Byte type =
                            MetaFileTypes
                                    .detectType(each);
                    // matches tests the whole name, not a substring.
                    if(this.pattern==null||pattern
                            .matcher(each.getName())
                            .matches()){
                        // A type passes when it shares a bit with the mask: with mask 5, type 4
                        // passes and type 2 does not.
                        if((mask&type)!=
                           0){
                            accepted.add(each);
                        }
                    }
                }
            }
        }
        if(!accepted.isEmpty()){
            ((u_2)this.listener).s(this, dir,
                    accepted);
            // The list is cleared after the call, so a listener that keeps the reference later
            // sees it empty.
            accepted.clear();
        }

        // Descent happens only after this directory's files are reported, so a parent is always
        // reported before its children.
        if(subdirs!=null){for(FileNode sub : subdirs)
            walk(sub);}
    }

    @Override
    public void run(){
        FileNode[]
                rootSet = this.roots;
        for(FileNode r : rootSet){
            walk(r);
        }
        // The completion call carries a null directory and a null list, and it is skipped if the
        // walk was stopped.
        if(this.running){
            this.done = true;
            ((u_2)this.listener)
                    .s(this, null, null);
        }
    }
}
