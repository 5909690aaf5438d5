package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;

import cn.m4399.operate.ActivityGate;
import cn.m4399.operate.MessageModuleRequest;
import cn.m4399.operate.NavBarHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.UserCenterPage;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The floating ball of the process: shown on the current activity once a valid user is notified,
 * put away when the user goes. SDK windows that cover it hide it while they show; a tap opens the
 * user centre.
 */
public class FabController implements ConfigManager.FabListener, Observer {
    public static final JULLogger logger = JUL.getLogger("Fab");
    /**
     * PopWinPosition names in the order of FabConfig.Defaults.position.
     */
    private static final List<String> POSITIONS = Arrays.asList("POS_LEFT", "POS_BOTTOM", "POS_RIGHT", "POS_TOP");
    /**
     * PopLogoStyle names in the order of the ball's icon types.
     */
    private static final List<String> STYLES = Arrays.asList("POPLOGOSTYLE_ONE", "POPLOGOSTYLE_TWO", "POPLOGOSTYLE_THREE");

    public enum ShowSource {FV, USER_CENTER}

    /**
     * The ball shows only while this set is empty. An EnumSet holds a source once, so repeated
     * hides from one source are undone by a single show.
     */
    private final EnumSet<ShowSource> covering = EnumSet.noneOf(ShowSource.class);
    private FabActivityController ball;
    private Activity activity;
    private boolean active;
    private Application watched;

    @Override
    public void update(Observable o, Object data) {
        if (data instanceof UserModel) {
            if (((UserModel) data).isValid()) {
                // Callbacks are registered before the first attach, so later resumes can move the
                // ball.
                watch();
                attach(SdkProvider.getInstance().getActivity());
            } else {
                // The SDK windows of the user who went close with that user (the face-verify
                // dialog dismisses itself on a user change): none covers the ball any more.
                covering.clear();
                release();
            }
        }
    }

    /**
     * Follows the activities: the ball goes to the game's activity when it shows again (e.g. once
     * the login page closed) and goes away with it.
     */
    private void watch() {
        Application app = (Application) AlContext.appContext();
        // A second valid user must not register the lifecycle callbacks again.
        if (app == watched) {
            return;
        }
        watched = app;
        app.registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            @Override
            public void onActivityResumed(Activity a) {
                if (SdkProvider.getInstance().isValid()) {
                    attach(a);
                }
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // The ball keeps only its activity's hash, so activities are matched by hashCode.
                if (ball != null && a.hashCode() == ball.getActivityHash()) {
                    release();
                }
            }
        });
    }

    private void attach(Activity host) {
        // The ball floats over the game, not over the SDK's own pages (login, service, cashier).
        if (!AlChecker.isActivityValid(host) || host instanceof AbsActivity
                || ball != null && ball.getActivityHash() == host.hashCode()) {
            return;
        }
        // Only one ball exists per process; the old one goes before a new one is built.
        release();
        NavBarHelper.updateNavBarState(host);
        OperateConfig config = OperateCenter.getInstance().getConfig();
        // indexOf gives -1 for a name not in the list, which Defaults treats as the default spot.
        FabConfig.defaults.position = POSITIONS.indexOf(config.getPopWinPosition().name());
        ConfigManager.FabParams params = new ConfigManager.FabParams();
        params.activity = activity = host;
        // An unknown style name likewise gives -1.
        params.iconType = STYLES.indexOf(config.getPopLogoStyle().name());
        ball = new FabActivityController(params);
        ball.setListener(this);
        refresh();
        ball.markResumed();
        ball.updateDuration(true, false);
        new MessageModuleRequest().fetch(result -> {
            // The reply can arrive after the ball was released or replaced, so the current ball is
            // checked again here.
            if (ball != null && result.success()) {
                // The badge shows only for a module id not yet marked read; an empty id counts as
                // read.
                ball.setBadgeVisible(!new FabRedDotChecker().isRead(result.data().json().optString("id")));
            }
        });
    }

    /**
     * ball and activity are always cleared together; onFabClick relies on activity being null when
     * there is no ball.
     */
    private void release() {
        if (ball != null) {
            ball.release();
            ball = null;
            activity = null;
        }
    }

    /**
     * Shows the ball unless it was put away or a window covers it; otherwise hides it.
     */
    public void refresh() {
        if (ball == null) {
            return;
        }
        if (FabPrefs.isClosed() || !covering.isEmpty()) {
            ball.hideBall(false);
        } else {
            // Each show re-enables taps that a drag cleared.
            active = true;
            ball.show();
            ball.showViews();
        }
    }

    /**
     * Brings the ball back to its starting spot.
     */
    void restore() {
        // The same conditions as showing: a ball that is put away or covered is not moved.
        if (ball != null && !FabPrefs.isClosed() && covering.isEmpty()) {
            ball.restoreBall();
        }
    }

    /**
     * The window of the source has gone: the ball may come back.
     */
    public void show(ShowSource source) {
        covering.remove(source);
        refresh();
    }

    /**
     * The window of the source shows over the game: the ball keeps out of its way.
     */
    public void hide(ShowSource source) {
        covering.add(source);
        refresh();
    }

    public boolean isShown() {
        // Reflects only the stored switch, not whether a window covers the ball.
        return !FabPrefs.isClosed();
    }

    /**
     * The user centre turns the ball on or off; act and extra are the hints toasted.
     */
    public void update(boolean show, String act, String extra) {
        // With a ball, showHint carries out the switch. Without one, only the stored switch
        // changes.
        if (ball != null) {
            ball.showHint(!show, act, extra);
        } else {
            FabPrefs.setClosed(!show);
        }
        refresh();
    }

    public boolean isSensorEnabled() {
        return FabShakeListener.isActive();
    }

    /**
     * Cleared when the ball is dragged; a touch on the ball's spot counts as a tap only while set.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void onAssistClick() {
        // Assist taps are ignored while a drag has cleared the flag.
        if (active) {
            onFabClick();
        }
    }

    /**
     * A touch on a window over the ball: on the ball's spot it counts as a tap on the ball.
     */
    public void record(MotionEvent event) {
        if (ball != null) {
            ball.onBallTouch(event);
        }
    }

    /**
     * A touch beside the user centre's page closes it.
     */
    public void onOutsideTouch() {
        Activity host = SdkProvider.getInstance().getActivity();
        if (host != null) {
            WindowLayoutHelper.sendCloseBroadcasts(host);
        }
    }

    /**
     * Opens the user centre at a tab of its page.
     */
    public void open(String tab, boolean fromCache) {
        UserCenterPage.open(SdkProvider.getInstance().getActivity(), tab, fromCache);
    }

    @Override
    public void onFabClick() {
        if (activity != null) {
            ActivityGate.launchIfValid(activity, result -> logger.v("user centre: {0}", result.code()));
        }
    }
}
