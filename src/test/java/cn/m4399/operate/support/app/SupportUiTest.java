package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.ExitPopup;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportUiTest {
    private Activity activity;

    @Before
    public void setUp() {
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("test"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    @Test
    public void exitPopupShowsConfirmWithMessageAndButton() throws Exception {
        SdkProvider.getInstance().attachActivity(activity);
        ExitPopup.showExitPopup(new JSONObject("{code:10225,result:{type:3,config:{content:'Leave now?',"
                + "buttons:[{name:'Quit',func:'exit_popup'}]}}}"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Leave now?", text(dialog, "m4399_ope_id_tv_message"));
        assertEquals("Quit", text(dialog, "m4399_id_tv_positive"));
        dialog.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void routedLinkOpensPageInOperateActivityWithUploadConsent() {
        UrlRouter.route(activity, null, "https://page.example/help&android-custom-title=Help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), started.getComponent().getClassName());

        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, started).setup().get();
        assertEquals("Help", ((TextView) host.findViewById(Res.id("m4399_navigation_title"))).getText().toString());
        WebView page = host.findViewById(Res.id("m4399_native_webview"));
        assertEquals("https://page.example/help", shadowOf(page).getLastLoadedUrl());

        // The page asks for a file: consent comes first; declining answers the page with nothing.
        Uri[][] answer = {new Uri[0]};
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        chrome.onShowFileChooser(page, value -> answer[0] = value, null);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals(Res.getString(Res.string("m4399_webview_file_choose_permission_apply")), text(consent, "m4399_id_tv_title"));
        consent.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        assertNull(answer[0]);
        assertFalse(consent.isShowing());

        host.onBackPressed();
        assertTrue(host.isFinishing());
    }
}
