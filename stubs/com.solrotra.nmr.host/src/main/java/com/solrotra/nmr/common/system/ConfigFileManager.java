/*
 * Stand-in for the NMR host application's ConfigFileManager (the host is not available).
 */
package com.solrotra.nmr.common.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ConfigFileManager {

    /** @return the file of that name in the global config folder, or null when it is absent */
    public static File GetSystemGlobalFilePath(String name) {
        File file = new File(SystemPathManager.getGlobalConfigPath(), name);
        return file.exists() ? file : null;
    }

    /** Copies a resource of the class's bundle into destDir, keeping an existing file unless overwrite. */
    public static void copyFileToSystemPath(Class<?> clazz, String resource, String destDir, boolean overwrite) {
        File dest = new File(destDir, new File(resource).getName());
        if (dest.exists() && !overwrite) {
            return;
        }
        try (InputStream in = clazz.getResourceAsStream(resource)) {
            if (in == null) {
                NmrLog4j.log().error("resource not found: " + resource);
                return;
            }
            dest.getParentFile().mkdirs();
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            NmrLog4j.log().error("failed to copy " + resource + ": " + e.getMessage());
        }
    }
}
