/*
 * Downloads one image, or one video plus its thumbnail, into Downloads/<app_name>/ and reports the
 * work through notifications. The constructor posts progress notification 100 at once.
 * doInBackground picks downloadVideo or downloadImage by isVideo. Each method names the file,
 * starts the request, re-posts notification 100 from progress callbacks, and on completion has the
 * file media-scanned. It then swaps notification 100 for completion notification 101. fileName,
 * thumbName, filePath and thumbPath are written by the download method and read by its callbacks.
 * Since an AsyncTask executes only once, each instance serves one download.
 */
package com.example.videodownloader.tik.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.example.videodownloader.tik.activity.MyCreationActivity;
import com.prisha.pintrestdownloader.R;

import libs.downloader.DownloadError;
import libs.downloader.Downloader;
import libs.downloader.OnCancelListener;
import libs.downloader.OnDownloadListener;
import libs.downloader.OnPauseListener;
import libs.downloader.OnProgressListener;
import libs.downloader.OnStartListener;
import libs.downloader.Progress;
import libs.downloader.request.DownloadRequest;

import java.io.File;

public class VideoDownloadTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Set by the download method to the final name, such as VIDEO_12345.mp4, and read again in the
     * completion callback to rebuild the saved path.
     */
    private String fileName;
    /**
     * Filled in only inside the completion callback, just before it is handed to the media
     * scanner.
     */
    String filePath;
    private String url;
    private String thumbnailUrl;
    /**
     * Holds the same millis value as fileName, so the thumbnail and the media file can be matched
     * by name.
     */
    String thumbName;
    String thumbPath;
    private boolean isVideo;
    private NotificationManager notificationManager;
    /**
     * Kept as a field so every progress callback edits and re-posts the same notification under id
     * 100 instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private Notification notification = null;
Context context;
    /**
     * Reads the channel id from the same string resource BaseApp registers. Notification 100 is
     * posted already here, on construction, before execute() is called.
     */
    public VideoDownloadTask(Context context, String url, String thumbnailUrl, boolean isVideo) {
        this.context = context;
        this.url = url;
        this.isVideo = isVideo;
        this.thumbnailUrl = thumbnailUrl;
        String channel_id = context.getString(R.string.default_notification_channel_id);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.drawable.back_tool);

        notificationBuilder = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(picture)
                .setContentTitle("downloading....")
                .setContentText("")
                .setSound(null)
                .setAutoCancel(true);

        // LOLLIPOP is API 21, so the accent color is applied only on API 22 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(context.getResources()
                    .getColor(R.color.colorPrimaryDark));
        }

        notificationManager.notify(100, notificationBuilder.build());
    }


    /**
     * Builds a new notification under id 101, separate from progress id 100, which both completion
     * callbacks cancel just before calling this.
     */
    public void showCompletionNotification(String title, String body) {

        String channel_id = context.getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id);

        Intent resultIntent = new Intent(context, MyCreationActivity.class);
        // CLEAR_TOP brings an existing MyCreationActivity forward by clearing activities above it,
        // instead of stacking another copy.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        builder.setContentIntent(resultPendingIntent);
        builder.setSmallIcon(R.drawable.logo);
        Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(picture);
        // The same intent serves as the tap action and the full-screen intent; the true flag marks
        // the notification high priority.
        builder.setFullScreenIntent(resultPendingIntent, true);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(101, builder.build());
    }

    @Override
    public Void doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread and returns when the chosen method returns. The
        // result arrives only through the download listeners.
        if (isVideo) {
            downloadVideo(context,url,thumbnailUrl,isVideo);
        } else {
            downloadImage(context,url,thumbnailUrl,isVideo);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Shown on the main thread once doInBackground has returned, which is after the request
        // was started, not after it finished.
        Toast.makeText(context,"Downloading Start", Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves into Downloads/<app_name>/Images/. The completion callback rebuilds the same path from
     * fileName, so fileName must not change between start and completion.
     */
    public void downloadImage(final Context context,String url, String thumbnailUrl, final boolean isVideo) {
        fileName = "" + System.currentTimeMillis();
        thumbName = "" + System.currentTimeMillis();


        // mkdirs runs only when the path is not already a directory, and creates any missing
        // parents.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" +
                context.getResources().getString(R.string.app_name) + "/Images/");
        if (!storageDir.isDirectory()) {
            storageDir.mkdirs();
        }
        // The image name is built from the same millis value that both fields got.
        thumbName = fileName;
        // The extension is taken from the URL's file name. For example, millis 12345 and
        // ".../a.jpg?x=1" give "Img_12345.jpg".
        fileName = "Img_" + fileName + "." + MimeTypeMap.getFileExtensionFromUrl(url);

        DownloadRequest prDownloader = Downloader
                .download(url, storageDir.getAbsolutePath(), fileName)
                .build();
        prDownloader.setOnStartListener(new OnStartListener() {
            @Override
            public void onStart() {
            }
        });

        prDownloader.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {

                // Multiplying by 100L first keeps integer precision and uses long arithmetic, e.g.
                // 250 of 1000 bytes gives 25000 / 1000 = 25 percent.
                int progressPercentage = (int) ((progress.currentBytes * 100L) / progress.totalBytes);
                notificationBuilder.setProgress(100, progressPercentage, false);
                notificationBuilder.setContentTitle("Downloading...." + progressPercentage + " %");
                notification = notificationBuilder.build();
                notificationManager.notify(100, notification);
            }
        });
        prDownloader.setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
            }
        });
        // The cancel listener overrides nothing, so a cancelled request leaves the notification as
        // it is.
        prDownloader.setOnCancelListener(new OnCancelListener() {
        });
        prDownloader.start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                File destination;
                String folderCreated = Environment.DIRECTORY_DOWNLOADS + "/" + context.getResources().getString(R.string.app_name) + "/";
                // doInBackground calls this method only with isVideo false, so filePath is always
                // assigned here before it is read below.
                if (!isVideo) {
                    destination = new File(
                            String.valueOf(Environment.getExternalStoragePublicDirectory(folderCreated)
                                    + "/Images/" + fileName));
                    filePath = String.valueOf(destination);
                }

                File savedFile = new File(String.valueOf(filePath));
                // The file is indexed twice, through a scanner connection whose callback is empty
                // and through the scan-file broadcast.
                MediaScannerConnection
                        .scanFile(context, new String[]{savedFile.getPath()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(Uri.fromFile(savedFile));
                context.sendBroadcast(intent);

                Toast.makeText(context,"Download Completed", Toast.LENGTH_SHORT).show();

                // The progress notification is removed before the completion one is posted as id
                // 101.
                notificationManager.cancel(100);
                showCompletionNotification("Download Completed", "Click to open");

            }

            @Override
            public void onError(DownloadError error) {
                // On error the progress notification is removed and no completion notification
                // follows.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                notificationManager.cancel(100);
            }
        });

    }

    /**
     * Same flow as downloadImage, but for videos, with a hidden .thumb directory for the
     * thumbnail. Both names come from one millis value, e.g. 12345 gives VIDEO_12345.mp4 and
     * IMG_12345.jpg. storageDir and thumbDir are set only when isVideo is true, which is how
     * doInBackground calls it.
     */
    public void downloadVideo(final Context context,String url, String thumbnailUrl, final boolean isVideo) {
        fileName = "" + System.currentTimeMillis();
        thumbName = "" + System.currentTimeMillis();

        File storageDir = null;
        File thumbDir = null;
        if (isVideo) {
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" +
                    context.getResources().getString(R.string.app_name) + "/Videos/");
            if (!storageDir.isDirectory()) {
                storageDir.mkdirs();
            }
            thumbDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" +
                    context.getResources().getString(R.string.app_name) + "/Videos/.thumb");
            if (!thumbDir.isDirectory()) {
                thumbDir.mkdirs();
            }
            // The thumbnail name is built from fileName's value, so both share one timestamp even
            // if the clock moved between the two reads above.
            thumbName = fileName;
            fileName = "VIDEO_" + fileName + ".mp4";
            thumbName = "/IMG_" + thumbName + ".jpg";
        }
        if (isVideo) {
            // The thumbnail is fetched as a separate request with empty callbacks, so neither its
            // success nor its failure affects the video download or the notifications.
            DownloadRequest thumb = Downloader
                    .download(thumbnailUrl, thumbDir.getAbsolutePath(), thumbName)
                    .build();

            thumb.start(new OnDownloadListener() {
                @Override
                public void onDownloadComplete() {
                }

                @Override
                public void onError(DownloadError error) {

                }
            });
        }

        DownloadRequest prDownloader = Downloader
                .download(url, storageDir.getAbsolutePath(), fileName)
                .build();
        prDownloader.setOnStartListener(new OnStartListener() {
            @Override
            public void onStart() {
            }
        });

        prDownloader.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {

                // Same percentage formula as in downloadImage. Only the video request has a
                // progress listener, so the thumbnail never moves notification 100.
                int progressPercentage = (int) ((progress.currentBytes * 100L) / progress.totalBytes);
                notificationBuilder.setProgress(100, progressPercentage, false);
                notificationBuilder.setContentTitle("Downloading...." + progressPercentage + " %");
                notification = notificationBuilder.build();
                notificationManager.notify(100, notification);
            }
        });
        prDownloader.setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
            }
        });
        prDownloader.setOnCancelListener(new OnCancelListener() {
        });
        prDownloader.start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                File destination;
                File destinationThumb = null;
                String folderCreated = Environment.DIRECTORY_DOWNLOADS + "/" + context.getResources().getString(R.string.app_name) + "/";
                // Both paths are rebuilt from the same folder parts used when the request was
                // created.
                if (isVideo) {
                    destination = new File(
                            String.valueOf(Environment.getExternalStoragePublicDirectory(folderCreated)
                                    + "/Videos/" + fileName));
                    filePath = String.valueOf(destination);
                    destinationThumb = new File(
                            String.valueOf(Environment.getExternalStoragePublicDirectory(folderCreated)
                                    + "/Videos/.thumb/" + thumbName));
                    thumbPath = String.valueOf(destinationThumb);

                }

                // Only the video file is media-scanned; the thumbnail in the hidden .thumb
                // directory is not.
                File savedFile = new File(String.valueOf(filePath));
                MediaScannerConnection
                        .scanFile(context, new String[]{savedFile.getPath()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(Uri.fromFile(savedFile));
                context.sendBroadcast(intent);

                Toast.makeText(context,"Download Completed", Toast.LENGTH_SHORT).show();
                notificationManager.cancel(100);
                showCompletionNotification("Download Completed", "Click to open");
                }

                @Override
                public void onError(DownloadError error) {
                    // Only the video request reports errors here; thumbnail errors end in its
                    // empty listener.
                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                    notificationManager.cancel(100);
                }
            });

        }
    }
