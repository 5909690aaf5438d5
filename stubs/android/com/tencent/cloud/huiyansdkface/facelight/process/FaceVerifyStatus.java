/*
 * Stand-in for the Tencent face-verify SDK (not available from any registry): the verify modes.
 */
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode {
        GRADE, ACT, REFLECTION
    }
}
