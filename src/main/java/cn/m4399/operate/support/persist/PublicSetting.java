/*
 * Reads one integer from a hand-edited properties file, loading the file again on every call.
 */
package cn.m4399.operate.support.persist;

import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings put by hand (e.g. test environment switches) in "public_setting.properties" in the
 * app's external files dir.
 */
public final class PublicSetting {

    public static int get(String key, int def) {
        File file = new File(AlContext.appContext().getExternalFilesDir(null), "public_setting.properties");
        // A missing file, a read failure or a value that is not an integer all yield def. The
        // value is trimmed first, so "level = 2 " gives 2.
        if (!file.isFile()) return def;
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            Properties properties = new Properties();
            properties.load(input);
            return Integer.parseInt(properties.getProperty(key, String.valueOf(def)).trim());
        } catch (Exception e) {
            return def;
        } finally {
            SdkIO.close(input);
        }
    }
}
