// Stand-in for Firebase's event handler com.google.firebase.a.b (no registry serves it): told of each
// event of the type it subscribed to.
package com.google.firebase.a;

public interface b<T> {
    void a(a<T> event);
}
