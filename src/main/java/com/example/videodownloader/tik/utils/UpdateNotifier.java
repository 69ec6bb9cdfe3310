package com.example.videodownloader.tik.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.prisha.pintrestdownloader.R;

public class UpdateNotifier {
    private Context context;

    public UpdateNotifier(Context context) {
        this.context = context;
    }

    public void showUpdateNotification(String body) {
        String channel_id = context.getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id);
        builder.setSmallIcon(R.drawable.ic_stat_ic_notification);

        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // With request code 0 and no flags, a later call with an equal intent gets the existing
        // PendingIntent back.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, goToMarket, 0);
        builder.setContentIntent(pendingIntent);

        Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(picture);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(body);
        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Its own id, apart from the download notifications (100 and 101), so neither replaces
        // the other.
        notificationManager.notify(102, builder.build());
    }
}
