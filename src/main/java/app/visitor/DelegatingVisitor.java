/*
 * Base for listeners that pass events on to a next listener. isCancelled reports the next
 * listener's state, and setTarget replaces that listener.
 */
package app.visitor;

import com.lorsalor.iso.BoxListener;

import app.tiff2.IsoTableScanner;

public abstract class DelegatingVisitor implements BoxListener{

    public BoxListener next;

    public DelegatingVisitor(BoxListener next){
        this.next = next;
    }

    public void setTarget(IsoTableScanner dispatcher){
        this.next = dispatcher;
    }

    @Override
    public boolean isCancelled(){ return this.next.isCancelled(); }
}
