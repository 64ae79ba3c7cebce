/*
 * Receives StatusEvent notifications one at a time through visit.
 */
package fat;

import events.StatusEvent;

public interface Visitor {


    void visit(StatusEvent event);
}
