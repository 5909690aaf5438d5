/*
 * Configures the module logging library. Logs are written under a "log" folder inside the
 * AlContext main directory, and logging.json in that folder serves as the misc file. Each module
 * gets a dependency list, the build type is set to release, and the debug flag turns developer
 * logs on. AlContext.options() must already be set up, which is why OperateInitializer calls this
 * only after setupAlContext.
 */
package cn.m4399.operate.initilize;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.log.JUL;

import java.io.File;

class LogConfigurer {
    /**
     * Dependencies shared by most modules.
     */
    private static final String[] BASE_DEPENDS = {"Support", "Network", "Provider"};
    /**
     * Account and Fab also depend on Authentication, on top of the base set.
     */
    private static final String[] ACCOUNT_DEPENDS = {"Support", "Network", "Provider", "Authentication"};

    static void initLogger(boolean debug) {
        String logDir = AlContext.options().mainDir()
                + File.separator
                + "log";
        JUL.init(new JUL.Options()
                .misc(logDir + File.separator + "logging.json")
                .withDepends("Account", ACCOUNT_DEPENDS)
                .withDepends("Action", BASE_DEPENDS)
                .withDepends("Aga", BASE_DEPENDS)
                .withDepends("DLL", BASE_DEPENDS)
                .withDepends("Fab", ACCOUNT_DEPENDS)
                .withDepends("FaceVerify", BASE_DEPENDS)
                .withDepends("Initialize", BASE_DEPENDS)
                .withDepends("GameService", BASE_DEPENDS)
                .withDepends("Pay", BASE_DEPENDS)
                .withDepends("Record", BASE_DEPENDS)
                .withDepends("Upgrade", BASE_DEPENDS)
                .logDir(logDir)
                .buildType("release")
                .devLogEnabled(debug));
    }
}
