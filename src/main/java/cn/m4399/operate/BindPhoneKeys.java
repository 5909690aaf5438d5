package cn.m4399.operate;

/**
 * Where the phone bind shown now comes from and whether it may be skipped (string resources the
 * bind statistics report).
 */
public class BindPhoneKeys {
    /**
     * These are static: a new bind flow overwrites both values.
     */
    public static int source;
    public static int functionState;
}
