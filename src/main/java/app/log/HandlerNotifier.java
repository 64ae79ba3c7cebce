/*
 * Holds two objects. As a Filter it accepts a candidate only when both objects, used as Filters,
 * accept it; the second is not asked if the first rejects. The byte-array constructor instead
 * stores a search pattern in handler and its prefix table in secondary.
 */
package app.log;

public final class HandlerNotifier implements Filter{

    public final Object handler;
    public final Object secondary;

    public HandlerNotifier(Object h, Object sec){
        handler = h;
        secondary = sec;
    }

    public HandlerNotifier(byte[] searchPattern){
        this.handler = searchPattern;
        // Prefix table: length of the longest proper prefix that is also a suffix.
        int[]           overlaps = new
                int[searchPattern.length];
        int        pos = 0;
        // Example: for the pattern "abab" the table is 0, 0, 1, 2.
        for(var i = 1; i<searchPattern.length; i++){
            // On a mismatch, pos falls back to the next shorter border, overlaps[pos-1], until the
            // bytes match or pos reaches 0.
            for(;
                pos > 0 &&
                searchPattern[pos]!=
                searchPattern[i]; pos = overlaps[pos-
                                                 1]){}
            if(searchPattern[pos]==searchPattern[i]){
                pos++;
            }
            overlaps[i] = pos;
        }
        this.secondary = overlaps;
    }

    @Override
    public boolean accept(Object candidate){
        return ((Filter)handler).accept(candidate)&&
               ((Filter)secondary).accept(candidate);
    }
}
