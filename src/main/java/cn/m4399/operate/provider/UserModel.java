package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.User;

/**
 * The signed-in account as the SDK keeps it; {@link SdkProvider} hands it to its observers on
 * every change. An empty model stands for "nobody".
 */
public class UserModel {
    /**
     * Strings start as "", so a fresh model is invalid and dump writes every key.
     */
    public String uid = "";
    public String name = "";
    public String nick = "";
    public String state = "";
    public String avatar = "";
    public String accessToken = "";
    public String server = "";
    public String level = "";
    public String greeting = "";
    public String phone = "";
    public int idCardState;
    public boolean idCheckedReal;
    public boolean idCardEditable;

    /**
     * A user is valid while it has an id and a login state (session) to send with requests.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    /**
     * An empty phone is passed on as null, so the game sees no phone rather than "".
     */
    public User toUser() {
        return new User(uid, name, nick, TextUtils.isEmpty(phone) ? null : phone, state, idCardState,
                idCheckedReal, idCardEditable);
    }
}
