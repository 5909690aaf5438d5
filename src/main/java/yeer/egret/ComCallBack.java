/*
 * One-method callback; ConfigHelper.start passes itself to it.
 */
package yeer.egret;

public interface ComCallBack<T> {
    void CallBack(T result);
}
