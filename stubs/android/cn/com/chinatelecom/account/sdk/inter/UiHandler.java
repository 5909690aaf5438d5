/*
 * Stand-in for the China Telecom one-key login SDK: lets the app's click handler find the page's
 * views and go on with the login.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface UiHandler {
    void continueExecution();

    View findViewById(int id);
}
