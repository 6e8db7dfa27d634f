/*
 * Background worker that writes the AudioCacheMap carried in its intent to a private file. It
 * broadcasts SAVED or ERROR with the file name, which AudioCacheSaverReceiver matches against
 * savingFileName.
 */
package com.li.rai2017;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache that its intent carries to the named file in the app's private storage,
 * and reports SAVED, or ERROR when the file can't be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fname = intent.getStringExtra("com.li.rai2017.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.li.rai2017.extra.AUDIO_CACHE");
        String result = "SAVED";
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(fname, MODE_PRIVATE)))) {
            cache.writeTo(out);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.li.rai2017.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.li.rai2017.extra.FILENAME", fname);
        sendBroadcast(broadcast);
    }
}
