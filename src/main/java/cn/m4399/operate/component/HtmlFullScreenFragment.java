package cn.m4399.operate.component;

import cn.m4399.operate.support.app.HtmlFragment;

/**
 * A web page filling its host activity.
 */
public class HtmlFullScreenFragment extends HtmlFragment {
}
