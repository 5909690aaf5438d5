/*
 * Robolectric tests that play the launcher's script jobs the way the game script calls them,
 * through the AppRun helper: each job is asked for by its type name with a JSON or plain argument,
 * and the answer is checked for an empty err and the expected data. The effect on the device is
 * then read back through Robolectric shadows: toasts, the clipboard, started intents, files, the
 * content resolver and Bugly. Each test starts its own AppRun. Device state that a job reads, such
 * as the battery broadcast, the network or the accelerometer, is set up before the job is asked.
 */
package org.egret.launcher.king4399;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.bugly.crashreport.CrashReport;

import org.egret.launcher.king4399.zxing.android.CaptureActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's script jobs that need no SDK, each played as the game script calls it. */
@RunWith(RobolectricTestRunner.class)
public class ScriptJobsTest {
    /**
     * Parses the short JSON the tests write, with unquoted keys and single-quoted strings, which
     * fastjson accepts by default.
     */
    private static JSONObject o(String json) {
        return JSON.parseObject(json);
    }

    /**
     * Fails the test at once if the job reports any error, since err must be the empty string. It
     * then returns the raw data value, so callers compare it against a Boolean, Integer, String or
     * null as the job answered.
     */
    private static Object data(AppRun run, String type, Object data) {
        JSONObject answer = run.ask(type, data);
        assertEquals("", answer.getString("err"));
        return answer.get("data");
    }

    @Test
    public void deviceCallsReadAndDriveTheDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A sticky battery broadcast with level 42 is what updateBattery is expected to report
        // back.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        // A connected Wi-Fi network is made the active one, so updateConnectType is expected to
        // answer "wifi".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppRun run = AppRun.start();
        assertEquals(true, data(run, "toast", o("{content:'hi',duration:0}")));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        data(run, "copyText", "code-123");
        assertEquals("code-123", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals(42, data(run, "updateBattery", o("{}")));
        assertEquals("wifi", data(run, "updateConnectType", null));
        // The launcher's own package is expected to count as installed.
        assertEquals(true, data(run, "isApkInstalled", "com.xm4399.hdczjh2.m4399"));
        // The game-center activity is not yet registered, so the first check gives false.
        assertEquals(false, data(run, "is4399YXHInstalled", null));
        ComponentName box = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.Main");
        // Registering the activity with a MAIN/LAUNCHER filter makes it resolvable. After this the
        // same check gives true, and open4399YXH is expected to start exactly this component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(box);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(box, launcher);
        assertEquals(true, data(run, "is4399YXHInstalled", null));
        // getNextStartedActivity consumes the recorded intents in order, so each check below reads
        // the intent started by the call just before it.
        ShadowActivity started = shadowOf(run.activity);
        assertEquals(true, data(run, "open4399YXH", null));
        assertEquals(box, started.getNextStartedActivity().getComponent());
        assertEquals(true, data(run, "openIntentUrl", "https://example.org/gift"));
        assertEquals(Uri.parse("https://example.org/gift"), started.getNextStartedActivity().getData());
    }

    @Test
    public void rotationFollowsTheSensorOnlyWhileSwitchedOn() throws Exception {
        // The accelerometer is added before AppRun starts, so the activity has a sensor to listen
        // to.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AppRun run = AppRun.start();
        int before = run.activity.getRequestedOrientation();
        Runnable upsideDown = () -> { // 178, 180, 182 degrees: the config asks for 2 readings in a row
            for (int i = -1; i <= 1; i++)
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[]{0.3f * i, -9.8f, 0}).setTimestamp(i).build());
        };
        // Rotation is gated by two separate switches. The orientation must stay unchanged while
        // switchAutoRotate is off and while setAutoRotation is false, and it follows the sensor
        // only once both are on.
        data(run, "switchAutoRotate", "off");
        upsideDown.run();
        data(run, "switchAutoRotate", "on");
        data(run, "setAutoRotation", false);
        upsideDown.run();
        assertEquals(before, run.activity.getRequestedOrientation());
        data(run, "setAutoRotation", true);
        upsideDown.run();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, run.activity.getRequestedOrientation());
    }

    @Test
    public void shareAndSaveHandOverTheScriptsImages() throws Exception {
        AppRun run = AppRun.start();
        ShadowActivity started = shadowOf(run.activity);
        // The text share is expected to open a chooser: dialogTitle becomes the chooser title, and
        // the wrapped send intent carries the content as its text.
        data(run, "yeer_shareText", o("{content:'join me',title:'t',dialogTitle:'Share to'}"));
        Intent chooser = started.getNextStartedActivity();
        assertEquals("Share to", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("join me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The pixel data arrives in chunks of comma-separated RGBA numbers. reset starts the
        // buffer, push appends, and show builds the image. The trailing comma here lets the two
        // chunks join into 8 numbers, which is two pixels for a 2×1 image: 255,0,0,255 gives
        // 0xffff0000 (red) and 0,0,255,255 gives 0xff0000ff (blue).
        data(run, "yeer_shareIamgeBitmapAsync", o("{state:'reset',data:'255,0,0,255,'}"));
        data(run, "yeer_shareIamgeBitmapAsync", o("{state:'push',data:'0,0,255,255'}"));
        data(run, "yeer_shareIamgeBitmapAsync", o("{state:'show',width:2,height:1,imgEncode:'png',content:'c',"
                + "packageName:'com.example.chat',className:'com.example.chat.Share'}"));
        // With packageName and className given, the send intent targets that component directly.
        // The PNG is written to cache/share/share.png and handed over through a FileProvider
        // content URI.
        Intent send = started.getNextStartedActivity();
        assertEquals("com.example.chat.Share", send.getComponent().getClassName());
        assertEquals(Uri.parse("content://com.xm4399.hdczjh2.m4399.fileProvider/share/share.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        File file = new File(run.activity.getCacheDir(), "share/share.png");
        byte[] png = Files.readAllBytes(file.toPath());
        Bitmap shared = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(0xffff0000, shared.getPixel(0, 0));
        assertEquals(0xff0000ff, shared.getPixel(1, 0));

        // The file is deleted first, so the check below proves that the base64 share writes it
        // again. The data-URL prefix in front of the base64 is expected to be accepted. This share
        // names no package, so it goes through a chooser, and its stream is read from the wrapped
        // intent.
        file.delete();
        data(run, "yeer_shareIamgeBase64", o("{data:'data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP) + "',imgEncode:'png'}"));
        assertEquals(send.getParcelableExtra(Intent.EXTRA_STREAM), ((Intent) started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));

        // Four numbers make one pixel of the 1×1 image. The job answers with the saved path and
        // toasts it.
        String saved = (String) data(run, "yeer_saveBitmpToFile", o("{data:'1,2,3,255',width:1,height:1,dirName:'shots',fileName:'a.png',picEncode:'png'}"));
        assertTrue(new File(saved).isFile());
        assertEquals("保存到 " + saved, ShadowToast.getTextOfLatestToast());
        // Three numbers fall short of one RGBA pixel for a 1×1 image. The job still reports no
        // error, but it answers with an empty path.
        assertEquals("", data(run, "yeer_saveBitmpToFile", o("{data:'1,2,3',width:1,height:1,dirName:'shots',fileName:'b.png'}")));

        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The gallery insert is expected to write to the first media URI, so its bytes are
        // captured here to prove something was written.
        shadowOf(run.activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), gallery);
        // deleteSrc:true means the file saved on the way is expected to be gone once it has been
        // copied to the gallery.
        String kept = (String) data(run, "yeer_saveImageFileToGallery", o("{data:'1,2,3,255',width:1,height:1,dirName:'shots',"
                + "fileName:'c.png',picEncode:'png',desc:'d',deleteSrc:true}"));
        assertTrue(gallery.size() > 0);
        assertFalse(new File(kept).exists());
        assertEquals("保存成到相册 c.png", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cleanupEmptiesTheAppsFoldersOnly() throws Exception {
        AppRun run = AppRun.start();
        File files = run.activity.getFilesDir(), cache = run.activity.getCacheDir();
        File game = new File(files, "games/g1/res/a.js"), kept = new File(files, "keep.txt");
        File img = new File(cache, "img/x/y.png"), cached = new File(cache, "keep.txt");
        // Each file's folders are created first, and createNewFile must return true, so every file
        // is new at the start of the test.
        for (File f : new File[]{game, kept, img, cached}) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        data(run, "deleteEgretGameCache", null);
        // An empty listing, rather than null, shows that the games folder itself is kept and only
        // its contents are removed.
        assertEquals(0, new File(files, "games").list().length);
        // A path that climbs out of the files folder into the cache folder must delete nothing:
        // all four files are checked to still exist.
        data(run, "deleteAppFileDir", "../" + cache.getName());
        assertTrue(cached.exists() && img.exists() && kept.exists());
        // Only the img subtree under the cache folder is removed, while cache/keep.txt beside it
        // stays.
        data(run, "deleteAppCacheDir", "img");
        assertFalse(img.getParentFile().exists());
        assertTrue(cached.exists());
    }

    @Test
    public void databaseKeepsTheScriptsValuesAcrossStops() throws Exception {
        AppRun run = AppRun.start();
        String at = "dbName:'save',tableName:'slot',version:1";
        // Writing the same id twice keeps one row with the last value, 20.
        data(run, "updateData", o("{" + at + ",id:'gold',value:'10'}"));
        data(run, "updateData", o("{" + at + ",id:'gold',value:'20'}"));
        assertEquals("20", data(run, "findDataByKey", o("{" + at + ",id:'gold'}")));
        run.controller.pause().stop(); // app_stop, then the link closes; the script saves after it
        run.event("app_stop");
        data(run, "updateData", o("{" + at + ",id:'lv',value:'3'}"));
        // getAllData answers a JSON text of id/value rows, here gold then lv. The row saved after
        // the stop is kept along with the earlier one.
        assertEquals("[{\"id\":\"gold\",\"value\":\"20\"},{\"id\":\"lv\",\"value\":\"3\"}]", data(run, "getAllData", o("{" + at + "}")));
        // The answer is the number of rows deleted, here 1. Afterwards the key finds nothing.
        assertEquals(1, data(run, "deleteDataByKey", o("{" + at + ",id:'gold'}")));
        assertNull(data(run, "findDataByKey", o("{" + at + ",id:'gold'}")));
    }

    @Test
    public void scanReadsAQrCodeFromTheCameraOnceItIsAllowed() throws Exception {
        AppRun run = AppRun.start();
        // Without camera permission the scan first asks for it.
        data(run, "scanQRCode", null);
        // Denying with request code 1 toasts the message below.
        run.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("'扫一扫' 无法获取照相机权限", ShadowToast.getTextOfLatestToast());
        // The only intent recorded is the permission request from the first call, so a denial
        // never opens the scanner.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(run.activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(run.activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        data(run, "scanQRCode", null);
        Intent scan = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        // A camera with orientation 90 is registered before CaptureActivity is built, so the
        // activity finds a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake surface holder is driven by hand: calling surfaceCreated is what lets the
        // activity open the camera and start the preview.
        for (SurfaceHolder.Callback c : holder.getCallbacks())
            c.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is sized to the preview the activity chose, so its luma plane lines up with
        // what the decoder expects.
        shadowOf(camera).invokePreviewCallback(frame("game://gift/42", size.width, size.height));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The scan result is handed back to the launcher activity. The test then waits until the
        // engine stub has logged that showScanResult reached the script.
        shadowOf(run.activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        run.waitUntil(() -> org.egret.egretnativeandroid.EgretNativeAndroid.SENT.contains("showScanResult: game://gift/42"));
    }

    /** An NV21 camera frame showing the QR code of text on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds a full-size luma plane followed by interleaved chroma at half resolution in
        // both directions, hence width*height*3/2 bytes. For example, 640×480 gives 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // A chroma of 128 is neutral, so the frame is pure grey levels. The loop below then writes
        // only luma.
        java.util.Arrays.fill(nv21, (byte) 128);
        // Dark modules get luma 0 and everything else gets 255. The 300×300 code sits in the
        // top-left corner, so a preview narrower or shorter than 300 would clip it.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                nv21[y * width + x] = x < 300 && y < 300 && qr.get(x, y) ? 0 : (byte) 255;
        return nv21;
    }

    @Test
    public void forumPageOpensInTheAppsWebView() throws Exception {
        AppRun run = AppRun.start();
        // The page is served from the host named by the remote.host system property.
        String url = System.getProperty("remote.host") + "/forum/index.html";
        data(run, "open4399bbs", url);
        // open4399bbs is expected to start WebViewActivity. Building that activity from the
        // recorded intent shows which URL its WebView loads.
        Intent page = shadowOf(run.activity).getNextStartedActivity();
        Activity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void crashReportsCarryTheScriptsData() throws Exception {
        AppRun run = AppRun.start();
        Context app = RuntimeEnvironment.getApplication();
        // putUserData sets one key. setUserData is expected to store each field of the object as
        // its own key, which is why level can be read back.
        data(run, "bugly_putUserData", o("{key:'server',value:'s1'}"));
        data(run, "bugly_setUserData", o("{role:'mage',level:'12'}"));
        data(run, "bugly_setUserSceneTag", 7);
        data(run, "bugly_setUserId", "u100");
        assertEquals("s1", CrashReport.getUserData(app, "server"));
        assertEquals("12", CrashReport.getUserData(app, "level"));
        assertEquals(7, CrashReport.getUserSceneTagId(app));
        assertEquals("u100", CrashReport.getUserId());
    }

    @Test
    public void keysAndStopReachTheScript() throws Exception {
        AppRun run = AppRun.start();
        // Volume keys are not consumed, so the system still handles them, yet they are forwarded
        // to the script as key_down with their key code.
        assertFalse(run.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, run.event("key_down").getJSONObject("data").getIntValue("keyCode"));
        // Back is consumed and reaches the script as back_keydown.
        assertTrue(run.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        run.event("back_keydown");
        run.controller.pause().stop();
        run.event("app_stop");
    }
}
