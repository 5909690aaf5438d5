package cn.m4399.operate;

/**
 * Work started once the game may run, off the start-up path: the server's download action config
 * is loaded ahead of the first action that needs it.
 */
public class PostInitTasks {

    public void execute() {
        // Null listener: no caller waits on this load.
        ActionConfigLoader.load(null);
    }
}
