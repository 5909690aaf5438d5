package cn.m4399.operate;

/**
 * What a check for the game's new release gives the game; it hands it back to
 * OperateCenter.upgradeGameAsync and upgradeGame.
 */
public interface UpgradeInfo {
}
