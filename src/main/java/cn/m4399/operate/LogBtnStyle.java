package cn.m4399.operate;

/** The login button of the carrier page (background drawable name, dp). */
public class LogBtnStyle {
    /**
     * A drawable name, not a resource id; the sizes below are dp.
     */
    public String imgPath = "m4399_ope_onekey_login_btn";
    public int offsetY = 200;
    public int height = 44;
    public int marginLeft = 32;
    public int marginRight = 32;
}
