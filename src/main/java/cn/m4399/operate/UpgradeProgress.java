package cn.m4399.operate;

/**
 * Progress of an upgrade step: onStart, any number of onProgress, then one onFinished.
 */
public abstract class UpgradeProgress<T> {
    /**
     * The defaults do nothing, so a subclass overrides only the steps it shows; onFinished must be
     * implemented.
     */
    public void onStart() {
    }

    /**
     * A download reports [done bytes, total bytes]; applying an upgrade reports [state], where 4 is
     * merging and 5 is ready to install.
     */
    public void onProgress(long... values) {
    }

    public abstract void onFinished(int code, String message, T data);
}
