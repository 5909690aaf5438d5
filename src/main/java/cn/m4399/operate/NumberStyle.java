package cn.m4399.operate;

/** The phone number on the carrier page (sp, colour, dp from the top). */
public class NumberStyle {
    /**
     * size in sp, offsetY in dp; colour is opaque ARGB.
     */
    public int size = 20;
    public int color = 0xff333333;
    public int offsetY = 140;
}
