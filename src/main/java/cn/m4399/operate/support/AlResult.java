/*
 * Immutable result of an SDK job. The copy constructors keep the code, flag and message of another
 * result while swapping its data, and message() resolves a resource id only when it is read.
 */
package cn.m4399.operate.support;

/**
 * Outcome of an SDK job: a code, a success flag, a message (text or string resource) and data.
 */
public class AlResult<T> {
    /**
     * OK carries code 0 and success, BAD carries code 1 and failure, both with empty text and no
     * data.
     */
    public static final AlResult<Void> OK = new AlResult<>(0, true, "");
    public static final AlResult<Void> BAD = new AlResult<>(1, false, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final int msgResId;
    private final T data;

    private AlResult(int code, boolean success, String message, int msgResId, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.msgResId = msgResId;
        this.data = data;
    }

    public AlResult(AlResult<?> src) {
        this(src, null);
    }

    public AlResult(AlResult<?> src, T data) {
        // Copies everything from src except data, so an AlResult<Void> can be retyped to carry a
        // payload.
        this(src.code, src.success, src.message, src.msgResId, data);
    }

    public AlResult(int code, boolean success, int msgResId) {
        this(code, success, null, msgResId, null);
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, 0, null);
    }

    public AlResult(int code, boolean success, String message, T data) {
        this(code, success, message, 0, data);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        // Text wins over the resource id, and with neither the result is an empty string. The
        // resource constructor stores a null message, so the string is read through Res on each
        // call.
        return message != null ? message : msgResId != 0 ? Res.getString(msgResId) : "";
    }

    public T data() {
        return data;
    }

    /**
     * True for the transport failures of the network layer (codes 181 to 188).
     */
    public boolean isNetworkError() {
        return code >= 181 && code <= 188;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message=" + message() + ", data=" + data + '}';
    }
}
