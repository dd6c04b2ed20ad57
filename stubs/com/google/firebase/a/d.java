// Stand-in for Firebase's event bus com.google.firebase.a.d (no registry serves it): a(Class, Executor,
// handler) subscribes a handler to one event type; a(event) publishes an event to the handlers of its
// type, each on the executor it subscribed with.
package com.google.firebase.a;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class d {
    private final Map<Class<?>, List<Subscription<?>>> subscriptions = new ConcurrentHashMap<>();

    private static final class Subscription<T> {
        final Executor executor;
        final b<? super T> handler;

        Subscription(Executor executor, b<? super T> handler) {
            this.executor = executor;
            this.handler = handler;
        }
    }

    public <T> void a(Class<T> type, Executor executor, b<? super T> handler) {
        subscriptions.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(new Subscription<>(executor, handler));
    }

    @SuppressWarnings("unchecked")
    public <T> void a(a<T> event) {
        List<Subscription<?>> list = subscriptions.get(event.type);
        if (list == null) {
            return;
        }
        for (Subscription<?> s : list) {
            Subscription<T> subscription = (Subscription<T>) s;
            subscription.executor.execute(() -> ((b<T>) subscription.handler).a(event));
        }
    }
}
