/*
 * Stand-in for VideoCompressor (com.vincent.videocompressor): not served by any registry
 * reachable here; only the members this app calls.
 * It does not transcode: the "compressed" output is a byte copy of the source, written on a
 * background thread, with progress and result reported on the main thread.
 */
package com.vincent.videocompressor;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the video at srcPath to destPath. The listener hears onStart, then onProgress with
 * percentages from 0 to 100, then onSuccess, or onFail when reading or writing fails.
 */
public class VideoCompress {

    /**
     * Receives the progress of one compression; every call arrives on the main thread.
     */
    public interface CompressListener {
        void onStart();
        void onSuccess();
        void onFail();
        void onProgress(float percent);
    }

    public static void compressVideoLow(final String srcPath, final String destPath, final CompressListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                File source = new File(srcPath);
                long total = source.length();
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destPath)) {
                    byte[] buffer = new byte[64 * 1024];
                    long copied = 0;
                    int lastPercent = -1;
                    reportProgress(mainHandler, listener, 0f);
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        copied += read;
                        int percent = (int) (copied * 100 / Math.max(total, 1));
                        // One report per whole percent is enough for a progress dialog.
                        if(percent != lastPercent && percent > 0){
                            lastPercent = percent;
                            reportProgress(mainHandler, listener, Math.min(percent, 100));
                        }
                    }
                    if(lastPercent < 100){
                        reportProgress(mainHandler, listener, 100f);
                    }
                } catch (IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail();
                        }
                    });
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            }
        }, "VideoCompress").start();
    }

    private static void reportProgress(Handler mainHandler, final CompressListener listener, final float percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(percent);
            }
        });
    }
}
