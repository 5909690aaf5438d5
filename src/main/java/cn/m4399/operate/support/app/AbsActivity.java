/*
 * Generic host activity. A Launcher fills an intent with the fragment class name, an optional
 * theme and string or bundle args, then starts the host with the configured start animations. The
 * activity applies the theme, inflates its layout and builds the named fragment with all intent
 * extras as its arguments. replaceFragment swaps later screens into the same container.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

/**
 * Hosts one fragment in m4399_ope_fragment_container, started through {@link #Launcher}. Back
 * presses go to the fragment first; finishing tells it {@link AbsFragment#onActivityFinish()}.
 */
public class AbsActivity extends FragmentActivity {
    static final String KEY_FRAGMENT = "AbsActivity.KEY_FRAGMENT";
    static final String KEY_THEME = "AbsActivity.KEY_THEME";

    public static Launcher Launcher(Activity from, Class<? extends Activity> host) {
        return new Launcher(from, host);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme order is the intent's theme, then Options.theme, else the manifest's. setTheme
        // must run before super.onCreate so the window uses it.
        int theme = getIntent().getIntExtra(KEY_THEME, 0);
        if (theme == 0 && AlContext.options() != null) {
            theme = AlContext.options().theme;
        }
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setContentView(Res.layout("m4399_ope_support_activity"));

        String fragment = getIntent().getStringExtra(KEY_FRAGMENT);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null && fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(Res.id("m4399_ope_fragment_container"),
                            Fragment.instantiate(this, fragment, getIntent().getExtras()))
                    .commit();
        }
    }

    public void replaceFragment(AbsFragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(Res.id("m4399_ope_fragment_container"), fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // commitAllowingStateLoss lets a replace run after state is saved, at the cost of losing
        // it if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    private Fragment current() {
        return getSupportFragmentManager().findFragmentById(Res.id("m4399_ope_fragment_container"));
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = current();
        // A fragment that returns true has consumed the press; otherwise the back stack pops or
        // the activity finishes.
        if (fragment instanceof AbsFragment && ((AbsFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        Fragment fragment = current();
        if (fragment instanceof AbsFragment) {
            ((AbsFragment) fragment).onActivityFinish();
        }
        super.finish();
        if (AlContext.options() != null) {
            // Runs after super.finish(), where overridePendingTransition takes effect for the exit
            // animation.
            overridePendingTransition(AlContext.options().finishInAnim, AlContext.options().finishOutAnim);
        }
    }

    public static class Launcher {
        private final Activity from;
        private final Intent intent;

        Launcher(Activity from, Class<? extends Activity> host) {
            this.from = from;
            this.intent = new Intent(from, host);
        }

        public Launcher theme(int theme) {
            intent.putExtra(KEY_THEME, theme);
            return this;
        }

        public Launcher fragment(Class<? extends Fragment> fragment) {
            intent.putExtra(KEY_FRAGMENT, fragment.getName());
            return this;
        }

        public Launcher arg(String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        /**
         * The whole bundle is copied into the extras, so its keys share one namespace with
         * KEY_FRAGMENT and KEY_THEME.
         */
        Launcher args(Bundle args) {
            intent.putExtras(args);
            return this;
        }

        public void start() {
            from.startActivity(intent);
            if (AlContext.options() != null) {
                from.overridePendingTransition(AlContext.options().startInAnim, AlContext.options().startOutAnim);
            }
        }
    }
}
