/*
 * Stand-in for the NMR host application's SystemPathManager (the host is not available).
 */
package com.solrotra.nmr.common.system;

import java.io.File;

public class SystemPathManager {

    /** System property naming the global config folder; default ~/.solrotra-nmr/config. */
    public static final String CONFIG_DIR_PROPERTY = "nmr.config.dir";

    public static File getGlobalConfigPath() {
        String dir = System.getProperty(CONFIG_DIR_PROPERTY,
                System.getProperty("user.home") + File.separator + ".solrotra-nmr" + File.separator + "config");
        File path = new File(dir);
        path.mkdirs();
        return path;
    }
}
