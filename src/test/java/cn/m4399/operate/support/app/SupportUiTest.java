/*
 * Exercises the SDK's own screens under Robolectric: the exit popup built from a server answer,
 * and pages that UrlRouter sends to OperateActivity. setUp initialises AlContext and starts a
 * plain Activity, which hosts the popup and starts routed pages. The routed tests build
 * OperateActivity from the intent the router started. They then drive its WebView clients by hand,
 * since Robolectric's WebView loads nothing. A file request needs consent first, picked files
 * return to the page's callback, and an HTTP error swaps the web view for the error view.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportUiTest {
    /**
     * A fresh plain activity for each test; it hosts the exit popup and is the context UrlRouter
     * starts from.
     */
    private Activity activity;

    @Before
    public void setUp() {
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("test"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String text(Dialog dialog, String id) {
        // Looks the view up by id name; the view must exist and be a TextView, otherwise this
        // throws.
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    @Test
    public void exitPopupShowsConfirmWithMessageAndButton() throws Exception {
        // The popup shows over an attached activity, so the activity is attached before the answer
        // is handed over.
        SdkProvider.getInstance().attachActivity(activity);
        // A type 3 answer with content and one button. The button name becomes the positive
        // button's text, and tapping it dismisses the dialog.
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
        // The title rides in the URL after '&android-custom-title='. It is cut off, so the page
        // loads the URL without it and the navigation bar shows Help.
        UrlRouter.route(activity, null, "https://page.example/help&android-custom-title=Help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), started.getComponent().getClassName());

        // Robolectric only records started intents, so the host is built from the intent the
        // router asked for.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, started).setup().get();
        assertEquals("Help", ((TextView) host.findViewById(Res.id("m4399_navigation_title"))).getText().toString());
        WebView page = host.findViewById(Res.id("m4399_native_webview"));
        assertEquals("https://page.example/help", shadowOf(page).getLastLoadedUrl());

        // The page asks for a file: consent comes first; declining answers the page with nothing.
        Uri[][] answer = {new Uri[0]};
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // answer[0] starts as an empty array, not null, so assertNull below shows the callback ran
        // with null; the null params give a request with no chooser parameters.
        chrome.onShowFileChooser(page, value -> answer[0] = value, null);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals(Res.getString(Res.string("m4399_webview_file_choose_permission_apply")), text(consent, "m4399_id_tv_title"));
        consent.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        assertNull(answer[0]);
        assertFalse(consent.isShowing());

        // With one page loaded, BACK finishes the host activity.
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    private OperateActivity routed(String url) {
        UrlRouter.route(activity, null, url);
        // Builds and resumes the OperateActivity that the router started from the plain activity.
        return Robolectric.buildActivity(OperateActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void severalPickedFilesReachThePage() {
        OperateActivity host = routed("https://page.example/upload");
        WebView page = host.findViewById(Res.id("m4399_native_webview"));
        Uri[][] answer = {null};
        // The params ask for several images, and their intent allows multiple picks.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> answer[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); }
        });
        // The consent dialog is accepted here, and only then does the picker start.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();

        // The picker was started for result from the host. Its answer returns the two URIs in
        // ClipData rather than in the intent's data.
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://media/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/2")));
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        // Both URIs reach the page callback in pick order.
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1"), Uri.parse("content://media/2")}, answer[0]);
    }

    @Test
    public void httpErrorWithoutReasonShowsTheErrorView() {
        OperateActivity host = routed("https://page.example/missing");
        WebView page = host.findViewById(Res.id("m4399_native_webview"));
        // A main-frame GET for the page the host loaded itself.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://page.example/missing"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // An HTTP/2 answer has no reason phrase.
        WebResourceResponse notFound = new WebResourceResponse("text/html", "UTF-8", null) {
            // The three-argument constructor sets no reason phrase; only the status is overridden,
            // to 404.
            @Override
            public int getStatusCode() { return 404; }
        };
        // The client is called directly, as WebView would on this response. The error container
        // must then show and the web view container hide.
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, request, notFound);
        assertEquals(View.VISIBLE, host.findViewById(Res.id("m4399_webview_error_view_container")).getVisibility());
        assertEquals(View.GONE, host.findViewById(Res.id("m4399_ope_id_webview")).getVisibility());
    }
}
