package cn.m4399.operate;

/** The privacy check box of the carrier page (drawable names). */
public class CheckBoxStyle {
    /**
     * These defaults stay when the style config gives no checkBox values.
     */
    public String checkedImg = "m4399_ope_onekey_checked";
    public String uncheckedImg = "m4399_ope_onekey_unchecked";
}
