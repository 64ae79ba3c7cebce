package fat;

import status.StatusEvent;

public interface Visitor {


    /**
     * Called with each status event to handle.
     */
    void visit(StatusEvent event);
}
