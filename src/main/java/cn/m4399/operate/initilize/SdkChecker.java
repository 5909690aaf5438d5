/*
 * Reads the game's own package info with its permissions and activities, and compares it with the
 * names the init issue setting lists. Each listed permission that is not requested, and each
 * listed activity that is not declared, becomes a CheckIssue. Every issue is logged as a warning.
 * The issues dialog, which gets the setting for its help links, is shown only in debug, only when
 * there is at least one issue and only when the activity is valid.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.AlChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the game's integration against what the server config asks for: each permission and
 * activity it names must be declared in the game's manifest. Missing ones are listed in
 * {@link InitIssuesDialog}, each with its help page.
 */
class SdkChecker {
    private final Context context;
    private final boolean debug;
    private final ProviderConfig.InitIssueSetting setting;

    SdkChecker(Context context, boolean debug, ProviderConfig.InitIssueSetting setting) {
        this.context = context;
        this.debug = debug;
        this.setting = setting;
    }

    void check(Activity activity) {
        List<CheckIssue> issues = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES);
            // A package that requests no permissions gives a null array, which is treated as an
            // empty list, so every listed permission then counts as missing.
            List<String> declared = info.requestedPermissions == null ? new ArrayList<String>()
                    : Arrays.asList(info.requestedPermissions);
            for (String permission : setting.permissions) {
                if (!declared.contains(permission)) {
                    issues.add(new CheckIssue(permission, "permission"));
                }
            }
            List<String> activities = new ArrayList<>();
            for (ActivityInfo a : info.activities == null ? new ActivityInfo[0] : info.activities) {
                // ActivityInfo.name holds the full class name, so the setting must list activities
                // in the same form.
                activities.add(a.name);
            }
            for (String name : setting.activities) {
                if (!activities.contains(name)) {
                    issues.add(new CheckIssue(name, "activity"));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only getPackageInfo throws here, so the issue list is still empty and no issue is
            // reported.
            OperateInitializer.logger.e("sdk check failed: {0}", e);
        }
        for (CheckIssue issue : issues) {
            OperateInitializer.logger.w("VENDOR OPERATE WARNING: " + issue.kind + " not declared: " + issue.title);
        }
        if (debug && !issues.isEmpty() && AlChecker.isActivityValid(activity)) {
            new InitIssuesDialog(activity, issues, setting).show();
        }
    }

    static class CheckIssue {
        final String title;
        final String kind;

        CheckIssue(String title, String kind) {
            this.title = title;
            this.kind = kind;
        }

        String buildUrl(String helpUrl) {
            // Example: kind permission with title android.permission.CAMERA appends
            // permission=android.permission.CAMERA to the help page's query.
            return Uri.parse(helpUrl).buildUpon().appendQueryParameter(kind, title).build().toString();
        }
    }
}
