/*
 * A Pair2 made of a lookup key (first) and an owning object (second), plus the reflected field or
 * method and a kind: 0 means a field and any other value means a method. toString prints
 * Owner.name for a field and Owner.name() for a method.
 */
package app.visitor;

import java.io.Serializable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class MemberBinding extends Pair2{

    public final int            kind;
    public final AccessibleObject member;

    public MemberBinding(Serializable key, Object bean,
            AccessibleObject reflect, int kind){
        // equals and hashCode come from Pair2 and use only the key and the owner, so two bindings
        // that differ only in their member compare equal.
        super(key, bean);
        this.kind   = kind;
        this.member = reflect;
    }

    @SuppressWarnings("SwitchIntDef")
    @Override
    public String toString(){
        int kind              = this.kind;
        AccessibleObject mem  = this.member;
        Object             bn = this.second;
        // Example: a field width on class Box gives "Box.width", and a method setWidth gives
        // "Box.setWidth()".
        return switch(kind){
            case 0 -> bn.getClass().getSimpleName()+"."+
                      ((Field)mem).getName();
            default -> bn.getClass().getSimpleName()+"."+
                       ((Method)mem).getName()+"()";
        };
    }
}
