/*
 * Shows one or more notices in a dialog, with tabs above a title, an optional banner and HTML
 * content. initView themes the views and builds the tabs as either a vertical ListView or a row of
 * inflated tab views, depending on which of the two the layout contains. It then wires the close,
 * "don't remind", banner and link handlers and calls showNotice(0). showNotice is the only method
 * that changes selectedIndex. Each tab click calls it first and then reports event 251, and the
 * list rows and tab views re-derive their selected look from that field, so they must be refreshed
 * after it changes.
 */
package cn.m4399.operate.account.notice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.m4399.operate.ActionDispatcher;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Dialog listing one or more notices, shown as tabs (a horizontal strip or a vertical list) above
 * a title, an optional banner and HTML content. selectedIndex is the currently shown item. Every
 * handler and both adapters read it, so it must always be a valid index into data.notices.
 */
public class NoticeDialog extends AbsDialog implements AlListener<String> {
    /**
     * Supplies notices and config (darkMode, frequency). initView ends with showNotice(0), which
     * reads data.notices.get(0), so the list must hold at least one item.
     */
    NoticeApi.NoticeList data;

    /**
     * Copied from data.config.darkMode in initView before any view or adapter is styled. The
     * adapters read it later, each time they inflate a new row.
     */
    boolean darkTheme;
    /**
     * Starts at 0. The tab views are built before showNotice(0) runs, so they mark tab 0 as
     * selected only because of this default.
     */
    int selectedIndex;
    TextView titleView;
    AlWebView messageView;
    WebView webView;
    NoticeListAdapter listAdapter;
    NetworkImageView bannerView;
    ScrollView scrollView;
    /**
     * Positions already reported with event 252 by this dialog instance. A new dialog starts empty
     * and reports again.
     */
    List<Integer> viewedIndexes = new ArrayList<>();

    /**
     * Only stores data; all view work happens in initView. The host activity, width, layout and
     * theme come from SdkProvider and resources.
     */
    public NoticeDialog(NoticeApi.NoticeList data) {
        super(SdkProvider.getInstance().getActivity(), new Builder().width(Res.dimen("m4399_notice_dialog_width"))
                .layout(Res.layout("m4399_ope_notice_main_dialog"))
                .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.data = data;
    }

    @Override
    protected void bindEvents() {
        // Dismisses first and then reports. The report still names the notice on screen, because
        // dismiss does not change selectedIndex. Any failure while building or sending the event
        // is logged, so the click never throws.
        bindClick(Res.id("m4399_ope_id_base_dialog_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                try {
                    StatsReporter.report(251,
                            new JSONObject()
                                    .put("activity_id", data.notices.get(selectedIndex).id)
                                    .put("activity_name", data.notices.get(selectedIndex).title)
                                    .put("btn_type", Res.getString(Res.string("m4399_ope_report_notice_dialog_btn_close")))
                                    .toString());
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            }
        });

        bindDefaultEvents();
    }

    @Override
    protected void initView() {
        if (null != data) {
            // darkTheme stays false when data is null. However, data.config is read below without
            // a check.
            darkTheme = data.config.darkMode;
        }

        LinearLayout llContainer = findViewById(Res.id("m4399_ope_id_fll_notice"));
        ImageView ivClose = findViewById(Res.id("m4399_ope_id_base_dialog_iv_close"));
        scrollView = findViewById(Res.id("m4399_ope_id_sc_notice"));
        if (darkTheme) {
            llContainer.setBackground(Res.getDrawable(Res.drawable("m4399_ope_notice_bg_dark")));
            ivClose.setImageDrawable(Res.getDrawable(Res.drawable("m4399_ope_notice_dialog_close_bg_dark")));
            // The vertical ScrollView is disabled in the dark theme and enabled in the light one,
            // with no other condition.
            scrollView.setEnabled(false);
        } else {
            llContainer.setBackground(Res.getDrawable(Res.drawable("m4399_ope_notice_bg_light")));
            ivClose.setImageDrawable(Res.getDrawable(Res.drawable("m4399_ope_notice_dialog_close_bg_light")));
            scrollView.setEnabled(true);
        }

        final ImageView ivSelectNotTip = findViewById(Res.id("m4399_ope_id_cb_select_not_tip"));

        // A frequency.switched of 0 hides the whole "don't remind" row. Any other value shows it
        // with frequency.text as its label.
        boolean isHideSelectArea = data.config.frequency.switched == 0;
        setViewVisible(Res.id("m4399_ope_id_cb_select_container"), !isHideSelectArea);
        if (!isHideSelectArea) {
            setViewText(Res.id("m4399_ope_id_tv_select_not_tip"), data.config.frequency.text);
        }

        // The click flips the image's selected flag, so a second tap clears it again. Each tap
        // reports event 251 with the current notice.
        bindClick(Res.id("m4399_ope_id_cb_select_container"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only toggles the selection state. ExpireNotice reads it when the dialog is
                // dismissed and stores or reports the choice.
                ivSelectNotTip.setSelected(!ivSelectNotTip.isSelected());

                try {
                    StatsReporter.report(251,
                            new JSONObject()
                                    .put("activity_id", data.notices.get(selectedIndex).id)
                                    .put("activity_name", data.notices.get(selectedIndex).title)
                                    .put("btn_type", Res.getString(Res.string("m4399_ope_report_notice_dialog_btn_no_reminder")))
                                    .toString());
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            }
        });

        // Reported once each time initView runs, before any notice is shown.
        StatsReporter.report(165);

        titleView = findViewById(Res.id("m4399_ope_id_atv_notice_title"));
        if (darkTheme) {
            titleView.setTextColor(Res.getColor(Res.color("m4399_ope_color_F8E5C5")));
        } else {
            titleView.setTextColor(Res.getColor(Res.color("m4399_ope_color_FF8266")));
        }

        messageView = findViewById(Res.id("m4399_ope_id_atv_notice_message"));
        messageView.setTranslate();
        // Hides the AlWebView's own progress bar. Content is then loaded straight into its inner
        // WebView, found on the next line.
        messageView.findViewById(Res.id("m4399_smooth_progress_bar")).setVisibility(View.GONE);
        webView = messageView.findViewById(Res.id("m4399_native_webview"));
        // Intercepts every navigation started inside the notice content. It runs the current
        // notice's enter action when one exists, reports event 251, and returns true, so the
        // WebView never loads the URL. The url argument itself is ignored.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reads the notice by selectedIndex, not from the clicked URL, so a link always
                // leads to the action of the notice currently on screen.
                JSONObject dataObj = data.notices.get(selectedIndex).enter;
                if (dataObj != null) {
                    ActionDispatcher.ActionInfo ai = new ActionDispatcher.ActionInfo();
                    ai.parse(dataObj);
                    ActionDispatcher.runAction(SdkProvider.getInstance().getActivity(), ai);
                }

                try {
                    StatsReporter.report(251,
                            new JSONObject()
                                    .put("activity_id", data.notices.get(selectedIndex).id)
                                    .put("activity_name", data.notices.get(selectedIndex).title)
                                    .put("operate", Res.getString(Res.string("m4399_ope_report_notice_dialog_operate_jump2box")))
                                    .toString());
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }

                return true;
            }
        });

        bannerView = findViewById(Res.id("m4399_ope_id_niv_notice"));
        // Does the same as a link tap in the content: runs the enter action, if any, then reports
        // event 251 with the same operate label.
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject dataObj = data.notices.get(selectedIndex).enter;
                if (dataObj != null) {
                    ActionDispatcher.ActionInfo ai = new ActionDispatcher.ActionInfo();
                    ai.parse(dataObj);
                    ActionDispatcher.runAction(SdkProvider.getInstance().getActivity(), ai);
                }

                try {
                    StatsReporter.report(251,
                            new JSONObject()
                                    .put("activity_id", data.notices.get(selectedIndex).id)
                                    .put("activity_name", data.notices.get(selectedIndex).title)
                                    .put("operate", Res.getString(Res.string("m4399_ope_report_notice_dialog_operate_jump2box")))
                                    .toString());
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            }
        });

        if (null != data) {
            // The list and the horizontal tab row are each looked up and skipped when absent, so
            // this code serves a layout that contains either one.
            final ListView listView = findViewById(Res.id("m4399_ope_id_list_notice"));
            if (null != listView) {
                if (darkTheme) {
                    listView.setBackground(Res.getDrawable(Res.drawable("m4399_ope_notice_list_bg_dark")));
                } else {
                    listView.setBackground(Res.getDrawable(Res.drawable("m4399_ope_notice_list_bg_light")));
                }

                // The adapter gets a copy of the items, so changes made through it do not reach
                // data.notices.
                List<NoticeApi.NoticeList.NoticeItem> items = new ArrayList<>(data.notices);
                // With zero or one item the tab list is hidden. With two or more, the banner is
                // shrunk to 60dp tall to leave room for the list.
                if (items.size() <= 1) {
                    listView.setVisibility(View.GONE);
                } else {
                    bannerView.getLayoutParams().height = Res.dip2px(60f);

                    // Keeps the adapter in listAdapter so the item click handler can refresh it.
                    listView.setAdapter(listAdapter = new NoticeListAdapter(getContext(), items));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // getHitRect gives the tapped row's bounds relative to the list, and
                            // the list's bounds relative to its own parent. The row is scrolled to
                            // when no part of it is visible, or when either edge passes those
                            // bounds.
                            Rect rectContainer = new Rect();
                            listView.getHitRect(rectContainer);
                            Rect rect = new Rect();
                            view.getHitRect(rect);

                            // Scroll the tapped item fully into view if it is clipped
                            if (!view.getGlobalVisibleRect(new Rect())
                                    || (rect.top < 0 || rect.bottom > rectContainer.bottom)) {
                                listView.smoothScrollToPosition(listView.getPositionForView(view));
                            }

                            // This runs before showNotice changes selectedIndex. It still works
                            // because ListView rebuilds its rows on a later layout pass, and by
                            // then getView sees the new index.
                            listAdapter.notifyDataSetChanged();

                            showNotice(position);

                            // Reported after showNotice, so the event names the newly selected
                            // notice.
                            try {
                                StatsReporter.report(251,
                                        new JSONObject()
                                                .put("activity_id", data.notices.get(selectedIndex).id)
                                                .put("activity_name", data.notices.get(selectedIndex).title)
                                                .put("btn_type", Res.getString(Res.string("m4399_ope_report_notice_dialog_btn_switch_tab")))
                                                .toString());
                            } catch (Throwable e) {
                                AlLog.e(e, " exception: %s", e.getMessage());
                            }
                        }
                    });
                }
            }

            final GridView gridView = findViewById(Res.id("m4399_ope_id_gridview_notice"));
            // This local HorizontalScrollView shadows the scrollView field within this block. The
            // tab click handler below scrolls the horizontal view, not the vertical one.
            final HorizontalScrollView scrollView = findViewById(Res.id("m4399_ope_id_hs_notice"));
            // gridView only gates this branch. The tabs are added as children of container and are
            // not put in the grid.
            if (null != gridView) {
                final LinearLayout container = findViewById(Res.id("m4399_ope_id_ll_notice"));

                final Rect rectContainer = new Rect();
                // Refreshes rectContainer before every draw, so tab clicks compare against the
                // container's current on-screen bounds. Returning true lets the draw go ahead.
                container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        container.getGlobalVisibleRect(rectContainer);
                        return true;
                    }
                });

                // A single notice needs no tabs, so the row is hidden. An empty list also lands
                // here, but showNotice(0) below would then fail.
                if (data.notices.size() <= 1) {
                    container.setVisibility(View.GONE);
                } else {
                    final List<View> childrenView = new ArrayList<>();
                    for (int i = 0; i < data.notices.size(); i++) {
                        // Inflated with no parent because the layout params are supplied later, in
                        // addView.
                        final View child = LayoutInflater.from(getContext()).inflate(Res.layout("m4399_ope_notice_grid_item"), null);
                        final TextView titleView = child.findViewById(Res.id("m4399_ope_id_tv_content"));
                        if (darkTheme) {
                            child.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_dark")));
                            titleView.setTextColor(Res.getColorStateList(Res.color("ct_notic_dark_text_selector")));
                        } else {
                            child.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_light")));
                            titleView.setTextColor(Res.getColorStateList(Res.color("ct_notic_light_text_selector")));
                        }

                        child.setSelected(selectedIndex == i);
                        titleView.setTypeface(null, selectedIndex == i ? Typeface.BOLD : Typeface.NORMAL);

                        titleView.setText(data.notices.get(i).subTitle);

                        // Each tab wraps its text and is 23dp tall. Example for three tabs: left
                        // margins of 0, 8 and 8dp, and right margins of 0, 0 and 16dp.
                        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, Res.dip2px(23f));
                        if (i != 0) {
                            params.leftMargin = Res.dip2px(8f);
                        }

                        if (i == data.notices.size() - 1) {
                            params.rightMargin = Res.dip2px(16f);
                        }

                        // The tag carries the tab's index. The click handler and the restyle loop
                        // read it back instead of relying on the order of the views.
                        child.setTag(i);
                        child.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int position = (int) v.getTag();

                                // Scroll a partly hidden tab into view
                                Rect rect = new Rect();
                                v.getGlobalVisibleRect(rect);
                                // Example: an 80px tab with 50px visible and its left edge at the
                                // container's left edge scrolls by -30px; if it is clipped at the
                                // right edge instead, it scrolls by +30px. A tab clipped without
                                // touching either edge does not scroll.
                                int visibleWidth = rect.right - rect.left;
                                if (visibleWidth < v.getWidth()) {
                                    if (rect.left == rectContainer.left) {
                                        scrollView.smoothScrollBy(-(v.getWidth() - visibleWidth), 0);
                                    } else if (rect.right == rectContainer.right) {
                                        scrollView.smoothScrollBy(v.getWidth() - visibleWidth, 0);
                                    }
                                }

                                // Called before the report and before the restyle loop, since both
                                // read the updated selectedIndex.
                                showNotice(position);

                                try {
                                    StatsReporter.report(251,
                                            new JSONObject()
                                                    .put("activity_id", data.notices.get(selectedIndex).id)
                                                    .put("activity_name", data.notices.get(selectedIndex).title)
                                                    .put("btn_type", Res.getString(Res.string("m4399_ope_report_notice_dialog_btn_switch_tab")))
                                                    .toString());
                                } catch (Throwable e) {
                                    AlLog.e(e, " exception: %s", e.getMessage());
                                }

                                // Restyles every tab from its tag, leaving only the selected one
                                // marked selected and bold.
                                for (int i = 0; i < childrenView.size(); i++) {
                                    View childView = childrenView.get(i);
                                    TextView childTitle = childView.findViewById(Res.id("m4399_ope_id_tv_content"));
                                    if ((int) childView.getTag() != selectedIndex) {
                                        childView.setSelected(false);
                                        childTitle.setTypeface(null, Typeface.NORMAL);
                                    } else {
                                        childView.setSelected(true);
                                        childTitle.setTypeface(null, Typeface.BOLD);
                                    }
                                }
                            }
                        });

                        container.addView(child, params);
                        childrenView.add(child);
                    }
                }
            }

            // Always opens on the first notice. This also fires its view report and loads its
            // content.
            showNotice(0);
        }

        Window window = getWindow();
        if (null != window) {
            // Stretches the dialog window to match its parent in both directions once the content
            // is built.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Makes position the current notice. It reports the view once per position, then fills the
     * title, HTML content and banner from that notice. Callers must pass a valid index into
     * data.notices.
     */
    private void showNotice(int position) {
        selectedIndex = position;

        // Each notice is reported only once per dialog
        if (!viewedIndexes.contains(position)) {
            try {
                // The preference is keyed by notice id and defaults to true. Example: the first
                // time a notice is shown, this reads true, reports first=true and stores false;
                // later reads give false.
                boolean firstShow = SdkPreference.get(data.notices.get(selectedIndex).id, true);
                StatsReporter.report(252,
                        new JSONObject()
                                .put("activity_id", data.notices.get(selectedIndex).id)
                                .put("activity_name", data.notices.get(selectedIndex).title)
                                .put("first", firstShow)
                                .toString());

                if (firstShow) {
                    SdkPreference.set(data.notices.get(selectedIndex).id, false);
                }
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }

            // Added even when the report threw, so a failed report is not retried while this
            // dialog lives.
            viewedIndexes.add(position);
        }

        titleView.setText(data.notices.get(position).title);
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        // The notice's HTML is wrapped into a full document and loaded with no base URL.
        webView.loadDataWithBaseURL(null, wrapHtml(data.notices.get(position).content), "text/html", "utf-8", null);
        // Posted so the height adjustment runs after the current message, once the load has been
        // started.
        webView.post(new Runnable() {
            @Override
            public void run() {
                adjustWebViewHeight();
            }
        });

        // banner must not be null. A null or empty url hides the banner view instead of loading an
        // image.
        final String url = data.notices.get(position).banner.url;
        if (!TextUtils.isEmpty(url)) {
            bannerView.setVisibility(View.VISIBLE);
            // Placeholder and error images follow the theme. The transformer rounds the loaded
            // bitmap's corners to 4dp before it is shown.
            NetworkImageLoader.newInstance(3)
                    .url(url)
                    .extraHeaders("referer", "4399")
                    .defaultImageResId(Res.drawable((darkTheme ? "m4399_ope_coupon_dialog_banner_default_dark" : "m4399_ope_coupon_dialog_banner_default_light")))
                    .errorImageResId(Res.drawable((darkTheme ? "m4399_ope_coupon_dialog_banner_error_dark" : "m4399_ope_coupon_dialog_banner_error_light")))
                    .transformer(new NetworkImageLoader.Transformer() {
                        @Override
                        public Drawable transform(BitmapDrawable srcDrawable) {
                            Bitmap bitmap = srcDrawable.getBitmap();
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(Res.resource(), bitmap);
                            drawable.setCornerRadius(Res.dip2px(4f));
                            drawable.setAntiAlias(true);
                            drawable.setDither(true);

                            return drawable;
                        }
                    }).into(bannerView);
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the WebView height to wrap_content so the new content decides the height and a taller
     * earlier notice does not leave extra space. After 50ms it scrolls the vertical ScrollView
     * field back to the top.
     */
    private void adjustWebViewHeight() {
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        webView.setLayoutParams(params);
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        }, 50L);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        UrlRouter.route(SdkProvider.getInstance().getActivity(), this, result.data());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back dismisses the dialog and consumes the event. Unlike the close button, it reports
        // nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Lays out one grid column per notice at a fixed width. Example: 3 notices give a grid 3 × 79
     * = 237dp wide with 71dp columns and 8dp spacing. A click refreshes the adapter, shows the
     * notice and reports event 251.
     */
    private void setupTabGrid(GridView gridView) {
        int itemCount = data.notices.size();
        int gridWidth = Res.dip2px((itemCount * (12 + 43 + 12 + 8 + 4)));
        int itemWidth = Res.dip2px(71);
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, Res.dip2px(23f));
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(itemWidth);
        gridView.setHorizontalSpacing(Res.dip2px(8f));
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(itemCount);

        final NoticeGridAdapter gridAdapter = new NoticeGridAdapter(data.notices);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Refreshed before showNotice, for the same reason as in the list: the grid
                // re-renders on a later layout pass, after selectedIndex is updated.
                gridAdapter.notifyDataSetChanged();
                showNotice(position);

                try {
                    StatsReporter.report(251,
                            new JSONObject()
                                    .put("activity_id", data.notices.get(selectedIndex).id)
                                    .put("activity_name", data.notices.get(selectedIndex).title)
                                    .put("btn_type", Res.getString(Res.string("m4399_ope_report_notice_dialog_btn_switch_tab")))
                                    .toString());
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            }
        });
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Puts the notice HTML unescaped into the body of a full document. The document fixes the
     * viewport scale and resets margins, padding and word wrapping for every element. A null html
     * is concatenated as the text "null".
     */
    private String wrapHtml(String html) {
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
                "    <title>img</title>\n" +
                "    <style>\n" +
                "        * {\n" +
                "            margin: 0;\n" +
                "            padding: 0;\n" +
                "            box-sizing: border-box;\n" +
                "            text-align: left;\n" +
                "            white-space: normal;\n" +
                "            word-break: break-all;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                html +
                "</body>\n" +
                "</html>";
    }

    /**
     * Keeps the list it is given without copying it; setupTabGrid passes data.notices itself. Each
     * cell's title is marked selected, and the enabled state is what tells the current tab apart.
     */
    public class NoticeGridAdapter extends BaseAdapter {
        final List<NoticeApi.NoticeList.NoticeItem> items;

        public NoticeGridAdapter(List<NoticeApi.NoticeList.NoticeItem> items) {
            this.items = items;
        }

        @Override
        public NoticeApi.NoticeList.NoticeItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(Res.layout("m4399_ope_notice_grid_item"), null);
                holder = new ViewHolder();
                holder.titleText = convertView.findViewById(Res.id("m4399_ope_id_tv_content"));
                // Every cell is set selected once, when it is created; selection is shown through
                // the enabled flag below.
                holder.titleText.setSelected(true);

                if (darkTheme) {
                    holder.titleText.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_dark")));
                    holder.titleText.setTextColor(Res.getColorStateList(Res.color("ct_notic_dark_text_selector")));
                } else {
                    holder.titleText.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_light")));
                    holder.titleText.setTextColor(Res.getColorStateList(Res.color("ct_notic_light_text_selector")));
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recomputed on every bind because cells are reused, so a recycled cell cannot keep
            // the enabled state of another position.
            if (selectedIndex == position) {
                holder.titleText.setEnabled(true);
            } else {
                holder.titleText.setEnabled(false);
            }

            holder.titleText.setText(getItem(position).subTitle);

            return convertView;
        }
    }

    /**
     * The resource id is 0 because getView inflates its own row layout and never uses
     * ArrayAdapter's default one.
     */
    public class NoticeListAdapter extends ArrayAdapter<NoticeApi.NoticeList.NoticeItem> {
        public NoticeListAdapter(Context context, List<NoticeApi.NoticeList.NoticeItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(Res.layout("m4399_ope_notice_list_item"), null);
                holder = new ViewHolder();
                holder.titleText = convertView.findViewById(Res.id("m4399_ope_id_tv_content"));
                holder.divider = convertView.findViewById(Res.id("m4399_ope_id_divider"));

                if (darkTheme) {
                    convertView.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_dark")));
                    holder.titleText.setTextColor(Res.getColorStateList(Res.color("ct_notic_dark_text_selector")));
                    holder.divider.setBackground(Res.getDrawable(Res.color("m4399_ope_color_575a7e")));
                } else {
                    convertView.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_light")));
                    holder.titleText.setTextColor(Res.getColorStateList(Res.color("ct_notic_light_text_selector")));
                    holder.divider.setBackground(Res.getDrawable(Res.color("m4399_ope_color_ffbdae")));
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The pressed, enabled, bold and divider states are all set on every bind, because a
            // reused row would otherwise keep the state of the position it last showed.
            convertView.setPressed(selectedIndex == position);
            convertView.setEnabled(selectedIndex == position);
            holder.titleText.setEnabled(selectedIndex == position);
            holder.titleText.setTypeface(null, (selectedIndex == position) ? Typeface.BOLD : Typeface.NORMAL);

            holder.titleText.setText(this.getItem(position).subTitle);

            // No divider above the first item or next to the selected one
            if (position != 0 && (selectedIndex != position && selectedIndex != (position - 1))) {
                // Example with five items and selectedIndex 2: positions 0, 2 and 3 hide the
                // divider, and positions 1 and 4 show it.
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Caches a row's views in its tag. divider is set only by NoticeListAdapter and stays null in
     * grid cells.
     */
    public static final class ViewHolder {
        TextView titleText;
        View divider;
    }
}
