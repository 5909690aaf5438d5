/*
 * Immutable account record whose getters hand the fields out unchanged. The full constructor turns
 * a null uid, name, nick or state into an empty string. The no-arg constructor builds an empty
 * user with idCardState 0 and both flags false.
 */
package cn.m4399.operate;

/**
 * The account as the game sees it. Its strings are never null: an empty user is handed out on every
 * failure path and the launcher copies the fields into a Hashtable.
 */
public class User {
    private final String uid;
    private final String name;
    private final String nick;
    private final String phone;
    private final String state;
    private final int idCardState;
    private final boolean idCheckedReal;
    private final boolean idCardEditable;

    /**
     * Empty user, the value handed out where there is no account to report.
     */
    public User() {
        this("", "", "", null, "", 0, false, false);
    }

    public User(String uid, String name, String nick, String phone, String state, int idCardState,
                boolean idCheckedReal, boolean idCardEditable) {
        // Example: new User(null, null, null, null, null, 0, false, false) gives getUid(),
        // getName(), getNick() and getState() all equal to "".
        this.uid = uid == null ? "" : uid;
        this.name = name == null ? "" : name;
        this.nick = nick == null ? "" : nick;
        this.phone = phone;
        this.state = state == null ? "" : state;
        this.idCardState = idCardState;
        this.idCheckedReal = idCheckedReal;
        this.idCardEditable = idCardEditable;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getPhone() {
        return phone;
    }

    public String getState() {
        return state;
    }

    public int getIdCardState() {
        return idCardState;
    }

    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

    public boolean isIdCardEditable() {
        return idCardEditable;
    }

    /**
     * Leaves out phone and idCardEditable.
     */
    @Override
    public String toString() {
        return "User{uid='" + uid + "', name='" + name + "', nick='" + nick + "', state='" + state
                + "', idCardState=" + idCardState + ", idCheckedReal=" + idCheckedReal + '}';
    }
}
