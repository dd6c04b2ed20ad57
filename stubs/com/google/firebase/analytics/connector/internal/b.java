// Stand-in for the analytics connector's checks com.google.firebase.analytics.connector.internal.b (no
// registry serves it): a(origin) admits the SDK origins the connector serves; a(name, bundle) wants an event
// name and parameter names of letters, digits and '_', starting with a letter, at most 40 long, without a
// reserved prefix; a(origin, name, bundle) keeps an origin from logging events named with another origin's
// prefix.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class b {
    private static final List<String> ORIGINS = Arrays.asList("fcm", "fdl", "fiam", "crash");
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};

    private b() {
    }

    public static boolean a(String origin) {
        return ORIGINS.contains(origin);
    }

    public static boolean a(String eventName, Bundle bundle) {
        if (!isValidName(eventName)) {
            return false;
        }
        for (String key : bundle.keySet()) {
            if (!isValidName(key)) {
                return false;
            }
        }
        return true;
    }

    public static boolean a(String origin, String eventName, Bundle bundle) {
        for (String other : ORIGINS) {
            if (!other.equals(origin) && eventName.startsWith(other + "_")) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidName(String name) {
        if (name == null || name.isEmpty() || name.length() > 40 || !Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (!(Character.isLetterOrDigit(ch) || ch == '_')) {
                return false;
            }
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}
