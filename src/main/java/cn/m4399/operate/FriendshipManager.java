package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.ChainedMap;

/**
 * Process-wide entry point for friendship calls. Each call checks its inputs and the user before
 * passing the work to a helper.
 */
public class FriendshipManager {

    private static final FriendshipManager INSTANCE = new FriendshipManager();

    private final FriendListLoader<FriendshipModel> friendshipList = new FriendListLoader<>();
    private final FriendshipQuery friendshipInfo = new FriendshipQuery();
    private final FriendshipEditor friendshipAction = new FriendshipEditor();
    private final FriendApplicationHandler applicationHandler = new FriendApplicationHandler();

    public static FriendshipManager getInstance() {
        return INSTANCE;
    }

    /**
     * Query the friendship between the current user and the said user.
     *
     * @param targetUid The user id of the said user.
     * @param listener  The data listener for friendship info queried.
     */
    public void queryFriendship(String targetUid, OpeDataListener<FriendshipModel> listener) {
        if (checkParams(listener, targetUid)) {
            friendshipInfo.query(targetUid, listener);
        }
    }

    /**
     * Remove the friend specified by the user id.
     *
     * @param targetUid The user id of the said user.
     * @param listener  Callback when the operation is done.
     */
    public void removeFriendship(String targetUid, OpeDataListener<Void> listener) {
        if (checkParams(listener, targetUid)) {
            friendshipAction.remove(targetUid, listener);
        }
    }

    /**
     * Query a page of the friends list of current user by type.
     *
     * @param type     The type of friends list.
     * @param page     The page to query.
     * @param listener Callback when the operation is done.
     */
    public void queryFriendshipPage(
            int type, int page,
            OpeDataListener<FriendshipModel> listener
    ) {
        // The int type is turned into a string so it can pass the same non-empty check as user
        // ids; it is never empty, so only the listener and user checks matter here.
        String typeValue = String.valueOf(type);

        if (checkParams(listener, typeValue)) {
            ChainedMap params = new ChainedMap<>()
                    .chain("type", typeValue)
                    .chain("page", page);

            friendshipList.load(params, listener);
        }
    }

    /**
     * Request adding a friend via user id.
     *
     * @param targetUid The user id.
     * @param listener  Callback if the operation is done.
     */
    public void requestFriendship(String targetUid, OpeDataListener<Void> listener) {
        if (checkParams(listener, targetUid)) {
            friendshipAction.request(targetUid, listener);
        }
    }

    /**
     * Handle the friend application of the given user.
     *
     * @param activity  The activity to attach to.
     * @param targetUid The user id who requests add friends.
     * @param listener  Callback if the operation is done.
     */
    public void handleFriendship(
            Activity activity,
            String targetUid,
            OpeDataListener<Void> listener
    ) {
        // Checked before the parameters, so an invalid activity logs and returns without calling
        // the listener.
        if (!AlChecker.isActivityValid(activity)) {
            Log.e(SdkProvider.TAG, "Activity not valid");
            return;
        }

        if (checkParams(listener, targetUid)) {
            applicationHandler.handle(activity, targetUid, listener);
        }
    }

    /**
     * Returns false, only logging, when the listener is null, the param is null or empty, the SDK
     * is not initialised, or the user is not valid. The listener is never called on these
     * failures.
     */
    private <T> boolean checkParams(OpeDataListener<T> listener, String param) {
        if (null == listener) {
            Log.e(SdkProvider.TAG, "OpeDataListener listener cannot be null");
            return false;
        }
        if (TextUtils.isEmpty(param)) {
            Log.e(SdkProvider.TAG, "Param error");
            return false;
        }
        if (OperateFacade.isSdkInited()) {
            boolean isValid = SdkProvider.getInstance().isValid();
            if (!isValid) {
                String tag = SdkProvider.TAG;
                Log.e(tag, tag + " User not Valid");
            }
            return isValid;
        }
        return false;
    }
}
