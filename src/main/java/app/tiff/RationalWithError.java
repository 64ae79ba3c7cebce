/*
 * Pairs a Rational with its absolute distance from a target value, so candidate fractions can be
 * compared; it prints as its rational.
 */
package app.tiff;

public final class RationalWithError {
    public final Rational rational;
    public final double error;

    public RationalWithError(Rational rational, double error) {
        this.rational = rational;
        this.error = error;
    }

    @Override
    public final String toString() {
        return this.rational.toString();
    }
}
