/*
 * Static helpers for the launcher. They build maps and URL query strings, collect device and
 * package details, read network state, hold the current auto-rotation listener and hide the soft
 * keyboard. getConfigUrlParams is the main path: it starts from getSystemInfo, adds os and a
 * random rand_, merges the caller's params and encodes the result with buildUrlGetParams.
 * createAutoRotaion records the listener it enables so that onDestroy can disable and clear it.
 */
package org.egret.launcher.king4399;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class Utils {
    /**
     * Volatile, so a listener stored on one thread is visible to others. It holds only the most
     * recent listener from createAutoRotaion.
     */
    public static volatile MyOrientoinListener curOrientoinListener=null;
    /**
     * Reads the arguments as key-value pairs, and every key must be a String. A trailing unpaired
     * value is dropped, a repeated key keeps its last value, and a null value throws because
     * Hashtable rejects nulls. For example, ("a", 1, "b") gives {a=1}.
     */
    public static Hashtable<String, Object> createMap(Object... values) {
        Hashtable<String, Object> retval = new Hashtable<String, Object>();
        for (int i = 0; i < values.length - 1; i += 2)
            retval.put((String) values[i], values[i + 1]);
        return retval;
    }

    /**
     * Returns "" instead of null when the package lookup fails.
     */
    public static String getApkPkgName(Activity activity) {
        String apkPkgName = "";
        try {
            PackageManager pkManager = activity.getPackageManager();
            PackageInfo packInfo = pkManager.getPackageInfo(activity.getPackageName(), 0);
            apkPkgName = packInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkPkgName;
    }

    /**
     * Returns a mutable HashMap, so getConfigUrlParams can add to it. Key order is unspecified.
     */
    public static Map getSystemInfo(Activity activity) {
        Map data = new HashMap();
        data.put("os_version", Build.VERSION.RELEASE); //Android版本号
        data.put("phone_model", Build.MODEL);
        data.put("phone_brand", Build.BRAND);
        data.put("phone_product", Build.PRODUCT);
        data.put("apk_pkgname", Utils.getApkPkgName(activity));
        data.put("apk_version_name", BuildConfig.VERSION_NAME);
        return data;
    }

    /**
     * Joins key=value pairs with "&" and URL-encodes values but not keys. idx counts entries so no
     * "&" follows the last pair. For example, {a=1, b="x y"} gives "a=1&b=x+y" in map order. An
     * empty map gives "".
     */
    public static String buildUrlGetParams(Map<String, Object> data) {
        StringBuilder p = new StringBuilder();
        Set<String> keys = data.keySet();
        int idx = 0;
        for (String key : keys) {
            p.append(key + "=" + URLEncoder.encode(data.get(key).toString()));
            if (idx < keys.size() - 1)
                p.append("&");
            idx++;
        }
        return p.toString();
    }

    /**
     * Caller params are applied last, so a caller key such as os overrides the default set here.
     * rand_ is a fresh random number, so each generated URL differs.
     */
    public static String getConfigUrlParams(Activity activity, Map<String, Object> params) {
        Map data = Utils.getSystemInfo(activity);
        data.put("os", "android");
        data.put("rand_", String.valueOf(Math.random()));
        if (params != null) {
            for (String key : params.keySet()) {
                data.put(key, params.get(key));
            }
        }
        return buildUrlGetParams(data);
    }

    /**
     * Returns the active network's type name, or "" when no network is active.
     */
    public static String getNetworkName(Context context) {
        String retval = "";
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            retval = activeNetworkInfo.getTypeName();
        }
        return retval;
    }

    /**
     * Returns false when no network is active.
     */
    public static boolean getNetworkIsAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isAvailable();
        }
        return false;
    }
    /**
     * The listener is enabled at once and stored in curOrientoinListener so onDestroy can later
     * disable it.
     */
    public static MyOrientoinListener createAutoRotaion(Activity activity)
    {
        MyOrientoinListener autoOrientaionListener = new MyOrientoinListener(activity);
        autoOrientaionListener.enable();
        curOrientoinListener=autoOrientaionListener;
        return  autoOrientaionListener;
    }
    /**
     * Clearing the field makes a second call do nothing.
     */
    public  static void  onDestroy()
    {
        if(curOrientoinListener!=null)
        {
            curOrientoinListener.disable();
            curOrientoinListener=null;
        }
    }
    /**
     * Does nothing unless the input method is active and the focused view has a window token.
     */
    public static void hintKeyBoard(Activity activity) {
        //拿到InputMethodManager
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //如果window上view获取焦点 && view不为空
        if (imm.isActive() && activity.getCurrentFocus() != null)
        {
            //拿到view的token 不为空
            if (activity.getCurrentFocus().getWindowToken() != null)
            {
                //表示软键盘窗口总是隐藏，除非开始时以SHOW_FORCED显示。
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
