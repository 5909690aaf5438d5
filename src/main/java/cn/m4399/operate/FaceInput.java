package cn.m4399.operate;

/**
 * How the face-verify SDK talks to the user.
 */
public class FaceInput {
    /**
     * FaceVerifier passes a fresh instance, so these defaults are what the face SDK gets.
     */
    public String language = "zh_cn";
    public String colorMode = "white";
    public boolean videoUpload;
    public boolean playVoice = true;
}
