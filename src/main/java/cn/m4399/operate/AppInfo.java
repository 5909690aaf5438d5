package cn.m4399.operate;

/**
 * A server application's identity and signing secret.
 */
public class AppInfo {
    public int platform;
    public String group;
    public String appId;
    /**
     * The signing secret that goes with appId. The other three fields are the identity.
     */
    public String secret;
}
