/*
 * Base dialog for the SDK. A Builder collects the title, content layout, width, theme, animation,
 * cancelability and two optional buttons, and onCreate applies them over a shared frame layout
 * whose button areas are ViewStubs inflated only for texts the builder has. Subclasses override
 * initButtons, initView and bindEvents, and show() calls onShow after the window appears. setTitle
 * writes back into the builder, so dialogs sharing a builder share that title.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

/**
 * A dialog framed by a title, the content layout of its {@link Builder} and up to two buttons.
 * On create the hooks run in this order: {@link #initDefaultViews()} (title and button texts),
 * {@link #initButtons()}, {@link #initView()}, {@link #bindEvents()} (button listeners).
 */
public class AbsDialog extends Dialog {
    private final Builder builder;

    public AbsDialog(Activity activity, Builder builder) {
        // A theme of 0 means unset, so the base dialog style is looked up by name instead.
        super(activity, builder.theme != 0 ? builder.theme : Res.style("m4399.Theme.Dialog.Base"));
        this.builder = builder;
        setOwnerActivity(activity);
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout("m4399_ope_support_dialog_base"));
        if (builder.layout != 0) {
            // attachToRoot true adds the content straight into the frame's content container,
            // keeping its layout params.
            getLayoutInflater().inflate(builder.layout,
                    findViewById(Res.id("m4399_id_dialog_content")), true);
        }
        Window window = getWindow();
        if (window != null) {
            // Width -1 means match parent. Otherwise the builder's dimen id, or
            // m4399_dialog_width_normal when it is 0, is read in pixels; the height stays as the
            // window already has it.
            int width = builder.width == -1 ? ViewGroup.LayoutParams.MATCH_PARENT
                    : Res.getDimen(builder.width != 0 ? builder.width : Res.dimen("m4399_dialog_width_normal"));
            window.setLayout(width, window.getAttributes().height);
            int transition = builder.transition != 0 ? builder.transition
                    : AlContext.options() != null ? AlContext.options().dialogAnim : 0;
            if (transition != 0) {
                window.setWindowAnimations(transition);
            }
        }
        initDefaultViews();
        initButtons();
        initView();
        // bindEvents runs last so the button views inflated by initDefaultViews exist, and
        // initView runs after them so subclasses can find every frame view.
        bindEvents();
    }

    @Override
    public void show() {
        super.show();
        // onShow runs only through this show(), after the window is added.
        onShow();
    }

    /**
     * Shows the title and the buttons the builder was given.
     */
    protected void initDefaultViews() {
        setTitle(builder.title);
        if (builder.positiveText != null) {
            inflateStub(Res.id("m4399_id_stub_positive_container"));
            // The text view lives inside the stub's layout, so the stub must be inflated before
            // setViewText can find it.
            setViewText(Res.id("m4399_id_tv_positive"), builder.positiveText);
        }
        if (builder.negativeText != null) {
            inflateStub(Res.id("m4399_id_stub_negative_container"));
            setViewText(Res.id("m4399_id_tv_negative"), builder.negativeText);
        }
        if (builder.positiveText != null && builder.negativeText != null) {
            // The divider appears only when both buttons do.
            inflateStub(Res.id("m4399_id_stub_vertical_divider"));
        }
    }

    protected void initButtons() {
    }

    protected void initView() {
    }

    protected void bindEvents() {
        // Subclasses overriding bindEvents must call super or bindDefaultEvents, or the builder's
        // buttons get no listener.
        bindDefaultEvents();
    }

    /**
     * Hands the builder's buttons their listeners; a button without one dismisses the dialog.
     * Buttons the builder does not define keep what the subclass bound.
     */
    protected void bindDefaultEvents() {
        if (builder.positiveText != null) {
            bindButton(Res.id("m4399_id_tv_positive"), builder.positiveListener, BUTTON_POSITIVE);
        }
        if (builder.negativeText != null) {
            bindButton(Res.id("m4399_id_tv_negative"), builder.negativeListener, BUTTON_NEGATIVE);
        }
    }

    protected void onShow() {
    }

    private void bindButton(int id, final DialogInterface.OnClickListener listener, final int which) {
        bindClick(id, v -> {
            if (listener != null) {
                listener.onClick(AbsDialog.this, which);
            } else {
                // With a listener, the dialog stays open unless the listener dismisses it.
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored in the builder so a title set before onCreate is applied when initDefaultViews
        // runs, since the view does not exist until setContentView.
        builder.title = title;
        TextView view = findViewById(Res.id("m4399_id_tv_title"));
        if (view != null) {
            view.setText(title);
            // An empty or null title hides the title view so no blank row remains.
            view.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(Res.getString(titleId));
    }

    protected void inflateStub(int stubId) {
        View stub = findViewById(stubId);
        // An inflated ViewStub replaces itself with its layout, so a second call finds either
        // nothing or the inflated view and does nothing.
        if (stub instanceof ViewStub) {
            ((ViewStub) stub).inflate();
        }
    }

    protected void bindClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * No null check: the id must name a TextView in the current content.
     */
    protected void setViewText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }

    protected void setViewTextRes(int id, int textRes) {
        ((TextView) findViewById(id)).setText(textRes);
    }

    protected void setViewVisible(int id, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view also gives up its space.
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static class Builder {
        CharSequence title;
        int layout;
        int width;
        int theme;
        int transition;
        /**
         * Dialogs are cancelable unless the builder says otherwise.
         */
        boolean cancelable = true;
        CharSequence positiveText;
        CharSequence negativeText;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;

        public Builder title(int titleRes) {
            // Resolved at once through Res, so the app context must be set before the builder is
            // used.
            return title(Res.getString(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * @param width a dimen resource id, or -1 for the whole screen width.
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * @param transition a window animation style.
         */
        public Builder transition(int transition) {
            this.transition = transition;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder positiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return positiveButton(Res.getString(textRes), listener);
        }

        /**
         * A null text means no positive button.
         */
        public Builder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder negativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return negativeButton(Res.getString(textRes), listener);
        }

        /**
         * A null text means no negative button.
         */
        public Builder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }
    }
}
