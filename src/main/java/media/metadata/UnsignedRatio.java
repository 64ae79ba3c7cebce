/*
 * Rational number whose two int fields are read as unsigned 32-bit values; a zero denominator
 * makes every numeric value zero.
 */
package media.metadata;

public class UnsignedRatio extends Number {
    public final int denominator;
    public final int numerator;

    public UnsignedRatio(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public long getDenominator() {
        // Masking turns a stored -1 into 4294967295.
        return ((long) this.denominator) & 4294967295L;
    }

    public long getNumerator() {
        return ((long) this.numerator) & 4294967295L;
    }

    @Override
    public final double doubleValue() {
        if (getDenominator() == 0) {
            return 0.0d;
        }
        return (double) getNumerator() / getDenominator();
    }

    @Override
    public final float floatValue() {
        if (getDenominator() == 0) {
            return 0.0f;
        }
        return (float) getNumerator() / getDenominator();
    }

    @Override
    public final int intValue() {
        // Truncates the long quotient to int.
        return (int) longValue();
    }

    @Override
    public final long longValue() {
        return getDenominator() == 0 ? 0L : getNumerator() / getDenominator();
    }

    @Override
    public final String toString() {
        long numerator = getNumerator();
        long denominator = getDenominator();
        // Picks the simplest text first: zero when either part is zero, the numerator when the
        // denominator is 1, and 1/d when the numerator is 1. So 10/1000 prints 1/100, 300/100
        // prints 3, and 3/4 prints 3/4.
        return (this.numerator == 0 || this.denominator == 0) ? "0" : denominator == 1 ? Long.toString(numerator) : numerator == 1 ? "1/" + denominator : denominator % numerator == 0 ? "1/" + (denominator / numerator) : numerator % denominator == 0 ? Long.toString(longValue()) : numerator + "/" + denominator;
    }
}
