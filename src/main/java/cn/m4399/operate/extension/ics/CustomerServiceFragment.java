package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.HtmlFullScreenFragment54;

/**
 * The customer-service desk page.
 */
public class CustomerServiceFragment extends HtmlFullScreenFragment54 {
}
