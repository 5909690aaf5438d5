package cn.m4399.operate;

import cn.m4399.operate.api.OpeDataListener;

import java.util.Map;

/**
 * Loads a page of the current user's friends list; params carry type and page.
 */
public class FriendListLoader<T> {
    public void load(Map<String, ?> params, OpeDataListener<T> listener) {
        // withData is true, so the model is cast to T unchecked; a T other than FriendshipModel
        // fails only where the data is used.
        FriendshipQuery.send("friendship-list.html", params, listener, true);
    }
}
