package cn.m4399.operate.provider;

import cn.m4399.operate.ActionDispatcher;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * The server's settings for this game, fetched by {@link SdkProvider#init}. Each field is read
 * from the key of its own name in the answer's "result" object.
 */
public class ProviderConfig implements ResponseModel {
    public String gameKey;
    public String gameId;
    public String appKey;
    /** Page of the customer-service desk that violation reports open. */
    public String serviceUrl;
    /** The config-driven exit confirmation (see PopupConfig); none means the game quits at once. */
    public JSONObject exitPopup;
    /**
     * Fill builds each of these nested settings even when its key is missing, so after any fill
     * they are never null; only exitPopup can stay null.
     */
    public InitIssueSetting checkSetting;
    public AppInfo appInfo;
    public LoginSetting loginSetting;
    public UpgradeSetting upgradeSetting;
    public MaintainSetting maintainSetting;
    public GameBoxConfig gameBox;
    public Agreement agreement;
    public AvatarPattern avatarPattern;
    public GameInfo gameInfo;
    public BoxInfo boxInfo;
    public UserCenter userCenter;
    public CouponSetting coupon;
    public FabSetting fab;
    public ShareSetting share;

    /**
     * Only a 200 code together with a "result" object counts as success.
     */
    @Override
    public boolean isSuccess(int status, JSONObject response) {
        return response.optInt("code") == 200 && response.optJSONObject("result") != null;
    }

    /**
     * Fields are filled first; the game box info and the runtime update then read the same JSON
     * object, not the parsed fields.
     */
    @Override
    public void parse(JSONObject json) {
        JsonFields.fill(this, json);
        new GameBoxDownloader().loadGameBoxInfo(json.optJSONObject("gameBoxInfo"));
        ActionDispatcher.updateRuntime(json);
    }

    /**
     * The integration checks the server asks for: manifest permissions and activities the game
     * must declare, shown with a help page when missing.
     */
    public static class InitIssueSetting {
        public String title;
        public String message;
        public String helpUrl;
        /**
         * These start empty so a config without the key still gives a loopable array; fill keeps
         * them when the key is missing.
         */
        public String[] permissions = new String[0];
        public String[] activities = new String[0];
    }

    public static class AppInfo {
        public int boxCount;
        public String forumTopic;
        public boolean hasForum;
    }

    public static class LoginSetting {
        public boolean enabled;
    }

    public static class UpgradeSetting {
        public boolean enabled;
        public boolean skipCheck;
        /** The game upgrades itself and turned the SDK's upgrade off. */
        public boolean disabled;
        /**
         * Filled recursively like the top-level settings, so jumpTexts and its strings are never
         * null after a fill.
         */
        public Texts jumpTexts;

        public static class Texts {
            public String title;
            public String cancelText;
            public String confirmText;
        }
    }

    public static class MaintainSetting {
        public boolean enabled;
        public boolean active;
        public String url;
        public String title;
        public boolean cancelable;
    }

    public static class GameBoxConfig {
        public String title;
        public String buttonText;
        public boolean checkAppInstalled;
        public boolean updateEnabled;
        public boolean preferred;
        public boolean required;
    }

    public static class Agreement {
        public String protocol;
    }

    public static class AvatarPattern {
        public String from;
        public String to;
    }

    public static class GameInfo {
        public String name;
        public String clientId;
        public String team;
    }

    public static class BoxInfo {
        public String id;
        public String forumId;
        public String circleId;
        public String giftId;
        public boolean enabled;
    }

    public static class UserCenter {
        public boolean enabled;
        public String couponEntry;
        public String myCouponEntry;
    }

    public static class CouponSetting {
        public String listUrl;
    }

    public static class FabSetting {
        /** Dragging the ball shows the area that puts it away. */
        public boolean closeEnabled;
    }

    public static class ShareSetting {
        public String title;
        public String content;
        public String url;
    }
}
