/*
 * Static helpers: null-or-empty checks for byte arrays and collections, a plain holder for
 * acknowledgement timing figures, and a reflective routine that clears InputMethodManager's
 * references to views of a given context.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.util.Collection;

public class CommonUtils {
    public static boolean isNullOrEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static class CollectionUtils {
        /**
         * Unlike isEmpty, this does not accept null: a null collection throws
         * NullPointerException. Valid indexes run from 0 to size - 1.
         */
        public static <T> boolean isValidIndex(Collection<T> collection, int index) {
            return 0 <= index && index < collection.size();
        }

        public static <T> boolean isEmpty(Collection<T> collection) {
            return collection == null || collection.isEmpty();
        }
    }

    public static class AckMetrics {
        /**
         * Mutable counters with no logic of their own, which callers update. windowSize is static,
         * so every instance shares it.
         */
        public static class AckStatistics {
            public static int windowSize = 100;
            public long lastAverageTime = 0;
            public long totalAckTime = 0;
            public long lastAckTime = 0;
            public int count = 0;

            @Override
            public String toString() {
                // Leaves out lastAckTime and windowSize.
                return "Last average time = " + lastAverageTime + " ms" + ", Total ack time = " + totalAckTime + " ms, Count = " + count;
            }
        }
    }

    public static void fixInputMethodManagerLeak(Context destContext) {
        if (destContext == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        // Each name is looked up on the manager's runtime class. A field that class lacks throws
        // NoSuchFieldException, which is logged, and the loop moves on to the next name.
        String[] leakViewNames = {"mCurRootView", "mServedView", "mNextServedView"};
        for (String leakViewName : leakViewNames) {
            try {
                Field field = imm.getClass().getDeclaredField(leakViewName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                Object viewObj = field.get(imm);
                // A field holding a view of another context ends the loop, so names after it are
                // not checked.
                if (viewObj != null && viewObj instanceof View) {
                    View view = (View) viewObj;
                    if (view.getContext() == destContext) { // 被InputMethodManager持有引用的context是想要目标销毁的
                        field.set(imm, null); // 置空
                    } else {  // 不是想要目标销毁的，不用继续for循环了
                        break;
                    }
                }
            } catch (Throwable t) {
                Log.e("Utils", "fixInputMethodManagerLeak(): Throwable caught: " + t.toString());
            }
        }
    }
}
