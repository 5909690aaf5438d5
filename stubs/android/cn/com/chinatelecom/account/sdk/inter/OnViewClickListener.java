/*
 * Stand-in for the China Telecom one-key login SDK: the app's handler of a view of the auth page.
 */
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface OnViewClickListener {
    void onClick(View view, UiHandler handler);
}
