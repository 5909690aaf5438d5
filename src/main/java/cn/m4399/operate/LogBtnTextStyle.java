package cn.m4399.operate;

import cn.m4399.operate.support.Res;

/** The text of the carrier page's login button. */
public class LogBtnTextStyle {
    public int color = 0xffffffff;
    /**
     * Read from resources once, when the style object is created.
     */
    public String text = Res.getString(Res.string("m4399_ope_onekey_login"));
    public int size = 16;
    public int marginLeft;
    public int marginRight;
}
