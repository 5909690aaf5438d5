package cn.m4399.operate.aga.anti;

import cn.m4399.operate.component.HtmlFullScreenFragment54;

/**
 * The forum page an anti-addiction popup's detail link opens when the game box cannot.
 */
public class BBSFragment extends HtmlFullScreenFragment54 {
}
