package cn.m4399.operate.api;

/**
 * The signed-in user as the game may show it; empty when nobody is signed in.
 */
public class PtUser {
    public final String uid;
    public final String nick;
    public final String avatar;

    /**
     * Nobody signed in gives empty strings, never null, so the game can show the fields as they
     * are.
     */
    public PtUser() {
        this("", "", "");
    }

    public PtUser(String uid, String nick, String avatar) {
        this.uid = uid;
        this.nick = nick;
        this.avatar = avatar;
    }
}
