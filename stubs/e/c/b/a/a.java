/* Small working replacement for the update-check library, under the names its caller uses (no registry serves it): called members only. */
package e.c.b.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads the installed versionName, asks the store for the latest version, and tells the listener
 * the update and whether it is newer, comparing the versions by their numeric parts; the error
 * callback gets whatever stops the check. Like a request to the store, the check runs after the
 * caller's turn on the main thread.
 */
public class a {

    public interface c {
        void b(e.c.b.a.j.b update, Boolean isUpdateAvailable);

        void a(e.c.b.a.h.a error);
    }

    private final Context context;
    private c listener;

    public a(Context context) {
        this.context = context;
    }

    public a e(c listener) {
        this.listener = listener;
        return this;
    }

    public void d() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String latest;
            boolean newer;
            try {
                String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                latest = StoreStandIn.latestVersion(installed);
                newer = compareVersions(latest, installed) > 0;
            } catch (Exception error) {
                listener.a(new e.c.b.a.h.a(error.toString()));
                return;
            }
            listener.b(new e.c.b.a.j.b(latest), newer);
        });
    }

    private static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\D+");
        String[] rightParts = right.split("\\D+");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            long difference = part(leftParts, i) - part(rightParts, i);
            if (difference != 0) {
                return difference > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int index) {
        return index < parts.length && !parts[index].isEmpty() ? Long.parseLong(parts[index]) : 0;
    }
}
