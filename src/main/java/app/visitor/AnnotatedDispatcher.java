/*
 * Routes values from the box stream into annotated fields and one-argument methods of the objects
 * passed to the constructor. For each object the constructor scans the public one-parameter
 * methods and the declared fields. A BoxType annotation binds a member to an integer id. A
 * ValueTypes annotation binds it to the member's own type and to each listed value, and each key
 * is filed by id or by class. onValue looks a binding up by id first and then by the value's exact
 * class, and it sets the field or invokes the method on the owning object. onExit sets the
 * cancelled flag when the box with cancelId closes.
 */
package app.visitor;

import com.lorsalor.iso.BoxListener;
import com.lorsalor.iso.BoxType;
import com.lorsalor.iso.ValueTypes;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AnnotatedDispatcher implements BoxListener{

    /**
     * Maps Integer ids to MemberBinding.
     */
    public final HashMap handlersById = new HashMap();

    /**
     * Maps Class keys to MemberBinding.
     */
    public final HashMap handlersByType = new HashMap();

    /**
     * Defaults to 0, so exiting a box reported with id 0 sets cancelled.
     */
    public int cancelId = 0;

    /**
     * Set by onExit and never cleared here.
     */
    public boolean cancelled;

    public AnnotatedDispatcher(Object... items){
        for(var item : items){
            var res = new ArrayList();
            // getMethods returns only public methods, inherited ones included.
            for(var r : item.getClass().
                    getMethods()){
                if(r.getParameterTypes()
                        .length==1){
                    BoxType item1 =
                            r.getAnnotation(BoxType.
                                    class);
                    if(item1!=null){
                        res.add(new MemberBinding(
                                ((Integer)item1.value()),
                                item, r, 1));
                    }else{
                        ValueTypes types = r.
                                getAnnotation(
                                        ValueTypes
                                                .class);
                        if(types!=null){
                            res.add(new MemberBinding(
                                    r.getParameterTypes()[0],
                                    item, r, 1));
                            for(var tag : types.value()){
                                res.add(new MemberBinding(
                                        tag,
                                        item, r, 1
                                ));
                            }
                        }
                    }
                }
            }
            // getDeclaredFields covers fields of any visibility but only those declared by the
            // object's own class; onValue makes private ones accessible.
            for(Field f : item.getClass().
                    getDeclaredFields()){
                BoxType item1 =
                        f.getAnnotation(BoxType.
                                class);
                if(item1!=null){
                    res.add(new MemberBinding(
                            ((Integer)item1.value()),
                            item, f, 0));
                }else{
                    ValueTypes types = f.
                            getAnnotation(
                                    ValueTypes
                                            .class);
                    if(types!=null){
                        res.add(new MemberBinding(
                                f.getType(),
                                item, f, 0));
                        for(var tag : types.value()){
                            res.add(new MemberBinding(
                                    tag,
                                    item, f, 0));
                        }
                    }
                }
            }
            // put replaces an earlier binding with the same key, so the last object scanned wins,
            // and within one object a field beats a method.
            if(!res.isEmpty()){
                Iterator
                        iterator = res.iterator();
                while(iterator.hasNext()){
                    var item1 = (MemberBinding)iterator.
                            next();

                    // Keys that are neither Integer nor Class are dropped.
                    if(item1.first
                            instanceof Integer){
                        handlersById.put((
                                (Integer)item1.first),
                                item1);
                    }else if(item1.first
                            instanceof Class){
                        handlersByType.put(((Class)item1.first),
                                item1);
                    }
                }
            }
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "CaughtExceptionImmediatelyRethrown"})
    public void onValue(int propertiesByIndex, Object jsonSymbolName){
        MemberBinding
                m = (MemberBinding)handlersById.get(propertiesByIndex);
        // The by-type lookup uses the exact runtime class, so a subclass value does not match a
        // binding for its superclass, and a null value can match only by id.
        if(m==null&&jsonSymbolName!=null){
            m = (MemberBinding)handlersByType.get(jsonSymbolName.
                    getClass());
        }
        if(m!=null){
            Object         b = m.second;
            AccessibleObject o = m.member;

            // Kind 0 means a field; the constructor uses 1 for methods, and every other kind is
            // invoked as a method.
            switch(m.kind){
            case 0:
                try{
                    // A value whose type does not fit the field makes set throw
                    // IllegalArgumentException, which is not caught here.
                    if(!((Field)o).isAccessible())
                        ((Field)o).setAccessible(true);
                    ((Field)o).set(b,
                            jsonSymbolName);
                }catch(IllegalAccessException e){
                    // Failures are logged at SEVERE under the class's simple name, and dispatch
                    // goes on.
                    Logger.getLogger(
                            AnnotatedDispatcher.class.
                                    getSimpleName())
                            .log(Level.SEVERE,
                                    "set()",
                                    e);
                }
                break;
            default:
                // An exception thrown by the handler method arrives wrapped in
                // InvocationTargetException and is only logged.
                try{
                    ((Method)o).invoke(b,
                            jsonSymbolName);
                }catch(InvocationTargetException |
                       IllegalAccessException e){
                    Logger.getLogger(
                            AnnotatedDispatcher.class.
                                    getSimpleName())
                            .log(Level.SEVERE,
                                    "set()",
                                    e);
                }
                break;
            }
        }
    }

    @Override
    public void onEnter(int propertiesByIndex){}

    @Override
    public boolean isCancelled(){ return cancelled; }

    @Override
    public void onExit(int propertiesByIndex){
        if(propertiesByIndex==cancelId){
            cancelled = true;
        }
    }
}
