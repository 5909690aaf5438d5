package cn.m4399.operate.api;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user seen from the current user: state 0 none, 1 asked to be friends, 2 friends. A page of a
 * friends list carries its users in friends.
 */
public class FriendshipModel implements ResponseModel {
    public String uid;
    public String nick;
    public String avatar;
    public int state;
    public boolean hasMore;
    public final List<FriendshipModel> friends = new ArrayList<>();

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        // Only a body whose code is 200 counts as success; the http status is not looked at.
        return new JSONLint().same(200, "code").on(body);
    }

    @Override
    public void parse(JSONObject json) {
        uid = json.optString("uid");
        nick = json.optString("nick");
        avatar = json.optString("avatar");
        state = json.optInt("state");
        hasMore = json.optBoolean("more");
        JSONArray list = json.optJSONArray("list");
        // A missing list leaves friends empty. parse appends, so parsing twice into one object
        // repeats the entries.
        for (int i = 0; list != null && i < list.length(); i++) {
            FriendshipModel friend = new FriendshipModel();
            // Each entry goes through the same parse, so it can carry its own list.
            friend.parse(list.optJSONObject(i));
            friends.add(friend);
        }
    }
}
