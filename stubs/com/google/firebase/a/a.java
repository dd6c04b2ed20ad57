// Stand-in for Firebase's event envelope com.google.firebase.a.a (no registry serves it): the type an
// event is published under and its payload, which b() returns.
package com.google.firebase.a;

public class a<T> {
    final Class<T> type;
    private final T payload;

    public a(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public T b() {
        return payload;
    }
}
