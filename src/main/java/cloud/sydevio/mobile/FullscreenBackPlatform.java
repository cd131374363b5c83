/*
 * Builds the back-press registration used by FullscreenBackGuard. On API 33 and later it wraps the
 * activity's OnBackInvokedDispatcher; on older versions it returns an object whose register and
 * unregister do nothing. Callers register an action, then unregister to drop it.
 */
package cloud.sydevio.mobile;

import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class FullscreenBackPlatform {
    private FullscreenBackPlatform() {
    }

    static FullscreenBackGuard.Registration create(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new Api33(activity);
        }
        return new FullscreenBackGuard.Registration() {
            @Override
            public void register(Runnable action) {
            }

            @Override
            public void unregister() {
            }
        };
    }

    private static final class Api33 implements FullscreenBackGuard.Registration {
        private final OnBackInvokedDispatcher dispatcher;
        private OnBackInvokedCallback callback;

        Api33(Activity activity) {
            dispatcher = activity.getOnBackInvokedDispatcher();
        }

        @Override
        public void register(Runnable action) {
            callback = action::run;
            // PRIORITY_OVERLAY lets this callback receive back events ahead of callbacks
            // registered at default priority.
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
        }

        @Override
        public void unregister() {
            // Nulling the field after removal makes a repeated unregister a no-op.
            if (callback != null) dispatcher.unregisterOnBackInvokedCallback(callback);
            callback = null;
        }
    }
}
