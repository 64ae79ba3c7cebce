/*
 * Finds a Rational close to a double. Values outside the int range are clamped and zero maps to
 * 0/1. For any other value, the magnitude is bracketed between two simple fractions, and mediants
 * of the bounds narrow that bracket while the nearest candidate is kept. The sign is stripped
 * first and put back on the numerator at the end.
 */
package app.tiff;

public abstract class DoubleToRational extends Number {
    public static final Rational toRational(double value) {
        // Values at or above Integer.MAX_VALUE give MAX_VALUE/1, and the negative clamp gives
        // -MAX_VALUE/1.
        if (value >= 2.147483647E9d) {
            return new Rational(Integer.MAX_VALUE, 1);
        }
        if (value <= -2.147483647E9d) {
            return new Rational(-2147483647, 1);
        }
        boolean sign = false;
        if (value < 0.0d) {
            value = Math.abs(value);
            sign = true;
        }
        if (value == 0.0d) {
            return new Rational(0, 1);
        }
        Rational left = null;
        Rational right = null;
        // For 2.5, whole is 2 and the bounds are 2/1 and 3/1; an exact 3.0 gives bounds 2/1 and
        // 3/1, with 3/1 at error 0.
        if (value >= 1.0d) {
            int whole = (int) value;
            if (((double) whole) < value) {
                left = new Rational(whole, 1);
                right = new Rational(whole + 1, 1);
            } else {
                left = new Rational(whole - 1, 1);
                right = new Rational(whole, 1);
            }
        } else {
            // Below 1 the bounds are unit fractions: for 0.3, 1/0.3 truncates to 3 and 1/3 is not
            // below 0.3, so the bounds are 1/4 and 1/3.
            int inverse = (int) (1.0d / value);
            if (1.0d / ((double) inverse) < value) {
                left = new Rational(1, inverse);
                right = new Rational(1, inverse - 1);
            } else {
                left = new Rational(1, inverse + 1);
                right = new Rational(1, inverse);
            }
        }
        RationalWithError lower = new RationalWithError(left, Math.abs(left.doubleValue() - value));
        RationalWithError upper = new RationalWithError(right, Math.abs(right.doubleValue() - value));
        // When both errors tie, the upper bound is chosen.
        RationalWithError best = lower.error < upper.error ? lower : upper;
        int count = 0;
        // Narrow the bounds with mediants until the closest fraction is precise enough.
        while (best.error > 1.0E-8d && count < 100) {
            // The mediant of a/b and c/d is (a+c)/(b+d) and lies between them; the sums are taken
            // in long so overflow past int can be detected.
            long n = ((long) lower.rational.numerator) + ((long) upper.rational.numerator);
            long d = ((long) lower.rational.denominator) + ((long) upper.rational.denominator);
            if (n > 2147483647L || n < -2147483648L || d > 2147483647L || d < -2147483648L) {
                // Both parts are halved together, which roughly keeps the ratio, until they fit in
                // an int or either reaches magnitude 1.
                while ((n > 2147483647L || n < -2147483648L || d > 2147483647L || d < -2147483648L) && Math.abs(n) > 1 && Math.abs(d) > 1) {
                    n >>= 1;
                    d >>= 1;
                }
                if (d == 0) {
                    throw new NumberFormatException("Invalid value, numerator: " + n + ", divisor: " + d);
                }
            }
            long gcd = Rational.gcd(n, d);
            Rational next = new Rational((int) (n / gcd), (int) (d / gcd));
            RationalWithError candidate = new RationalWithError(next, Math.abs(next.doubleValue() - value));
            // A closer mediant replaces the bound on its side and may become best; otherwise the
            // search stops. For 2.5, the mediant 5/2 has error 0 and ends the loop.
            if (value < next.doubleValue()) {
                if (upper.error > candidate.error) {
                    upper = candidate;
                } else {
                    break;
                }
            } else if (lower.error > candidate.error) {
                lower = candidate;
            } else {
                break;
            }
            if (candidate.error < best.error) {
                best = candidate;
            }
            count++;
        }
        Rational result = best.rational;
        if (sign) {
            return new Rational(-result.numerator, result.denominator);
        }
        return result;
    }
}
