/*
 * Switches the listener that receives events while a routed box is open. routes maps a box id to a
 * listener. When such a box is entered, that listener becomes the delegate and receives every
 * event until the same id exits. After that, events go back to next.
 */
package app.visitor;

import com.lorsalor.iso.BoxListener;

import app.tiff2.IsoTableScanner;

import java.util.HashMap;
import java.util.Iterator;

public final class RoutingVisitor extends DelegatingVisitor{

    public final HashMap routes = new HashMap();

    /**
     * 0 means no route is active. A routed id entered inside another routed box replaces both this
     * and the delegate, so after the inner box exits, events return to next, not to the outer
     * route.
     */
    public int currentId = 0;

    public BoxListener delegate;

    public RoutingVisitor(BoxListener dispatcher){
        super(dispatcher);
    }

    @Override
    public void onValue(int propertiesByIndex, Object jsonSymbolName){
        (delegate==null?super.next:
                delegate)
                .onValue(propertiesByIndex,
                        jsonSymbolName);
    }

    @Override
    public void onExit(int propertiesByIndex){
        (delegate==null?super.next:
                delegate).onExit(propertiesByIndex);
        // Checked after forwarding, so the routed listener still receives the exit of its own box.
        if(currentId==propertiesByIndex){
            currentId = 0;
            delegate = null;
        }
    }

    @Override
    public void onEnter(int propertiesByIndex){
        BoxListener delegatingVisitor =
                (BoxListener)routes.get(
                        propertiesByIndex);
        if(delegatingVisitor==null){
            delegatingVisitor = (delegate==null?super.next:
                    delegate);
        }else{
            // The routed listener also receives this enter event.
            delegate = delegatingVisitor;
            currentId = propertiesByIndex;
        }
        delegatingVisitor.onEnter(propertiesByIndex);
    }

    @Override
    public boolean isCancelled(){
        // Cancellation follows whichever listener is active.
        return (delegate==null?super.next:
                delegate).isCancelled();
    }

    @Override
    public void setTarget(IsoTableScanner dispatcher){
        // Every route value must be a DelegatingVisitor, or the cast below fails.
        super.setTarget(dispatcher);
        Iterator
                iterator = routes.values().iterator();
        while(iterator.hasNext()){
            ((DelegatingVisitor)iterator.next()).setTarget(dispatcher);
        }
    }
}
