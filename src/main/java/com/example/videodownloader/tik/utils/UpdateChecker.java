/*
 * Creates an e.c.b.a.a for the context, registers a callback and then calls d(). When b() gets a
 * true flag, it posts a notification naming update.a(). Errors passed to a() are ignored.
 */
package com.example.videodownloader.tik.utils;

import android.content.Context;

public class UpdateChecker {

    public static void checkForUpdate(Context context) {
        e.c.b.a.a updater = new e.c.b.a.a(context);
        updater.e(new e.c.b.a.a.c() {
            @Override
            public void b(e.c.b.a.j.b update, Boolean isUpdateAvailable) {
                if (isUpdateAvailable) {
                    UpdateNotifier notifier = new UpdateNotifier(context);
                    notifier.showUpdateNotification("Update " + update.a() + " is Available.");
                }
            }

            @Override
            public void a(e.c.b.a.h.a error) {
            }
        });
        updater.d();
    }

}
