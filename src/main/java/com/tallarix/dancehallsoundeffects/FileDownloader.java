/*
 * Downloads one URL per queued intent to a file, with the request's settings read from intent
 * extras, and reports start, progress, completion, cancellation and failure as local broadcasts.
 * Each broadcast carries the request's original extras. onHandleIntent runs on the service's
 * worker thread: it stores the URL and timestamp in shared volatile fields, then calls
 * downloadFile, which holds a Wi-Fi lock while DownloadHelper streams the data through a
 * ProgressReporter. Cancel intents are acted on in onStartCommand, on the main thread, by setting
 * flags that the reporter returns from onProgress. onCreate must run before anything broadcasts,
 * because it sets broadcaster.
 */
package com.tallarix.dancehallsoundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import unnamed.DownloadHelper;

public class FileDownloader extends IntentService {

    /**
     * currentUrl and timestamp are written by the worker at the start of each request and read on
     * the main thread to decide whether a cancel applies, hence volatile.
     */
    private volatile String currentUrl;
    private volatile boolean cancelled;
    private volatile long timestamp;

    LocalBroadcastManager broadcaster;
    /**
     * Replaced for every download; onStartCommand and onDestroy set its flag so a running download
     * sees the cancel at its next progress check.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target on success, or null when the URL or path is null or an IOException
     * occurs; an existing file with overwrite false is returned without downloading or
     * broadcasting, so the caller reports it as downloaded.
     */
    private File downloadFile(String urlSpec, String targetPathSpec, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        File target = null;

        if (urlSpec != null && targetPathSpec != null) {
            target = new File(targetPathSpec);

            // If targetPathSpec represents a directory, try to guess the filename from the URL
            if (target.isDirectory()) {
                // The IllegalArgumentException thrown below is not an IOException and is not
                // caught in this class, so it leaves onHandleIntent without any broadcast.
                String filename = URLUtil.guessFileName(urlSpec, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                target = new File(target, filename);
            }

            // Does the file already exist?
            if (overwrite || !target.exists()) {

                // The lock is set non-reference-counted, so one release frees it; if acquire
                // throws UnsupportedOperationException, the error is logged and the download
                // continues without the lock.
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    // Broadcast that we are starting the download
                    String targetPath = target.getAbsolutePath();
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        // The request's extras are copied first so that FROM_URI and TO_PATH put
                        // afterwards replace them; TO_PATH becomes the resolved absolute path,
                        // including a guessed file name when a directory was given.
                        broadcastIntent.putExtras(intent.getExtras());
                    }

                    broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", urlSpec);
                    broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH", targetPath);
                    broadcaster.sendBroadcast(broadcastIntent);

                    // Now perform the download
                    progressReporter = new ProgressReporter(urlSpec, new Intent(intent));
                    // The reporter is the only route by which a cancel reaches the running
                    // download: its onProgress returns the cancelled flag.
                    DownloadHelper.download(urlSpec, target, acceptHeader, unacceptableMimeTypes, progressReporter);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // After an ERROR broadcast the method returns null, so onHandleIntent sends
                    // nothing more unless the request was also cancelled.
                    broadcastError(urlSpec, ioe.getMessage(), intent);
                    target = null;
                } finally {
                    if (wifiLock != null) {
                        // isHeld is checked because acquire may have failed, leaving nothing to
                        // release.
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            }
        }

        return target;
    }

    private void broadcastCancelled(String urlSpec, Intent intent) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", urlSpec);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String urlSpec, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", urlSpec);
        broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.ERROR_MESSAGE", errorMessage);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a download still in progress stops at its next progress check.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand.
        if ("com.tallarix.dancehallsoundeffects.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Reset for each request so a cancel aimed at the previous request does not stop this one.
        cancelled = false;
        currentUrl = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI");
        // 0 means no timestamp and disables the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.tallarix.dancehallsoundeffects.extra.TIMESTAMP", 0);
        String targetPathSpec = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra("com.tallarix.dancehallsoundeffects.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing OVERWRITE defaults to true, so an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.tallarix.dancehallsoundeffects.extra.OVERWRITE", true);

        if (currentUrl != null && targetPathSpec != null) {
            File file = downloadFile(currentUrl, targetPathSpec, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation is checked before success, so a cancelled request never broadcasts
            // DOWNLOADED; a file that came back, too short to reach a progress check, is removed.
            if (cancelled) {
                if (file != null) {
                    file.delete();
                }
                broadcastCancelled(currentUrl, intent);
                return;
            }

            if (file != null) {
                broadcastDownloaded(currentUrl, file.getAbsolutePath(), intent);
            }
        } else {
            // currentUrl may be null here; the ERROR broadcast still carries the request's extras.
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.tallarix.dancehallsoundeffects.FileDownloader.action.CANCEL")) {
                    String requestedUrlSpec = intent.getStringExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI");
                    long requestedTimestamp = intent.getLongExtra("com.tallarix.dancehallsoundeffects.extra.TIMESTAMP", 0);
                    // Only false when both timestamps are nonzero and the cancel is older. For
                    // example, running 2000 with cancel 1500 gives false, so the cancel is
                    // ignored; a cancel with 0 gives true.
                    boolean timestampNotOlder = !(requestedTimestamp != 0 && timestamp != 0 && requestedTimestamp < timestamp);

                    // A null URL cancels whatever is running, while an empty string cancels
                    // nothing. currentUrl is not cleared when a download ends, so a late matching
                    // cancel only sets a flag that the next request resets.
                    if (requestedUrlSpec == null || (requestedUrlSpec.length() > 0 && requestedUrlSpec.equals(currentUrl) && timestampNotOlder)) {
                        // Only handle cancel when the download is current
                        cancelled = true;
                        if (progressReporter != null) {
                            progressReporter.cancelled = true;
                        }
                    }
                }
            }
        }

        // Cancel intents are queued too; onHandleIntent returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String urlSpec, String targetPathSpec, Intent intent) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the original parameters from the intent to this response
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", urlSpec);
        broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TO_PATH", targetPathSpec);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Passed to DownloadHelper, which sets the total, asks for the interval and calls onProgress;
     * a true return from onProgress requests a stop.
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener {

        private String url;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getProgressInterval() {
            // This is the larger of 5% of the total and 2 MiB. For example, 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 bytes or an unset total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel, no further progress is broadcast and true is returned.
            if (!cancelled) {
                broadcastProgress(url, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Progress and total are sent as longs; the total is 0 if setTotalBytes was never called.
     */
    private void broadcastProgress(String urlSpec, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.tallarix.dancehallsoundeffects.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the original parameters from the intent to this response
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.FROM_URI", urlSpec);
        broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.tallarix.dancehallsoundeffects.extra.TOTAL_BYTES", totalBytes);

        broadcaster.sendBroadcast(broadcastIntent);
    }

}
