package cn.m4399.operate.fv;

/**
 * What a part of a face-verify popup does: value names the action, data is its argument,
 * configKey names the popup config it opens, text is what the part shows.
 */
public class FvAction {
    /**
     * A non-empty value is what shows the close icon.
     */
    public String value;
    public String data;
    public String configKey;
    public String text;
}
