package main;

/** equals() always throws an ArithmeticException from the division by zero. */
public final class EqualsTrap {
    public final boolean equals(Object obj) {
        new StringBuffer().append(1 / 0).toString();
        // This is never reached, because the division above always throws.
        return false;
    }
}
