/*
 * Builds an ffmpeg command that seeks to startMs in the input, keeps endMs - startMs of it and
 * copies both streams into out without re-encoding. It runs the command on a new worker thread.
 * Engine progress and the final outcome are posted through a main-looper Handler, so those
 * listener calls run on the main thread. onStart runs synchronously on the caller's thread before
 * the worker starts.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.video.edit.FfmpegEngine;

/**
 * Cuts the part between two times out of a video, off the UI thread. The listener is called on
 * the main thread.
 */
public class VideoEditTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread worker;

    public void process(String in, long startMs, long endMs, final String out, final VideoEditListener listener) {
        // Example: startMs 2000 and endMs 5000 give a duration of 3000; out is the last argument,
        // after the overwrite flag.
        final String[] command = new FfmpegCommand().seek(startMs).input(in).duration(endMs - startMs)
                .videoCodec("copy").audioCodec("copy").overwrite().addArg(out).toArray();
        listener.onStart();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // execute blocks this worker until the engine returns its exit code, and 0 counts
                // as success.
                final int ret = FfmpegEngine.execute(command, new FfmpegEngine.Progress() {
                    @Override
                    public void onProgress(final float progress) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(progress);
                            }
                        });
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the message is the output path; otherwise it carries the
                        // code, e.g. "ffmpeg exit 1".
                        listener.onFinished(ret == 0, ret == 0 ? out : "ffmpeg exit " + ret);
                    }
                });
            }
        });
        worker.start();
    }

    /**
     * Stops a trim still running; its listener then reports a failure.
     */
    public void release() {
        // Only the most recent worker is interrupted, and a second release finds the field null
        // and does nothing.
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }
}
