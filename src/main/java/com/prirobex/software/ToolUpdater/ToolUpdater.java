/*
 * Entry point of the updater. It takes a process id and a project name from the command line. It
 * has UpdateChecker download the server's version file and compare it with updator/version.info,
 * then builds the UpdateView around that same checker. Any exception along the way shows a generic
 * error dialog.
 */
package com.prirobex.software.ToolUpdater;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class ToolUpdater {

    private static String processID;
    private static String projectName;
    private static UpdateChecker updateChecker;
    private static File thisProjectVersionFile;
    private static String serverLocation;
    private static String serverFileName;
    private static boolean localVersionOutOfDate;
    private static UpdateView updaterView;

    /**
     * Checks the current version of this tool against the one on the update
     * server, whenever the client starts the tool
     * @param args
     */
    public static void main(String[] args) {
        // With no arguments processID becomes "-1" and projectName "", so the checker's URL is the
        // server location followed directly by "/version.info".
        try {
            processID = args[0];
        }catch (ArrayIndexOutOfBoundsException ex) {
            processID = "-1";
        }

        try {
            projectName = args[1];
        }catch (ArrayIndexOutOfBoundsException ex) {
            projectName = "";
        }

        try {
            thisProjectVersionFile = new File("updator/version.info");
            serverLocation = "http://update.example/";
            serverFileName = "version.info";
            // The constructor downloads the server version file at once, so a network failure
            // reaches the catch below before updaterView has been assigned.
            updateChecker = new UpdateChecker(projectName, thisProjectVersionFile, serverLocation, serverFileName);
            localVersionOutOfDate = updateChecker.requiresUpdate();
            updaterView = new UpdateView(processID, projectName, updateChecker);
            updaterView.buildUI();

        }catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Error in Update\nPlease contact supplier.\nError Code: 0A1D");
            // the view does not exist yet if the failure happened before it was built
            if (updaterView != null) {
                updaterView.addText(Color.red, Arrays.toString(e.getStackTrace()));
            }
        }
    }
}
