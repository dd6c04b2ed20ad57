// Stand-in for Firebase's data-collection-default-changed event (no registry serves it): field a holds
// the new setting.
package com.google.firebase;

public class a_2 {
    public final boolean a;

    public a_2(boolean enabled) {
        this.a = enabled;
    }
}
