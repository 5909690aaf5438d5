package cn.m4399.operate;

/**
 * A carrier's answer about this SIM; the operator type is 0 mobile, 1 unicom, 2 telecom, else
 * none.
 */
public class AuthResult {
    private final int operatorType;

    /**
     * Only the operator type is kept. The code, status and message are dropped.
     */
    public AuthResult(long code, int status, int operatorType, String message) {
        this.operatorType = operatorType;
    }

    public int getOperatorType() {
        return operatorType;
    }
}
