package cn.m4399.operate;

/**
 * Progress of a video edit: onStart, onProgress from 0 to 1, then onFinished once.
 */
public interface VideoEditListener {
    void onStart();

    void onFinished(boolean result, String msg);

    /**
     * Runs from 0 to 1, on the main thread when driven by VideoEditTask.
     */
    void onProgress(float progress);
}
