/*
 * One-argument function whose behavior is chosen by the mode c fixed at construction. Mode 0
 * checks its initializer receiver and returns a new n0_2. Modes 1 and 2 narrow a context element
 * to KeyedElement or MarkedElement, returning null when the element is not that type. Any other
 * mode returns null.
 */
package androidx.lifecycle;

import coroutines.ContextElement;
import elements.KeyedElement;
import elements.MarkedElement;
import extras.InitializerBuilder;
import functions.UnaryFunction;
import lambdas.BaseLambda;
import app.util2.AppUtils;

public final class l0_2 extends BaseLambda implements UnaryFunction {
    /**
     * Shared instance for mode 0.
     */
    public static final l0_2 X = new l0_2(0);
    public final int c;

    public l0_2(int i) {
        super(1);
        this.c = i;
    }

    @Override
    public final Object b(Object obj) {
        int i = this.c;
        // Never assigned, so it only serves as the null result of modes 1 and 2.
        KeyedElement keyedElement = null;
        if (i == 0) {
            AppUtils.checkParameterNotNull((InitializerBuilder) obj, "$this$initializer");
            return new n0_2();
        } else if (i == 1) {
            ContextElement element = (ContextElement) obj;
            return element instanceof KeyedElement ? (KeyedElement) element : keyedElement;
        } else if (i != 2) {
            return null;
        } else {
            ContextElement element2 = (ContextElement) obj;
            return element2 instanceof MarkedElement ? (MarkedElement) element2 : keyedElement;
        }
    }
}
