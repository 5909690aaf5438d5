package cn.m4399.operate.account;

import android.content.Context;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

/**
 * Forgets the account kept on this device, so the next start does not sign it in again.
 */
public class AccountCleaner {

    /**
     * Replaces the current user with an empty one. The context is not used.
     */
    public static void clean(Context context) {
        SdkProvider.getInstance().setCurrentUser(new UserModel());
    }
}
