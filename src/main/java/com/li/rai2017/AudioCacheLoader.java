/*
 * Background worker that reads an AudioCacheMap from a private file and broadcasts the outcome.
 * The reply carries the requested file name, so AudioCacheLoaderReceiver can drop results for
 * files it is no longer waiting for.
 */
package com.li.rai2017;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the audio cache from the named file in the app's private storage, and reports LOADED with
 * the cache, or ERROR when the file can't be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fname = intent.getStringExtra("com.li.rai2017.extra.FILENAME");
        Intent broadcast = new Intent("com.li.rai2017.AudioCacheLoader.broadcast.LOADED");
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(openFileInput(fname)))) {
            broadcast.putExtra("com.li.rai2017.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
        } catch (IOException | RuntimeException e) {
            // Only the action changes on failure, so an ERROR broadcast still carries the file
            // name. A file that makes readFrom throw, such as one with an unknown status name,
            // ends up here too.
            broadcast.setAction("com.li.rai2017.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.li.rai2017.extra.FILENAME", fname);
        sendBroadcast(broadcast);
    }
}
