/*
 * Immutable pair whose equality and hash use both members. Both members must be non-null, or
 * equals and hashCode throw NullPointerException.
 */
package app.visitor;

public abstract class Pair2{

    public final Object first;
    public final Object second;

    public Pair2(Object first, Object second){
        this.first   = first;
        this.second  = second;
    }

    @Override
    public final boolean equals(Object obj){
        if (!(obj instanceof Pair2 other)) return false;
        return
          this.first.equals(other.first)
       && this.second.equals(other.second);
    }

    @Override
    public final int hashCode(){

        // The hash is a sum, so (a, b) and (b, a) hash alike.
        return first.hashCode()+second.hashCode();
    }
}
