/*
 * Builds the exit-confirm popup and the face-verification interception popups from JSON config,
 * and routes each button, close and link click through an action string. dispatchFvAction is the
 * hub: it can chain a narrative dialog, start face verification, switch account, recheck the user
 * or quit. The listener given to a show method is the one later steps report to, and faceVerified
 * travels with it so that a recheck knows whether verification succeeded. pDialog is the dialog
 * acted on, and mDialog is a dismissed parent that pop_back shows again.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.ResultChecker;
import cn.m4399.operate.aga.anti.AntiAddictionGuide;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVNarrativeDialog;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.FvAction;
import cn.m4399.operate.fv.FvDialogInfo;
import cn.m4399.operate.fv.FvNarrativeInfo;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Observer;

import org.json.JSONObject;

public class PopupDialogManager {

  /** 通过配置展示退出确认弹窗 */
  public void showExitConfirm(Activity activity, JSONObject config, AlListener<Void> listener) {
    // Both buttons go through handleExitAction, each with the action value from the parsed config.
    final PopupConfig popupConfig = new PopupConfig();
    popupConfig.parse(config);
    new PopupDialog(activity, popupConfig,
        (dialog, which) -> handleExitAction(popupConfig.negative.value, dialog, listener),
        (dialog, which) -> handleExitAction(popupConfig.positive.value, dialog, listener)
    ).show();
  }

  /** 通过配置展示拦截弹窗 */
  public void showFvPopups(Activity activity, JSONObject config, AlListener<Void> listener) {
    final FvDialogInfo info = new FvDialogInfo();
    info.parse(config);
    final FvNarrativeInfo narrativeInfo = new FvNarrativeInfo();
    // The narrative config is read from the sub-object named by the link action's configKey; it is
    // shown only for a new_popups action.
    narrativeInfo.parse(config.optJSONObject(info.linkAction.configKey));

    // Starts unverified, so an exit_popup recheck from this first dialog reports the precondition
    // failure, not OK.
    showFvDialog(activity, info, narrativeInfo, false, listener);
  }

  private void handleExitAction(String action, DialogInterface dialog, AlListener<Void> listener) {
    // Any other action leaves the dialog open and the listener uncalled.
    switch (action) {
      case "exit_popup":
        // exit_popup reports BAD and closes the dialog; kill_process reports OK without dismissing
        // it.
        listener.onFinished(AlResult.BAD);
        dialog.dismiss();
        break;
      case "kill_process":
        // The session is ended before the game is told to quit so that no session state outlives
        // the process exit.
        SdkProvider.getInstance().getAccountChecker().end();
        listener.onFinished(AlResult.OK);
        break;
      default:
        break;
    }
  }

  /**
   * faceVerified is passed through to checkUserAndClose, where it decides whether a successful
   * refresh reports OK or a precondition failure.
   */
  void showFvDialog(Activity activity, FvDialogInfo info, FvNarrativeInfo narrativeInfo,
                    boolean faceVerified, AlListener<Void> listener) {
    // Clicks pass null as mDialog because this dialog has no parent to return to.
    FVBaseDialog dialog = new FVBaseDialog(activity, info,
        (dialog1, which) ->
            dispatchFvAction(activity, (FVBaseDialog) dialog1, null,
                info.positiveAction, narrativeInfo, faceVerified, listener),
        (dialog2, which) ->
            dispatchFvAction(activity, (FVBaseDialog) dialog2, null,
                info.negativeAction, narrativeInfo, faceVerified, listener)
    );
    // The service button opens a full-screen customer-service page and dispatches no action.
    dialog.setCloseListener(v -> dispatchFvAction(activity, dialog, null,
        info.closeAction, narrativeInfo, faceVerified, listener))
        .setLinkListener(v -> dispatchFvAction(activity, dialog, null,
            info.linkAction, narrativeInfo, faceVerified, listener))
        .setServiceListener(v -> HtmlFullScreenFragment54.Creator()
            .clazz(CustomerServiceFragment.class)
            .title(Res.string("m4399_ope_index_customer_service_web_title"))
            .url(info.customerService.value)
            .start(activity, OperateActivity.class));
    // The user-change observer and the hiding of the floating button are attached on show, so they
    // only take effect once the dialog is actually visible; the observer goes again on dismiss.
    final Observer userObserver = (o, arg) -> {
      // Any UserModel notification counts as a user change: the listener gets code 3 with the
      // invalid-user message and the dialog closes.
      if (arg instanceof UserModel) {
        listener.onFinished(
            new AlResult<>(3, false, Res.string("m4399_ope_user_invalid")));
        dialog.dismiss();
      }
    };
    dialog.setOnShowListener(
        dl -> {
          SdkProvider.getInstance().addObserver(userObserver);
          SdkProvider.getInstance().fab().hide(FabController.ShowSource.FV);
        }
    );
    dialog.setOnDismissListener(dl -> SdkProvider.getInstance().deleteObserver(userObserver));
    dialog.show();
  }

  private void dispatchFvAction(Activity activity, Dialog pDialog, Dialog mDialog, FvAction action,
                                FvNarrativeInfo narrativeInfo, boolean faceVerified, AlListener<Void> listener) {

    // Unknown action values do nothing and leave the dialog open.
    switch (action.value) {
      case "go_to_gamebox":
        // Starts the router on the SDK's current activity, not the passed one, and leaves both
        // dialogs open.
        new GameBoxRouter().from(Res.string("m4399_ope_game_box_from_fv")).prepare()
            .start(SdkProvider.getInstance().getActivity());
        break;
      case "wssfxx":
        AntiAddictionGuide.show(activity);
        dismissBoth(pDialog, mDialog);
        break;
      // 下一个弹窗
      case "new_popups":
        // The narrative is shown before pDialog is dismissed and gets pDialog as its parent for
        // pop_back.
        showNarrativeDialog(activity, pDialog, narrativeInfo, faceVerified, listener);
        dismissBoth(pDialog, mDialog);
        break;
      case "switch_account":
        // Dialogs close only after a successful switch; a failure toasts and leaves them open.
        verifyAccountSwitch(activity, pDialog, mDialog);
        break;
      case "exit_popup":
        checkUserAndClose(activity, pDialog, mDialog, faceVerified, listener);
        break;
      // 关闭弹窗结束业务
      case "fv_exit_popup":
        // Unlike exit_popup, this reports OK at once without rechecking the user.
        listener.onFinished(AlResult.OK);
        dismissBoth(pDialog, mDialog);
        SdkProvider.getInstance().fab().show(FabController.ShowSource.FV);
        break;
      // 退出游戏
      case "kill_process":
        SdkProvider.getInstance().getAccountChecker().end();
        App.forceQuit(SdkProvider.getInstance().getActivity());
        break;
      case "face_detect":
        startFaceVerify(activity, pDialog, action, narrativeInfo, listener);
        break;
      case "pop_back":
        if (pDialog != null) {
          pDialog.dismiss();
        }
        if (mDialog != null) {
          mDialog.show();
        }
        break;
      case "exit_game":
        // The listener hears the failure before the logout steps close the dialogs and broadcast
        // the close.
        listener.onFinished(new AlResult<>(3, false, Res.string("m4399_ope_user_invalid")));
        logoutAndExit(activity, pDialog, mDialog);
        break;
      default:
        break;
    }
  }

  private void logoutAndExit(Activity activity, Dialog pDialog, Dialog mDialog) {
    // The checker is ended after logout and the dismissals, and the close broadcasts go out last.
    OperateInitializer.finishInitialize(false, new User());
    OperateCenter.getInstance().logout();
    dismissBoth(pDialog, mDialog);
    SdkProvider.getInstance().getAccountChecker().end();
    WindowLayoutHelper.sendCloseBroadcasts(activity);
  }

  private void checkUserAndClose(Activity activity, DialogInterface pDialog, Dialog mDialog,
                                 boolean faceVerified, AlListener<Void> listener) {
    // A loading dialog covers the recheck and is dismissed first in every outcome.
    final ProgressDialog progress = ProgressDialog.show(activity,
        Res.string("m4399_ope_loading"));
    SdkProvider.getInstance()
        .getAccountChecker().checkUser(SdkProvider.getInstance().getUser(), true, false,
        new AlListener<LoginResponse>() {
          @Override
          public void onFinished(AlResult<LoginResponse> result) {
            progress.dismiss();
            // An error only toasts and leaves the popups open, so the user can act again.
            if (ResultChecker.isError(result)) {
              ActivityExt.toast(result.message());
            } else {
              dismissBoth(pDialog, mDialog);
              // Success reports OK only when faceVerified is true: after a 200 verification result
              // that gives OK, while from the first popup it gives code 3 with the precondition
              // message.
              if (ResultChecker.isSuccess(result)) {
                ResultChecker.clear();
                listener.onFinished(faceVerified
                    ? AlResult.OK
                    : new AlResult<>(3, false, Res.string("m4399_ope_fv_preconditions")));
              } else if (!ResultChecker.isSilent(result)) {
                // Other results that are not silent report code 3 with their message; silent ones
                // skip the listener but still close the popups.
                listener.onFinished(new AlResult<>(3, false, result.message()));
              }
              // In every case that is not an error, the checker resumes and the floating button
              // returns.
              SdkProvider.getInstance().getAccountChecker().resume();
              SdkProvider.getInstance().fab().show(FabController.ShowSource.FV);
            }
          }
        });
  }

  private void startFaceVerify(Activity activity, DialogInterface pDialog,
                               FvAction action, FvNarrativeInfo narrativeInfo, AlListener<Void> listener) {

    // With no verification data the maintenance status dialog is fetched instead of a verification.
    if (TextUtils.isEmpty(action.data)) {
      // The maintenance dialog is shown unverified, so an exit_popup recheck from it reports the
      // precondition failure.
      FVStatusProvider.fetch(pDialog, FVStatusProvider.Key.maintain.name(),
          FVStatusProvider.Type.pay.type,
          new AlListener<FvDialogInfo>() {
            @Override
            public void onFinished(AlResult<FvDialogInfo> result) {
              showFvDialog(activity, result.data(), narrativeInfo, false, listener);
            }
          });
    } else {
      final ProgressDialog progress = ProgressDialog.show(activity,
          Res.string("m4399_ope_loading"));

      // The handler gets the loading dialog to dismiss and pDialog as the popup that the status
      // lookup runs against.
      FaceVerifier.submit(activity, SdkProvider.getInstance().getConfig().gameId,
          SdkProvider.getInstance().getUser().uid, action.data,
          new FaceVerifyResultHandler(this, progress, pDialog, activity, narrativeInfo, listener));
    }
  }

  /** 切换账号 */
  private void verifyAccountSwitch(Activity activity, DialogInterface pDialog, DialogInterface mDialog) {
    // The second listener only restores the floating button on success; 25 is passed through as
    // given.
    AccountManager.switchAccount(activity, 25,
        new AlListener<UserModel>() {
          @Override
          public void onFinished(AlResult<UserModel> result) {
            if (result.success()) {
              dismissBoth(pDialog, mDialog);
              SdkProvider.getInstance().fab().show(FabController.ShowSource.FV);
            } else {
              ActivityExt.toast(result.message());
            }
          }
        },
        new AlListener<Void>() {
          @Override
          public void onFinished(AlResult<Void> result) {
            if (result.success()) {
              SdkProvider.getInstance().fab().show(FabController.ShowSource.FV);
            }
          }
        }
    );
  }

  /** 弹出剧情弹窗 */
  private void showNarrativeDialog(Activity activity, Dialog pDialog, FvNarrativeInfo narrativeInfo,
                                   boolean faceVerified, AlListener<Void> listener) {

    // Both buttons dispatch with nDialog as the dialog acted on and pDialog as its parent, so
    // pop_back closes the narrative and shows the original again.
    FVNarrativeDialog nDialog = new FVNarrativeDialog(activity, narrativeInfo,
        (dialog1, which) -> dispatchFvAction(activity, (FVNarrativeDialog) dialog1, pDialog,
            narrativeInfo.positiveAction, narrativeInfo, faceVerified, listener),
        (dialog2, which) -> dispatchFvAction(activity, (FVNarrativeDialog) dialog2, pDialog,
            narrativeInfo.negativeAction, narrativeInfo, faceVerified, listener));
    nDialog.show();
  }

  /**
   * Either argument may be null; each non-null one is dismissed.
   */
  private void dismissBoth(DialogInterface pDialog, DialogInterface mDialog) {
    if (pDialog != null) {
      pDialog.dismiss();
    }
    if (mDialog != null) {
      mDialog.dismiss();
    }
  }
}
