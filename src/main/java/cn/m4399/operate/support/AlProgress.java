/*
 * Listener that also hears when a job starts and how it advances.
 */
package cn.m4399.operate.support;

public interface AlProgress<T> extends AlListener<T> {
    void onStart();

    void onProgress(long... values);
}
