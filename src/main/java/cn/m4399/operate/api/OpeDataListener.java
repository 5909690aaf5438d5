package cn.m4399.operate.api;

/**
 * Answer of a data request: the server's code and message, and the data when there is any.
 */
public interface OpeDataListener<T> {
    /**
     * data is only there when the answer carries some.
     */
    void onResult(int code, String message, T data);
}
