/*
 * AsyncTask that deletes one or more files on a worker thread. Back on the main thread, it updates
 * the service for the single URI in its DeleteRequest.
 */
package com.li.rai2017;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background. Once the requested file is gone, its item is marked not
 * downloaded and READY, and the service tells subscribers that it was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteRequest request;

    FileDeleteTask(DeleteRequest request) {
        this.request = request;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean gone = true;
        for (String path : paths) {
            File file = new File(path);
            // A file counts as gone if delete succeeds or the file doesn't exist. One failure
            // among the paths makes the result false, and then nothing is updated.
            gone &= file.delete() || !file.exists();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        if (gone) {
            request.service.setDownloaded(request.audioUri, false);
            request.service.setStatus(request.audioUri, DownloadStatus.READY);
            request.service.broadcastDeleted(request.audioUri, request.audioPath);
        }
    }
}
