package cn.m4399.operate;

/** The title bar of the carrier's protocol page: mode 0 light, else dark. */
public class NavStyle {
    public int textSize;
    public int textColor;

    public void setMode(int mode) {
        // Size is 17 in both modes; only the colour follows mode.
        textSize = 17;
        textColor = mode == 0 ? 0xff333333 : 0xffffffff;
    }
}
