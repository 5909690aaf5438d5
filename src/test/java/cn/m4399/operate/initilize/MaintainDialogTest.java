/*
 * Builds a MaintainDialog by hand on a bare activity, with no AppRun involved. It checks that a
 * page whose title reports an error swaps the web view for the error view, and that the error
 * view's close button dismisses the dialog.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaintainDialogTest {

    @Test
    public void failedPageShowsErrorViewAndCloses() {
        // AlContext is set up with the application before the dialog is built and before any Res
        // id lookup.
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("test"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaintainDialog dialog = new MaintainDialog(activity, "https://notice.example/maintain", "Maintenance", true);
        dialog.show();

        WebView page = dialog.findViewById(Res.id("m4399_native_webview"));
        // The dialog loads its URL as soon as it shows, with the error view hidden at first.
        assertEquals("https://notice.example/maintain", shadowOf(page).getLastLoadedUrl());
        View error = dialog.findViewById(Res.id("m4399_webview_error_view_container"));
        assertEquals(View.GONE, error.getVisibility());

        // The server answers with an error page: its title marks the load as failed.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "404 Not Found");
        assertEquals(View.VISIBLE, error.getVisibility());
        // After the failed title, the error view takes the place of the web view container.
        assertEquals(View.GONE, dialog.findViewById(Res.id("m4399_ope_id_webview")).getVisibility());

        dialog.findViewById(Res.id("m4399_ope_id_net_error_iv_close")).performClick();
        assertFalse(dialog.isShowing());
    }
}
