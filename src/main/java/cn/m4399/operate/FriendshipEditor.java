/*
 * Posts the target uid through FriendshipQuery, to the remove or request endpoint; the listener
 * gets the server's code and message and never data.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.support.ChainedMap;

/**
 * Asks another user to be friends, or ends a friendship.
 */
public class FriendshipEditor {
    public void remove(String uid, OpeDataListener<Void> listener) {
        FriendshipQuery.send("friendship-remove.html", new ChainedMap<String, Object>().chain("target_uid", uid), listener, false);
    }

    public void request(String uid, OpeDataListener<Void> listener) {
        FriendshipQuery.send("friendship-request.html", new ChainedMap<String, Object>().chain("target_uid", uid), listener, false);
    }
}
