/*
 * Wraps a navigation bar found in a view tree and configures it through chained calls. The bar is
 * looked up once, in the constructor. If the tree has no bar, every setter does nothing and still
 * returns this, so callers can chain without checking.
 */
package cn.m4399.operate.support.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * The navigation bar (layout m4399_ope_support_navigation, id m4399_navigation_bar) found in a
 * view tree: title, back action and a tools area on the right.
 */
public class Navigation {
    private final View bar;

    public Navigation(View root) {
        bar = root.findViewById(Res.id("m4399_navigation_bar"));
    }

    public Navigation title(int titleRes) {
        return title(Res.getString(titleRes));
    }

    public Navigation title(String title) {
        if (bar != null) {
            ((TextView) bar.findViewById(Res.id("m4399_navigation_title"))).setText(title);
        }
        return this;
    }

    public Navigation backAction(View.OnClickListener listener) {
        if (bar != null) {
            bar.findViewById(Res.id("m4399_navigation_back")).setOnClickListener(listener);
        }
        return this;
    }

    /**
     * The tool is inflated against the tools container to get its layout params but is not
     * attached; it then replaces whatever the container held, so repeated calls leave exactly one
     * tool.
     */
    public Navigation toolsLayout(int layoutRes, View.OnClickListener listener) {
        if (bar != null) {
            ViewGroup tools = bar.findViewById(Res.id("m4399_navigation_tools"));
            View tool = LayoutInflater.from(bar.getContext()).inflate(layoutRes, tools, false);
            tool.setOnClickListener(listener);
            tools.removeAllViews();
            tools.addView(tool);
        }
        return this;
    }
}
