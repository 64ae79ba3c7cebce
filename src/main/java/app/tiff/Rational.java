/*
 * Immutable fraction of two ints that extends Number and converts to double, float, int and long
 * by division. Nothing reduces it or normalizes its sign. A zero denominator is accepted, and only
 * toString checks for it.
 */
package app.tiff;

import java.text.NumberFormat;

public final class Rational extends Number {
    public static final NumberFormat FORMAT = NumberFormat.getInstance();
    public final int denominator;
    public final int numerator;

    public Rational(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /**
     * Recursive Euclid: gcd(12, 18) runs through gcd(18, 12), gcd(12, 6) and gcd(6, 0), giving 6;
     * negative inputs can give a negative result.
     */
    public static long gcd(long x, long y) {
        return y == 0 ? x : gcd(y, x % y);
    }

    @Override // java.lang.Number
    public final double doubleValue() {
        return ((double) this.numerator) / ((double) this.denominator);
    }

    @Override // java.lang.Number
    public final float floatValue() {
        return ((float) this.numerator) / ((float) this.denominator);
    }

    @Override // java.lang.Number
    public final int intValue() {
        return this.numerator / this.denominator;
    }

    @Override // java.lang.Number
    public final long longValue() {
        // Widening both parts to long before dividing keeps the quotient of MIN_VALUE and -1 from
        // wrapping.
        return ((long) this.numerator) / ((long) this.denominator);
    }

    @Override // java.lang.Object
    public final String toString() {
        int num = this.numerator;
        int den = this.denominator;
        if (den == 0) {
            return "Invalid rational (" + num + "/" + den + ")";
        }
        // Whole values print through the shared NumberFormat, so 6/3 prints as 2; other values
        // print as num/den followed by the formatted decimal in parentheses.
        if (num % den == 0) {
            return FORMAT.format((long) (num / den));
        } else {
            return this.numerator + "/" + this.denominator + " (" + FORMAT.format(((double) this.numerator) / ((double) this.denominator)) + ")";
        }
    }
}
