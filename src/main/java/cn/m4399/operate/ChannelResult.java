package cn.m4399.operate;

/**
 * How a payment ended: code 0 paid, any other code not (yet) paid.
 */
public class ChannelResult {
    /**
     * Card payments report 2 here: accepted, but still processing.
     */
    public final int code;
    public final String subject;
    public final String details;

    ChannelResult(int code, String subject, String details) {
        this.code = code;
        this.subject = subject;
        this.details = details;
    }

    @Override
    public String toString() {
        return "ChannelResult{code=" + code + ", subject=" + subject + ", details=" + details + '}';
    }
}
