/*
 * Hosts the recharge flow and closes itself when the SDK provider sends a user change. onCreate
 * applies the configured orientation, sets the session entry type to -1 and subscribes to
 * SdkProvider. update finishes the activity on any UserModel notification. onDestroy releases the
 * pay session and unsubscribes, and a flag keeps that from running twice.
 */
package cn.m4399.operate.recharge;

import android.os.Bundle;

import cn.m4399.operate.PaySession;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.Observable;
import java.util.Observer;

public class RechargeActivity extends AbsActivity implements Observer {
    /**
     * Set after the first release, so a repeated call neither releases the session nor removes the
     * observer a second time.
     */
    private boolean unregistered;

    private void unregisterObservers() {
        if (!unregistered) {
            PaySession.instance().release();
            unregistered = true;
            SdkProvider.getInstance().deleteObserver(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate; skipped when no config is available.
        if (OperateCenter.getInstance().getConfig() != null) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig()
                    .getOrientation());
        }

        super.onCreate(savedInstanceState);

        // Without an app context the recharge can't go on, so close right away.
        if (AlContext.appContext() == null) {
            finish();
            return;
        }

        // ChannelFragment.onBackPressed shows its retain dialog only when this type is -1, so
        // entering through this activity enables it.
        PaySession.instance().getEntry().setType(-1);

        SdkProvider.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterObservers();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof UserModel) {
            finish();
        }
    }
}
