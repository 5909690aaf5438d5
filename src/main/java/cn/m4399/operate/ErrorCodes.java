/*
 * Holds integer result codes and a run of state values, 0x01 to 0x05, of which only STATE_DONE is
 * public; codes are plain ints compared by value.
 */
package cn.m4399.operate;

public class ErrorCodes {
  public static final int CODE_OK = 0;
  /**
   * Equal to CODE_OK, so a switch over codes cannot list both as separate case labels.
   */
  public static final int CODE_SUCCESS_ALT = 0;
  /**
   * No state takes the value 0, which keeps the states apart from CODE_OK.
   */
  static final int STATE_PENDING = 0x01;
  static final int STATE_RUNNING = 0x02;
  public static final int STATE_DONE = 0x03;
  static final int STATE_CANCELED = 0x04;
  static final int STATE_FAILED = 0x05;
  public static final int CODE_LOGIN_REQUIRED = 6;
  public static final int CODE_USER_INVALID = 100001;
  public static final int CODE_USER_LOCKED = 100002;
  public static final int CODE_NETWORK_ERROR = -10008;
  public static final int CODE_PAY_LIMIT = 80103;
  public static final int CODE_PAY_BLOCKED = 80104;
  public static final int CODE_PAY_FAILED = 80101;
  public static final int CODE_TOKEN_INVALID = 80200;
  public static final int CODE_TOKEN_EXPIRED = 80201;
}
