/*
 * Collects the values delivered directly inside a box with id startId. When that box closes, the
 * whole list goes to the next listener as one value under resultId. Other enter, exit and value
 * events are not forwarded.
 */
package app.visitor;

import java.util.ArrayList;

public final class CollectingVisitor extends DelegatingVisitor{

    public final int startId;

    public final int resultId;

    public final ArrayList collected = new ArrayList();

    /**
     * -1 outside the start box, 0 directly inside it, and higher inside nested boxes; for example,
     * enter start (0), enter child (1), exit child (0), exit start (-1).
     */
    public int depth = -1;

    public CollectingVisitor(AnnotatedDispatcher inner,
            int startId, int resultId){
        super(inner);
        this.startId = startId;
        this.resultId = resultId;
    }

    @Override
    public void onEnter(int propertiesByIndex){
        // A nested box with the same startId resets depth to 0.
        if(propertiesByIndex==this.startId)
            this.depth = 0;
        else{
            if(this.depth>=0){
                ++this.depth;
            }
        }
    }

    @Override
    public void onValue(int propertiesByIndex, Object jsonSymbolName){
        if(this.depth==0)
            this.collected.add(jsonSymbolName);
    }

    @Override
    public void onExit(int propertiesByIndex){
        if(this.depth==0){
            // A copy of the list is sent and the list is then cleared, so each occurrence starts
            // empty.
            super.next.onValue(this.resultId,
                    new ArrayList(this.collected));
            this.collected.clear();
        }
        // Exits outside the start box push depth below -1, which is harmless because entering
        // startId resets it to 0.
        --this.depth;
    }
}
