/*
 * Drives SDK startup as a small state machine: idle, initializing and initialized. initialize
 * refuses calls that overlap, and a repeat call with the same game key and the same activity is
 * answered at once. Any other call runs doInitialize, which sets up AlContext once, then logging,
 * then the hidden-API tweak and the native library, and finally starts the provider
 * asynchronously. After the provider succeeds, each step is started from the callback or dialog
 * dismissal of the one before: the optional SDK check, the upgrade check, the maintenance notice,
 * the pad flavor, login restore, background tasks and the pay prefetch. Failures are reported
 * through the global init listener.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.PaySession;
import cn.m4399.operate.ErrorEvent;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PostInitTasks;
import cn.m4399.operate.SdkBootstrap;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AccountCleaner;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.dll.DLL;
import cn.m4399.operate.flavor.pad.PadFlavor;
import cn.m4399.operate.main.upgrade.GameUpgradeInfo;
import cn.m4399.operate.main.upgrade.UpgradeLauncher;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.PublicSetting;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 联运初始化时，执行的操作。
 */
public class OperateInitializer {
    /**
     * API 隐藏反射阈值。
     */
    private static final int HIDDEN_API_SDK_THRESHOLD = 27;
    /**
     * Guards setupAlContext only, separate from initState, so AlContext is built once per process
     * even if initialization runs again.
     */
    private static boolean initialized;

    // Initialize states
    private static final int STATE_IDLE = 0;
    /**
     * Set before the asynchronous work starts, so a second initialize call arriving meanwhile is
     * refused.
     */
    private static final int STATE_INITIALIZING = 1;
    /**
     * Also reached on failure through finishInitialize, so this state does not mean success.
     */
    private static final int STATE_INITIALIZED = 2;

    static {
        // Runs when the class loads, so SDK logging exists before any method here logs.
        AlContext.initLog(SdkProvider.PROGRAM_NAME, "release");
    }

    // 初始化状态，并保证初始化方法串行调用
    protected static int initState = STATE_IDLE;

    /**
     * Host pairs handed to domain recovery together with checkUrls; each switch is reported
     * through onChanged with the old and new host.
     */
    private static final String[][] domainPairs = new String[][]{
            new String[]{"m.sdk-api.example", "ext-sdk.sdk-api2.example"},
            new String[]{"apps.vendor.example", "ext-fcm.fcm-api2.example"},
            new String[]{"sdk-tj.img-cdn.example", "ext-tj-sdk.sdk-api2.example"},
            new String[]{"ptlogin.vendor.example", "extlogin.vendor.example"}
    };
    private static final String[] checkUrls = new String[]{
            "https://m.sdk-api.example/resource/openapiv2/check.html"
    };

    public static JULLogger logger = JUL.getLogger("Initialize");

    /**
     * Returns true after any finishInitialize call, including failed ones.
     */
    public static boolean isInitialized() {
        return initState == STATE_INITIALIZED;
    }

    // 设置 AlContext
    public static void setupAlContext(Activity activity, OperateConfig config) {

        // 只初始化一次
        if (initialized) {
            return;
        }

        // Logging happens before the flag is set, so it occurs only on the first call.
        logger.v(config);

        AlContext.Options options = new AlContext.Options(activity.getApplicationContext());
        options.appId(config.getGameKey())
                .sdkProgramName(SdkProvider.PROGRAM_NAME)
                .sdkDisplayName(Res.getString(Res.string("m4399_ope_init_prompt_sdk_name")))
                .sdkVersion(SdkProvider.version())
                .sdkBuildType("release")
                .authority("operate")

                .userAgent(buildUserAgent())
                .userAgent(OneKeyLoginManager.getInstance().userAgent())

                .theme(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .startInAnim(Res.anim("m4399_ope_support_slide_in_right"))
                .startOutAnim(Res.anim("m4399_ope_support_slide_out_left"))
                .finishInAnim(Res.anim("m4399_ope_support_slide_in_left"))
                .finishOutAnim(Res.anim("m4399_ope_support_slide_out_right"))
                .dialogAnim(Res.style("m4399.Anim.Slide"))

                .compatNotchScreen(config.compatNotch())
                .uploadCrash(true)
                .recoveryDomainGroup(domainPairs, checkUrls, new DomainRecovery.Listener() {
                    @Override
                    public void onChanged(String from, String to) {
                        new ErrorEvent()
                                .type("net.domain_recovery")
                                .put("prev", from)
                                .put("current", to)
                                .report();
                    }
                });

        // The user and property providers are attached only after init.
        AlContext.init(options);

        // Each accessor reads the provider's current user on every call, so later logins are
        // reflected without registering again.
        AlContext.withUser(new AlContext.UserContainer() {
            @Override
            public String id() {
                return SdkProvider.getInstance().getUser().uid;
            }

            @Override
            public String name() {
                return SdkProvider.getInstance().getUser().name;
            }

            @Override
            public String state() {
                return SdkProvider.getInstance().getUser().state;
            }
        });
        AlContext.withProperty(SdkProvider.getInstance());
        // Set last, so an exception earlier in the setup leaves the flag false and a later call
        // tries again.
        initialized = true;
    }

    /**
     * Only the first call has an effect, and later calls are no-ops. Because the state becomes
     * initialized even when success is false, a later initialize call takes the repeat-call path.
     */
    public static void finishInitialize(boolean success, User user) {
        if (isInitialized()) {
            return;
        }
        initState = STATE_INITIALIZED;
        notifyInitFinished(success, user);
    }

    private static void notifyInitFinished(boolean success, User user) {
        OperateCenter.getInstance().getOnInitGlobalListener().onInitFinished(success, user);
    }

    /**
     * The repeat check compares the stored game key with the new one and compares the activities
     * by hashCode.
     */
    public static void initialize(Activity activity, final OperateConfig config) {
        // 正在初始化时，拒绝本次调用
        if (initState == STATE_INITIALIZING) {
            JUL.sLog.v(SdkProvider.PROGRAM_NAME + " is initializing, refuse this time!!!");
            return;
        }

        // 多次初始化时，只在 app id 和 host activity 不一致时再次初始化
        if (initState == STATE_INITIALIZED) {
            String oldAppId = SdkProvider.getInstance().getConfig().gameKey;
            JUL.sLog.v("{0}: {1} had initialized, while current is {2}",
                    SdkProvider.PROGRAM_NAME, oldAppId, config.getGameKey());
            if (oldAppId.equals(config.getGameKey())
                    && activity.hashCode() == SdkProvider.getInstance().getActivity().hashCode()) {
                // On a match, the activity is re-attached and the listener is told again, using
                // the current user's validity. Any mismatch falls through and runs the whole
                // sequence again.
                SdkProvider.getInstance().attachActivity(activity);
                UserModel user = SdkProvider.getInstance().getUser();
                notifyInitFinished(user.isValid(), user.toUser());
                return;
            }
        }

        // 正式开始初始化
        initState = STATE_INITIALIZING;
        doInitialize(activity, config);
    }

    private static void doInitialize(final Activity activity, final OperateConfig config) {
        // AlContext has to exist before LogConfigurer, which reads AlContext.options().
        setupAlContext(activity, config);
        // 初始化日志
        LogConfigurer.initLogger(config.isDebugEnabled());
        // Android P 起关闭隐藏 API 警告
        disableHiddenApiWarning();

        // If the native library cannot be loaded, initialization ends as failed before the
        // provider is touched.
        if (!loadNativeLib()) {
            // SO 库加载失败，则结束初始化
            finishInitialize(false, new User());
            return;
        }

        SdkBootstrap.prepare();

        final SdkProvider provider = SdkProvider.getInstance();
        // Everything after this point runs in the provider callback.
        provider.init(activity, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> ret) {
                if (!ret.success()) {
                    if (config.isForCloud()) {
                        // 云游戏提示语定制
                        ActivityExt.toast(Res.string("m4399_ope_pay_cloud_error_init"));
                        // Cloud builds go back to idle instead of initialized, so initialize can
                        // be called again. The listener is notified directly, because
                        // finishInitialize would mark the state as initialized.
                        initState = STATE_IDLE;
                        notifyInitFinished(false, new User());
                    } else {
                        ActivityExt.toast(Res.string("m4399_ope_init_config_error"));
                        // Outside cloud builds, a config failure is final: the state is marked
                        // initialized, the failure is reported, and the app is force-quit.
                        finishInitialize(false, new User());
                        // 结束游戏
                        App.forceQuit(provider.getActivity());
                    }
                    return;
                }

                // 检查 SDK 接入问题
                if (config.isCheckEnable() && !config.isForCloud()) {
                    new SdkChecker(activity.getApplicationContext(), config.isDebugEnabled(),
                            provider.getConfig().checkSetting)
                            .check(activity);
                } else {
                    logger.v("VENDOR OPERATE WARNING: sdk checker disabled, check developer guide carefully...");
                }

                // For cloud builds initialization ends here, reported as not successful with an
                // empty User, and the upgrade, maintenance and login steps are skipped.
                if (config.isForCloud()) {
                    finishInitialize(false, new User());
                    return;
                }

                checkUpgrade(activity, SdkProvider.getInstance().getConfig());

                // DLL init runs when the built-in implementation is preferred or when the DLL is
                // not active.
                if (DLL.prefBuiltinImpl() || !SdkProvider.getInstance().isDllActive()) {
                    DLL.initOperate(activity);
                }
            }
        });
    }

    /**
     * Settings default to 0, which adds nothing; for example environment 1 and branch 2 give "...
     * Environment:Test-y".
     */
    private static UserAgent buildUserAgent() {
        int environment = PublicSetting.get("server_environment_key", 0);
        int branch = PublicSetting.get("server_branch_key", 0);
        int fcmEnvironment = PublicSetting.get("fcm_environment_key", 0);
        // Values other than 1 to 3 add nothing for each setting.
        String tag = "vendorandroid VendorOperateSDK";
        if (environment == 1) {
            tag += " Environment:Test";
        } else if (environment == 2) {
            tag += " Environment:Lct";
        } else if (environment == 3) {
            tag += " Environment:Gray";
        }
        // The branch suffix is added even when the environment is 0. For example, environment 0
        // and branch 1 give "vendorandroid VendorOperateSDK-x".
        if (branch == 1) {
            tag += "-x";
        } else if (branch == 2) {
            tag += "-y";
        }
        if (fcmEnvironment == 1) {
            tag += " Environment:fcm_test";
        } else if (fcmEnvironment == 2) {
            tag += " Environment:fcm_beiyong";
        } else if (fcmEnvironment == 3) {
            tag += " Environment:fcm_lct";
        }
        return new UserAgent(tag);
    }

    /**
     * Carries the activity and config through the asynchronous upgrade check so the chain can go
     * on to the maintenance step afterwards.
     */
    static class UpgradeCheckListener implements AlListener<GameUpgradeInfo> {
        final Activity activity;
        final ProviderConfig providerConfig;

        UpgradeCheckListener(Activity activity, ProviderConfig providerConfig) {
            this.activity = activity;
            this.providerConfig = providerConfig;
        }

        @Override
        public void onFinished(AlResult<GameUpgradeInfo> ret) {
            // 10501 and 610 go on to maintenance like "no upgrade needed". Any other code, such as
            // a network error, is logged and the flow goes on to maintenance as well.
            switch (ret.code()) {
                case 200:
                    if (ret.data().needUpgrade()) {
                        // When an upgrade is needed, the chain waits for the upgrade dialog to
                        // close and resumes in UpgradeDismissListener.
                        UpgradeLauncher.showDialog(ret.data(), new UpgradeDismissListener(this));
                    } else {
                        showMaintainOrCheck(activity, providerConfig);
                    }
                    break;
                case 10501:
                case 610:
                    showMaintainOrCheck(activity, providerConfig);
                    break;
                default:
                    JUL.sLog.v("Quick check upgrade failed: %s", ret.message());
                    showMaintainOrCheck(activity, providerConfig);
            }
        }

        /**
         * Resumes with the maintenance step however the upgrade dialog is closed.
         */
        static class UpgradeDismissListener implements DialogInterface.OnDismissListener {
            final UpgradeCheckListener owner;

            UpgradeDismissListener(UpgradeCheckListener owner) {
                this.owner = owner;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                showMaintainOrCheck(owner.activity, owner.providerConfig);
            }
        }
    }

    private static void checkUpgrade(final Activity activity, ProviderConfig providerConfig) {
        ProviderConfig.UpgradeSetting upgrade = providerConfig.upgradeSetting;

        // If the check is disabled or set to be skipped, the flow moves straight to the
        // maintenance step.
        if (!upgrade.enabled || upgrade.skipCheck) {
            showMaintainOrCheck(activity, providerConfig);
        } else {
            UpgradeLauncher.checkUpgrade(new UpgradeCheckListener(activity, providerConfig));
        }
    }

    private static void showMaintainOrCheck(final Activity activity, ProviderConfig providerConfig) {
        ProviderConfig.MaintainSetting maintain = providerConfig.maintainSetting;

        // The notice is shown only when maintenance is both enabled and active. When the notice is
        // not cancelable, the flow waits until the page closes it through the bridge.
        if (maintain.enabled && maintain.active) {
            // 展示维护提示，关闭后继续
            MaintainDialog notice =
                    new MaintainDialog(activity, maintain.url, maintain.title, maintain.cancelable);
            notice.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 游戏 Pad
                    initFlavorPad(activity);
                }
            });
            notice.show();
        } else {
            // 游戏 Pad
            initFlavorPad(activity);
        }
    }

    /**
     * The callback ignores the pad result, so login check, background tasks and prefetch run
     * whether or not the pad set-up succeeded.
     */
    private static void initFlavorPad(final Activity activity) {
        // 游戏 Pad
        PadFlavor.init(activity, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> ret) {

                // 登录检测
                checkLogin(activity);

                // 后台初始化组件
                new PostInitTasks().execute();

                // The pay session is prefetched only when login is enabled in the provider config.
                if (SdkProvider.getInstance().getConfig().loginSetting.enabled) {
                    PaySession.instance().prefetch();
                }
            }
        });
    }

    private static void checkLogin(final Activity activity) {
        // 登录检测
        SdkProvider.getInstance().restoreLogin(activity, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                // Only an invalid restored user is acted on here: initialization ends as failed
                // and stored account data is cleared. A valid user gets no handling in this
                // callback.
                if (!result.data().isValid()) {
                    // 自动登录失败，结束初始化并清除账号信息
                    finishInitialize(false, new User());
                    AccountCleaner.clean(activity);
                }
            }
        });
    }

    private static boolean loadNativeLib() {
        // Throwable is caught so that an UnsatisfiedLinkError ends as a false result rather than a
        // crash.
        try {
            System.loadLibrary("m4399OperateSDKNative");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 关闭 Android P 起的隐藏 API 警告提示。
     */
    private static void disableHiddenApiWarning() {
        try {
            // A threshold of 27 means this runs from API 28, which is Android P, upward.
            if (Device.SDK_INT > HIDDEN_API_SDK_THRESHOLD) {
                Class cls = Class.forName("android.content.pm.PackageParser$Package");
                Constructor constructor = cls.getDeclaredConstructor(String.class);
                constructor.setAccessible(true);

                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Method currentActivityThread = activityThread.getDeclaredMethod("currentActivityThread");
                currentActivityThread.setAccessible(true);
                // currentActivityThread is static, so it is invoked with a null receiver.
                Object thread = currentActivityThread.invoke(null);

                Field mHiddenApiWarningShownField = activityThread.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShownField.setAccessible(true);
                // Marks the warning as already shown on the current ActivityThread. Any reflection
                // failure is swallowed and startup continues.
                mHiddenApiWarningShownField.setBoolean(thread, true);
            }
        } catch (Throwable ignored) {
        }
    }
}
