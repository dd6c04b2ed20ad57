// Stand-in for the Play services precondition helper com.google.android.gms.common.internal.o
// (no registry serves it): the null check the analytics connector calls.
package com.google.android.gms.common.internal;

public final class o {
    private o() {
    }

    /** Throws NullPointerException when the reference is null, else returns it. */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
