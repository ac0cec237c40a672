package com.meltelin.artifact.analysis.utils;

import java.io.File;
import java.io.IOException;

/**
 * File operations the mirror needs, handed on to commons-io.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static void forceDelete(File file) throws IOException {
        org.apache.commons.io.FileUtils.forceDelete(file);
    }

    /**
     * Moves a directory to a target that must not exist yet; the target's missing parents are
     * created.
     */
    public static void moveDirectory(File source, File target) throws IOException {
        org.apache.commons.io.FileUtils.moveDirectory(source, target);
    }
}
