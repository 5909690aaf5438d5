package org.egret.launcher.king4399;

/** Switches the remote game config sets (filled by ConfigHelper). */
public class GameCfg {
    /**
     * One shared instance; each parse of the config overwrites its fields.
     */
    public static GameCfg ins = new GameCfg();
    /** Whether BACK shows the SDK's own exit dialog. */
    public boolean useShowExitDialog;
}
