/*
 * Checks support utilities: resource lookup by name, the options that build the user agent and
 * main directory, placeholder styling in formatted strings, preference storage and MD5. setUp only
 * builds an AlContext.Options over the Robolectric application and never calls init, so the
 * lookups here run before init.
 */
package cn.m4399.operate.support;

import android.text.SpannedString;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.util.Pair;

import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.support.security.Sign;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Before
    public void setUp() {
        // The options object is discarded; constructing it is the only setup.
        new AlContext.Options(RuntimeEnvironment.getApplication());
    }

    @Test
    public void resourcesAreFoundByNameBeforeInit() {
        // A known name resolves to its text, while a name with no resource gives 0 rather than
        // throwing.
        assertEquals("网络请求超时，请稍后重试", Res.getString(Res.string("m4399_network_error_timeout")));
        assertNotEquals(0, Res.style("m4399.Theme.Dialog.Base"));
        // The dimension is declared as 304 dp, so its pixel size must equal dip2px(304) at the
        // test density.
        int dimen = Res.dimen("m4399_dialog_width_304");
        assertEquals(Res.dip2px(304), Res.getDimen(dimen));
        assertEquals(0, Res.string("no_such_name"));
    }

    @Test
    public void optionsKeepEveryUserAgentPartAndPutTheMainDirInExternalFiles() {
        // userAgent can be given more than once; the parts are joined with one space in call
        // order. sdkProgramName names the subfolder of the external files dir that mainDir
        // returns.
        AlContext.Options options = new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("sdk")
                .userAgent(new UserAgent("first")).userAgent(new UserAgent("second"));
        assertEquals("first second", options.userAgent());
        assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/sdk", options.mainDir());
    }

    @Test
    public void spanFormatStylesEachPlaceholder() {
        StrikethroughSpan strike = new StrikethroughSpan();
        SpannedString text = new SpannedString(AlText.spanFormat(Res.string("m4399_ope_upd_fmt_patch_size"),
                new Pair<>("1.0M", new CharacterStyle[0]), new Pair<>("9.0M", new CharacterStyle[]{strike})));
        // Each pair fills one placeholder in order. 'Download size: 1.0M ' is 20 characters, so
        // the strike span starts at index 20 and covers only 9.0M.
        assertEquals("Download size: 1.0M 9.0M", text.toString());
        assertEquals(20, text.getSpanStart(strike));
    }

    @Test
    public void preferencesKeepValues() {
        // The default comes back while the key is unset. Values set later are read back through
        // the boolean getter, the default file's long getter and the separate 'fab' file.
        assertTrue(SdkPreference.get("KEY_FILE_CHOOSER_SHOW_GRANT", true));
        SdkPreference.set("KEY_FILE_CHOOSER_SHOW_GRANT", false);
        assertFalse(SdkPreference.get("KEY_FILE_CHOOSER_SHOW_GRANT", true));
        SdkPreference.set("key_expire_notice_time", 1700000000L);
        assertEquals(1700000000L, SdkPreference.instance().getLong("key_expire_notice_time", 0));
        SdkPreference.instance("fab").putFloat("pctX", 0.25f).apply();
        assertEquals(0.25f, SdkPreference.instance("fab").getFloat("pctX", -1f), 0f);
    }

    @Test
    public void md5IsLowerCaseHex() {
        // The known MD5 of "abc", written as 32 lower-case hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Sign.md5("abc"));
    }
}
