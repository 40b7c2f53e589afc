/*
 * Decides whether the local tool is older than the server copy. The constructor builds the
 * project's version URL and downloads it to serverVersion.info. requiresUpdate reads a number from
 * the last line of that file and of the local version file, compares them and keeps both for the
 * getters. The three stream fields are reused by every getVersionFromFile call and closed by
 * cleanUpFromGetVersionFromFile, which cleanUp also calls.
 */
package com.prirobex.software.ToolUpdater;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Checks if there is an update avaliable for the current project
 */
public class UpdateChecker {
    private ServerCommunicator serverCommunicator;
    private File localVersionFile = null;
    private File serverVersionFile = null;
    private String serverLocation = null;
    private String serverUrl = null;
    private String serverFileName = null;
    private double lastCheckedLocalVersion = 0;
    private double lastCheckedServerVersion = 0;

    private FileInputStream fstream= null;
    private DataInputStream in = null;
    private BufferedReader br = null;

    /**
     * The URL is serverLoc + projectName + "/" + servFileName, so "base/", "Tool" and
     * "version.info" give "base/Tool/version.info"; download failures escape as IOException.
     */
    public UpdateChecker(String projectName, File currentVersionFile, String serverLoc, String servFileName)
    throws IOException {
        this.localVersionFile = currentVersionFile;
        this.serverLocation = serverLoc;
        this.serverFileName = servFileName;
        this.serverUrl = serverLocation + projectName + "/" + serverFileName;

        serverCommunicator = new ServerCommunicator(serverUrl);

        serverVersionFile = ServerCommunicator.getFileFromServer(serverUrl, "serverVersion.info");
    }

    public void cleanUp() throws IOException {
        cleanUpFromGetVersionFromFile();
    }

    /**
     * Closes the reader before the streams it wraps; the null checks cover a read that failed
     * before all three were opened.
     */
    private void cleanUpFromGetVersionFromFile() throws IOException {
        if (br != null) {
            br.close();
        }

        if (in != null) {
            in.close();
        }

        if (fstream != null) {
            fstream.close();
        }
    }

    /**
     * GIves whether the local version needs updating from the server version
     * @return
    */
    public boolean requiresUpdate() {
        // A file that cannot be read counts as version 0. So local 1.2 against server 1.3 returns
        // true, while 1.3 against 1.3, or any non-negative local version against an unreadable
        // server file, returns false.
        boolean localVersionOutOfDate = false;
        double localVersion = this.getVersionFromFile(localVersionFile);
        double serverVersion = this.getVersionFromFile(serverVersionFile);

        lastCheckedLocalVersion = localVersion;
        lastCheckedServerVersion = serverVersion;
        if (localVersion < serverVersion) {
            localVersionOutOfDate = true;
            // Removes the downloaded copy by the name the constructor gave getFileFromServer; the
            // copy stays on disk when no update is needed.
            new File("serverVersion.info").delete();
        }
        else if (localVersion >= serverVersion) {
            localVersionOutOfDate = false;
        }
        return localVersionOutOfDate;
    }

    /**
     * Gets the current version of the project from the local or server version file. returns a double
     * @param file
     * @return
     */
    public double getVersionFromFile(File file) {
        // Keeps only the last line, drops its first 16 characters and parses the rest, which is
        // the layout updateVersionInfo in UpdateData writes. A missing or empty file, a shorter
        // line or a non-numeric tail is printed and yields 0.
        double fileVersion = 0;
        String strLine, lastLine = null;
        try {
            fstream = new FileInputStream(file);
            in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));
            while ((strLine = br.readLine()) != null) {
                lastLine = strLine;
            }
            fileVersion = Double.parseDouble(lastLine.substring(16));
        }
        catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        }finally {
            try {
                // Close failures are ignored so the parsed value is still returned.
                cleanUpFromGetVersionFromFile();
            }catch (IOException ex) {

            }
        }
        return fileVersion;
    }

    public File getServerVersionFile() {
        return serverVersionFile;
    }

    /**
     * Both getters return the values from the last requiresUpdate call, or 0 before it.
     */
    public double getLastServerVersion() {
        return lastCheckedServerVersion;
    }

    public double getLastLocalVersion() {
        return lastCheckedLocalVersion;
    }
}
