/*
 * Deletes a file or a whole folder tree depth first, removing children before their folder.
 */
package com.prirobex.software.ToolUpdater;

import java.io.File;

/**
 * File utilities shared by the updater
 */
public class UtilityHolder {

    public static boolean statDeleteDir(String path) {
        return new UtilityHolder().deleteDir(path);
    }

    /**
     * Deletes the file or folder at path with everything in it; a path that is not there is no error
     * @param path
     * @return
     */
    public boolean deleteDir(String path) {
        File file = new File(path);
        // listFiles gives null for a plain file or a missing path, so those go straight to delete.
        // Folders are emptied first because File.delete removes only empty ones.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child.getPath());
            }
        }
        return file.delete();
    }
}
