/*
 * Callback that receives an AlResult once a job finishes.
 */
package cn.m4399.operate.support;

public interface AlListener<T> {
    void onFinished(AlResult<T> result);
}
