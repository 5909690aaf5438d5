package cn.m4399.operate.account;

import cn.m4399.operate.LoginResponse;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;

/**
 * Reads an account check: a failed request is an error, code 200 a pass, any other answered code
 * (10225) an interception.
 */
public class ResultChecker {
    public static boolean isError(AlResult<LoginResponse> result) {
        return !result.success();
    }

    /**
     * isError, isSuccess and isIntercepted are disjoint and together cover every result.
     */
    public static boolean isSuccess(AlResult<LoginResponse> result) {
        return result.success() && result.code() == 200;
    }

    public static boolean isIntercepted(AlResult<LoginResponse> result) {
        return result.success() && result.code() != 200;
    }

    /**
     * Call only on a delivered result. Unlike isSilent, this reads data without a null check.
     */
    public static boolean isBindSkipped(AlResult<LoginResponse> result) {
        return result.data().bindSkip;
    }

    public static boolean isSilent(AlResult<LoginResponse> result) {
        return result.data() != null && result.data().silent;
    }

    public static boolean needsRelogin(AlResult<LoginResponse> result) {
        return result.data() != null && result.data().relogin;
    }

    /**
     * Forgets the last check, e.g. once a popup resolved it.
     */
    public static void clear() {
        SdkProvider.getInstance().getAccountChecker().clear();
    }
}
