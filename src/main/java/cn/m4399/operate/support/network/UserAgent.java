package cn.m4399.operate.support.network;

/**
 * A part appended to the user agent of the SDK's HTTP requests and web views.
 */
public class UserAgent {
    private final String tag;

    public UserAgent(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // A null tag adds nothing rather than "null".
        return tag == null ? "" : tag;
    }
}
