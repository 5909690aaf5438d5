package cn.m4399.operate.main.upgrade;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.io.File;

import org.json.JSONObject;

/**
 * The game's latest release as the upgrade check answers it.
 */
public class GameUpgradeInfo implements UpgradeInfo, ResponseModel {
    private int code;
    private String desc;
    private int versionCode;
    /**
     * The empty defaults keep the text non-null in the blank info a failed check gets.
     */
    private String versionName = "";
    private String message = "";
    private long dateline;
    private boolean compel;
    private boolean boxButton;
    /**
     * Package-private for UpgradeLauncher, which downloads from them.
     */
    String apkUrl;
    String apkMd5;
    private long apkSize;

    /**
     * Set on every check result, failed or not. It returns this for chaining.
     */
    public GameUpgradeInfo setCode(int code) {
        this.code = code;
        return this;
    }

    public GameUpgradeInfo setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        return new JSONLint().same(200, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject json) {
        versionCode = json.optInt("version_code");
        versionName = json.optString("version_name");
        message = json.optString("message");
        // The server gives seconds.
        dateline = json.optLong("dateline") * 1000;
        // Only exactly 1 counts; a missing field gives 0.
        compel = json.optInt("compel") == 1;
        boxButton = json.optInt("box_upgrade") == 1;
        apkUrl = json.optString("apk_url");
        apkMd5 = json.optString("apk_md5");
        apkSize = json.optLong("apk_size");
    }

    public boolean needUpgrade() {
        // A failed check leaves versionCode 0, so this is false unless a release is newer than the
        // installed one.
        return versionCode > App.versionCode();
    }

    public boolean isCompel() {
        return compel;
    }

    public boolean gameBoxButtonVisibility() {
        return boxButton;
    }

    public String upgradeMsg() {
        return message;
    }

    /**
     * Release time in milliseconds.
     */
    public long dateline() {
        return dateline;
    }

    public String apkVersionName() {
        return versionName;
    }

    public long apkSizeByte() {
        return apkSize;
    }

    /**
     * Patches need the native merge library, which this build lacks, so the whole package is
     * always downloaded.
     */
    public boolean hasPatch() {
        return false;
    }

    public long patchSizeByte() {
        return 0;
    }

    /**
     * Bytes of the new package on disk.
     */
    public long upgradeSize() {
        // 0 before the file exists. A partial download counts its bytes so far.
        return apkFile().length();
    }

    /**
     * True when the whole package of this release is on disk already.
     */
    public boolean havePreparedFile() {
        // An unknown size (0) never counts as prepared. Only the length is compared here.
        return apkSize > 0 && apkFile().length() == apkSize;
    }

    File apkFile() {
        // Each release has its own file. For example, versionCode 120 maps to upgrade/120.apk
        // under mainDir.
        return new File(AlContext.options().mainDir(), "upgrade" + File.separator + versionCode + ".apk");
    }
}
