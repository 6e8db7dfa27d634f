/*
 * IntentService that runs download requests one at a time on its worker thread and reports each
 * one through broadcasts, which FileDownloaderReceiver turns into cache updates. onStartCommand
 * sees every intent on the main thread before it is queued, which lets a CANCEL reach the running
 * download. The volatile runningUri and cancelled fields carry that signal between the two
 * threads.
 */
package com.li.rai2017;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A response whose type is in UNACCEPTABLE_MIME_TYPES is refused.
 * A CANCEL for the running download's URI flags it as soon as it arrives, and the download stops
 * at its next read; a download that doesn't finish leaves no file.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.li.rai2017.FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = "com.li.rai2017.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.li.rai2017.extra.TO_PATH";

    /**
     * URI of the download in progress, or null between downloads; onStartCommand reads it on the
     * main thread.
     */
    private volatile String runningUri;
    /**
     * Set by a matching CANCEL, checked by download's read loop, and reset at the start of each
     * download.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread at once, not queued behind the running download.
        String running = runningUri;
        // A CANCEL for a URI that isn't running sets nothing, and once it is queued,
        // onHandleIntent drops it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && running != null
                && running.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // cancelled is reset before runningUri is set, so the reset can't wipe out a CANCEL that
        // has already matched the new URI.
        cancelled = false;
        runningUri = fromUri;
        sendBroadcast(broadcastIntent("DOWNLOADING", fromUri, toPath));
        String error = null;
        File file = new File(toPath);
        try {
            download(fromUri, file, intent.getStringExtra("com.li.rai2017.extra.ACCEPT_HEADER"),
                    intent.getStringArrayListExtra("com.li.rai2017.extra.UNACCEPTABLE_MIME_TYPES"));
        } catch (IOException e) {
            // valueOf turns a null message into "null", so error stays non-null and still marks
            // the failure.
            error = String.valueOf(e.getMessage());
        } finally {
            runningUri = null;
        }
        Intent result;
        // Cancellation takes priority, so a download stopped partway reports CANCELLED even if it
        // also failed.
        if (cancelled) {
            file.delete();
            result = broadcastIntent("CANCELLED", fromUri, toPath);
        } else if (error != null) {
            file.delete();
            result = broadcastIntent("ERROR", fromUri, toPath);
            result.putExtra("com.li.rai2017.extra.ERROR_MESSAGE", error);
        } else {
            result = broadcastIntent("DOWNLOADED", fromUri, toPath);
            result.putExtra("com.li.rai2017.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.li.rai2017.extra.AUTOPLAY", false));
        }
        sendBroadcast(result);
    }

    private void download(String fromUri, File file, String accept, List<String> unacceptable)
            throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            int code = http.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = http.getContentType();
            // Parameters are dropped and the type is lowercased, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg"; a missing type becomes empty.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            byte[] buffer = new byte[8192];
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // cancelled is checked before each read, so a cancel stops the loop at the next
                // iteration. The partial file stays until onHandleIntent deletes it.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            http.disconnect();
        }
    }

    private Intent broadcastIntent(String what, String fromUri, String toPath) {
        Intent intent = new Intent("com.li.rai2017.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        return intent;
    }
}
