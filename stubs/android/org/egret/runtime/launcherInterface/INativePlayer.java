/*
 * Stand-in for the Egret native runtime's interface (the engine is a binary that no registry serves).
 * Only what the launcher calls.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
