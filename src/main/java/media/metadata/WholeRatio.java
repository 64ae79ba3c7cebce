/*
 * Ratio whose parts are read as signed ints, so -1/2 gives -0.5 as a double and 0 as a long.
 */
package media.metadata;

public final class WholeRatio extends UnsignedRatio {
    @Override
    public final long getDenominator() {
        return (long) this.denominator;
    }

    @Override
    public final long getNumerator() {
        return (long) this.numerator;
    }

    protected WholeRatio() {
        super(0, 0);
    }

    public WholeRatio(int numerator, int denominator) {
        super(numerator, denominator);
    }
}
