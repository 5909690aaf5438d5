package cn.m4399.operate;

/** Room for the styles of the page's own extra views; the SDK sets none. */
public class ExtraStyle {
}
