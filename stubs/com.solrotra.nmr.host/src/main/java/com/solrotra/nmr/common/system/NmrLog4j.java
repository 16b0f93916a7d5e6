/*
 * Stand-in for the NMR host application's NmrLog4j (the host is not available).
 */
package com.solrotra.nmr.common.system;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NmrLog4j {

    private static final Logger LOGGER = LogManager.getLogger("NMR");

    public static Logger log() {
        return LOGGER;
    }
}
