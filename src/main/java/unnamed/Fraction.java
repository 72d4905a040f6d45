/*
 * Holds a fraction as numerator and denominator passed through Geometry.absLong plus a separate
 * sign, the product of Geometry.signOf for both parts. Comparisons scale both numerators to the
 * product of the two denominators and compare the signed results. The no-argument form leaves 0/0,
 * and comparing it divides by zero.
 */
package unnamed;

public final class Fraction {
  public long numerator;
  public long denominator;
  private long sign;

  public Fraction(long numerator, long denominator) {
    set(numerator, denominator);
  }

  public Fraction(long whole) {
    set(whole, 1);
  }

  public Fraction() {
    numerator = 0;
    denominator = 0;
    sign = 1;
  }

  public final void set(long num, long den) {
    this.sign = Geometry.signOf(num) * Geometry.signOf(den);
    this.numerator = Geometry.absLong(num);
    this.denominator = Geometry.absLong(den);
  }

  public final boolean isGreater(final Fraction other) {
    // For 1/2 against 2/3 the common denominator is 6, giving 3 and 4, so isLess is true. The
    // product of denominators must fit in a long.
    long comparisonDenominator = denominator * other.denominator;
    long n1 = scaledNumerator(this, comparisonDenominator);
    long n2 = scaledNumerator(other, comparisonDenominator);
    if (sign * n1 > other.sign * n2) {
      return true;
    }
    return false;
  }

  public final boolean isLess(final Fraction other) {
    long comparisonDenominator = denominator * other.denominator;
    long n1 = scaledNumerator(this, comparisonDenominator);
    long n2 = scaledNumerator(other, comparisonDenominator);
    if (sign * n1 < other.sign * n2) {
      return true;
    }
    return false;
  }

  public final boolean isEqual(final Fraction other) {
    long comparisonDenominator = denominator * other.denominator;
    long n1 = scaledNumerator(this, comparisonDenominator);
    long n2 = scaledNumerator(other, comparisonDenominator);
    if (sign * n1 == other.sign * n2) {
      return true;
    }
    return false;
  }

  /**
   * Looks at the stored parts only, so 3/3 counts and the sign plays no part.
   */
  public final boolean isProper() {
    if (numerator <= denominator && numerator >= 0 && denominator >= 0) {
      return true;
    }
    return false;
  }

  public final boolean isZero() {
    if (numerator == 0) {
      return true;
    }
    return false;
  }

  private static long scaledNumerator(Fraction r, long targetDenominator) {
    long scale = targetDenominator / r.denominator;
    return scale * r.numerator;
  }

  public final String toString() {
    StringBuffer result = new StringBuffer();
    // A zero numerator prints without a minus whatever the sign.
    if (sign < 0 && numerator != 0) {
      result.append('-');
    }
    result.append(numerator).append("/").append(denominator);
    return result.toString();
  }
}
