/*
 * Stand-in for the NMR host application's log console (the host is not available):
 * the lines go to the "NMR.console" logger.
 */
package com.solrotra.nmr.consolecomm.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UILogs {

    private static final Logger CONSOLE = LogManager.getLogger("NMR.console");

    public static void error(String message) {
        CONSOLE.error(message);
    }
}
