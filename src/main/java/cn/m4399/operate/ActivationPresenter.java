/*
 * Runs an activation check for the current user and settles it with either a result or a dialog.
 * startCheck posts the check, and handleCheckResult picks one of three paths: finish at once, show
 * a confirm dialog that points to the game box, or show an intercept dialog with server-supplied
 * text. finishActivation reports activation in the background and then sends OK through
 * notifyFinished. The cancelled flag and the two dialog fields are shared by all paths. After
 * cancel, no further dialogs open and no result reaches the listener.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.account.AccountExit;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivationPresenter implements ActivationController {
    /**
     * Host for the requests, both dialogs and the application-wide lifecycle callback registered
     * by the confirm dialog.
     */
    private final Activity activity;
    /**
     * Receives OK or BAD from notifyFinished; setListener can replace it at any time.
     */
    private AlListener<Void> listener;
    private AbsDialog confirmDialog;
    private AbsDialog interceptDialog;

    /**
     * Only cancel sets this, and nothing clears it, so a cancelled presenter stays silent for
     * good.
     */
    private boolean cancelled;
    /**
     * Checked by isGameBoxAvailable only when the config's checkAppInstalled flag is on.
     */
    private static final String gameBoxPackage = "com.xmcy.hykb";

    ActivationPresenter(Activity activity, AlListener<Void> listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Posts the user's state to the activated endpoint through the silent launcher; the empty
     * listener means the outcome never changes the flow or the result sent to the caller.
     */
    private void reportActivated() {
        RequestLauncher.silent(activity, new RequestAction<JSONModel>() {
            @Override
            public void perform(AlListener<JSONModel> l) {
                Map<String, String> args = SdkProvider.getInstance().commonParams();
                args.put("state", SdkProvider.getInstance().getUser().state);
                Request.post()
                        .api("https://m.api.example/openapiv2/dujia-activated.html")
                        .body(args)
                        .execute(JSONModel.class, l);
            }
        }, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
            }
        }).start();
    }

    private void showConfirmIfActive() {
        if (cancelled) return;
        showConfirmDialog();
    }

    /**
     * Because && binds tighter than ||, the package lookup counts only when checkAppInstalled is
     * true: with the flag off, the package installed and isGameBoxInstalled false, the result is
     * false.
     */
    private boolean isGameBoxAvailable() {
        return AlChecker.isGameBoxInstalled()
                || SdkProvider.getInstance().getConfig().gameBox.checkAppInstalled && AlChecker.isAppInstalled(gameBoxPackage);
    }

    @Override
    public void cancel() {
        if (interceptDialog != null) {
            interceptDialog.dismiss();
            interceptDialog = null;
        }

        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        cancelled = true;
    }

    /**
     * The report is launched before the listener hears OK; it does not wait for the report to
     * finish.
     */
    private void finishActivation() {
        reportActivated();

        notifyFinished(true);
    }

    private void showInterceptIfNeeded(ActivationCheckModel model) {
        if (cancelled) return;

        showInterceptDialog(model);
    }

    /**
     * The listener is called before any dialog is closed, and dialogs are closed only on success;
     * on failure, any open dialog stays up unless its own handler closes it.
     */
    private void notifyFinished(boolean isOk) {
        if (cancelled) return;

        listener.onFinished(isOk ? AlResult.OK : AlResult.BAD);

        if (confirmDialog != null && confirmDialog.isShowing() && isOk) {
            confirmDialog.dismiss();
        }

        if (interceptDialog != null && interceptDialog.isShowing() && isOk) {
            interceptDialog.dismiss();
        }
    }

    /**
     * Same parameters as reportActivated but through the interactive launcher, and the answer is
     * parsed into ActivationCheckModel for the given listener.
     */
    private void requestCheck(AlListener<ActivationCheckModel> listener) {
        RequestLauncher.interactive(activity, new RequestAction<ActivationCheckModel>() {
            @Override
            public void perform(AlListener<ActivationCheckModel> l) {
                Map<String, String> args = SdkProvider.getInstance().commonParams();
                args.put("state", SdkProvider.getInstance().getUser().state);
                Request.post()
                        .api("https://m.api.example/openapiv2/dujia-check.html")
                        .body(args)
                        .execute(ActivationCheckModel.class, l);
            }
        }, listener).start();
    }

    /**
     * The builder is created even when a dialog is already showing; the guard below then returns,
     * so repeated checks never stack confirm dialogs.
     */
    private void showConfirmDialog() {
        ProviderConfig.GameBoxConfig gameBox = SdkProvider.getInstance().getConfig().gameBox;
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(gameBox.title)
                .width(Res.dimen("m4399_ope_dialog_width_304"))
                .theme(Res.style("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .positiveButton(gameBox.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only opens the game box; activation finishes later, in
                        // onActivityResumed, once the box is found.
                        new GameBoxRouter()
                                .from(Res.string("m4399_ope_game_box_from_activation"))
                                .home()
                                .prepare()
                                .start(activity);
                    }
                });

        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }
        confirmDialog = new ConfirmDialog(activity, builder) {
            @Override
            protected void initView() {
                // Registered on the Application, so it is removed only when this activity is
                // destroyed or resumes with the box available.
                activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {
                    @Override
                    public void onActivityDestroyed(Activity target) {
                        // Callbacks fire for every activity in the app, so only the presenter's
                        // own activity counts.
                        if (activity != target) return;

                        activity.getApplication()
                                .unregisterActivityLifecycleCallbacks(this);
                    }

                    @Override
                    public void onActivityResumed(Activity target) {
                        if (activity != target) return;

                        // The user came back with the game box available: finish and stop listening
                        if (isGameBoxAvailable()) {
                            // If the user returns without the box, nothing happens here: the
                            // non-cancelable dialog stays open and the callback keeps listening.
                            finishActivation();
                            dismiss();

                            activity.getApplication()
                                    .unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });
            }
        };

        confirmDialog.show();
    }

    @Override
    public void startCheck() {
        requestCheck(new AlListener<ActivationCheckModel>() {
            @Override
            public void onFinished(AlResult<ActivationCheckModel> result) {
                // A failed request is a refusal, like a not-allowed answer without its dialog.
                if (!result.success()) {
                    notifyFinished(false);
                    return;
                }
                handleCheckResult(result.data());
            }
        });
    }

    @Override
    public void setListener(AlListener<Void> listener) {
        this.listener = listener;
    }

    /**
     * With allow=true, need_check=true and no game box, the confirm dialog opens; with allow=true
     * and need_check=false, activation finishes whatever the box state; with allow=false, the
     * intercept dialog opens whatever need_check says.
     */
    private void handleCheckResult(ActivationCheckModel model) {
        if (model.isAllowed()) {
            if (model.isNeedCheck() && !isGameBoxAvailable()) {
                showConfirmIfActive();
            } else {
                finishActivation();
            }
        } else {
            showInterceptIfNeeded(model);
        }
    }

    private void showInterceptDialog(ActivationCheckModel model) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(Res.layout("m4399_ea_activation_intercept_dialog"))
                .width(Res.dimen("m4399_dialog_width_304"))
                .cancelable(false);

        // A countdown recheck that is refused again returns here and leaves the current dialog and
        // its content in place.
        if (interceptDialog != null && interceptDialog.isShowing()) {
            return;
        }
        interceptDialog = new AbsDialog(activity, builder) {

            // Reruns the whole check, not just this dialog.
            private final Runnable checkTask = new Runnable() {
                @Override
                public void run() {
                    startCheck();
                }
            };

            @Override
            public void dismiss() {
                super.dismiss();

                // Removes the pending recheck on every dismiss, whether from the close button,
                // cancel or a successful notifyFinished.
                DelayedTasks.remove(checkTask);
            }

            @Override
            protected void initDefaultViews() {

            }

            @Override
            protected void initView() {
                TextView textView = findViewById(Res.id("m4399_ope_id_tv_message"));
                // Makes long server text scrollable inside the fixed-width dialog.
                textView.setMovementMethod(ScrollingMovementMethod.getInstance());
                textView.setText(model.getContent());

                setViewText(Res.id("m4399_ope_id_btn_ok"), model.getButtonName());
                bindClick(Res.id("m4399_ope_id_ib_close"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The user is kicked out (606) before the dialog closes and the
                                // flow is reported as failed.
                                AccountExit.exitApp(activity, 606, "");
                                dismiss();

                                notifyFinished(false);
                            }
                        });
                bindClick(Res.id("m4399_ope_id_btn_ok"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A button without an enter object does nothing, and the dialog stays open
                        // after dispatching.
                        JSONObject json = model.getEnterJson();
                        if (json == null) {
                            return;
                        }

                        ActionDispatcher.ActionInfo info = new ActionDispatcher.ActionInfo();
                        info.parse(json);
                        ActionDispatcher.runAction(activity, info);
                    }
                });

                // Re-check automatically once the countdown expires
                Long countdown = model.getCountdown();
                if (countdown != null) {
                    // The parsed value is passed as the delay just as received.
                    DelayedTasks.post(checkTask, countdown);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Each touch is recorded through the provider's fab before normal handling.
                SdkProvider.getInstance().fab().record(event);

                return super.onTouchEvent(event);
            }
        };

        interceptDialog.show();
    }

    /**
     * Filled by parse only when isSuccess accepts the response.
     */
    private static class ActivationCheckModel implements ResponseModel {
        private boolean allowed;
        private boolean needCheck;

        private String buttonName;
        private String buttonFunc;
        private String content;
        private JSONObject enter;

        private Long countdown;

        public JSONObject getEnterJson() {
            return enter;
        }

        public String getButtonFunc() {
            return buttonFunc;
        }

        public String getButtonName() {
            return buttonName;
        }

        public String getContent() {
            return content;
        }

        public Long getCountdown() {
            return countdown;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean isNeedCheck() {
            return needCheck;
        }

        @Override
        public boolean isSuccess(int httpStatus, JSONObject json) {
            // Only a code of exactly 200 counts as success.
            return new JSONLint().same(200, "code").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // A missing allow reads as false, which sends the flow to the intercept dialog.
            allowed = json.optBoolean("allow", false);
            needCheck = json.optBoolean("need_check", false);

            // Only the first element of buttons is read; when config is absent or not an object,
            // the button fields and content stay null.
            Object config = json.opt("config");
            if (config instanceof JSONObject) {
                JSONObject configJson = (JSONObject) config;
                JSONArray buttons = configJson.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject buttonJson = buttons.optJSONObject(0);
                    if (buttonJson != null) {
                        buttonName = buttonJson.optString("name");
                        buttonFunc = buttonJson.optString("func");
                        enter = buttonJson.optJSONObject("enter");
                    }
                }

                content = configJson.optString("content");
            }

            // The has check keeps countdown null when the key is absent, so no recheck is
            // scheduled; a non-numeric value gives optLong's 0.
            if (json.has("countdown")) {
                countdown = json.optLong("countdown");
            }
        }
    }
}
