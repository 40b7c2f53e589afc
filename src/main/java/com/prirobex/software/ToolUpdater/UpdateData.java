/*
 * Applies an update from the server. getFilePathsToUpdate downloads the project's update.inf and
 * returns its lines with local separators, and updateDirectory picks entries from such a list.
 * updateFile mirrors one listed path under a local "temp" tree and downloads the file there, and
 * the add, replace, copy and remove methods move files into place. updateVersionInfo then rewrites
 * updator/version.info with the new number. Each operation's streams live in their own group of
 * fields, closed by the matching cleanUpFrom method, and cleanUp closes every group.
 */
package com.prirobex.software.ToolUpdater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Changes the data from the server
 */
public class UpdateData {
    /**
     * These statics are overwritten by each constructor, so every instance builds URLs from the
     * most recently given server location.
     */
    private static String SERVER_LOCATION = "http://update.example/";
    private static String SERVER_DATA_LOCATION = "/update/";
    private String projectName = null;
    private String serverUpdateDirectory = null;

    /**
     * Entries accumulate across updateDirectory calls; this class never clears the list.
     */
    ArrayList<String> filesToUpdate = new ArrayList<String>();

    double increaseAmount;

    private InputStream inCopyFile = null;
    private OutputStream outCopyFile = null;

    private FileInputStream fstreamUpdateVersionInfo = null;
    private FileOutputStream fstreamOutUpdateVersionInfo = null;
    private DataInputStream inUpdateVersionInfo = null;
    private DataOutputStream outUpdateVersionInfo = null;
    private BufferedReader brUpdateVersionInfo = null;
    private BufferedWriter bwUpdateVersionInfo = null;

    private FileInputStream fstreamGetFilesPaths = null;
    private DataInputStream inGetFilesPaths = null;
    private BufferedReader brGetFilesPaths = null;

    /**
     * With serverLoc "base/", project "Tool" and serverDataLoc "/update/", serverUpdateDirectory
     * becomes "base/Tool/update/", the prefix updateFile puts before each relative path.
     */
    public UpdateData(String projectName, String serverLoc, String serverDataLoc) {
        this.projectName = projectName;
        SERVER_LOCATION = serverLoc;
        SERVER_DATA_LOCATION = serverDataLoc;
        serverUpdateDirectory = SERVER_LOCATION + projectName + SERVER_DATA_LOCATION;

    }

    public ArrayList<String> getFilePathsToUpdate() {
        ArrayList<String> results  = new ArrayList<>();
        //build the server update location of this project
        String updateFilePath = SERVER_LOCATION + projectName + SERVER_DATA_LOCATION;

        // Connect the file update.inf from the server location
        updateFilePath = updateFilePath + "/update.inf";

        try {
            //download the update.inf file from the server
            File fLocalUpdateInfo = ServerCommunicator.getFileFromServer(updateFilePath, "update.inf");

            try {
                //create an input stream to read from the update.inf file
                fstreamGetFilesPaths = new FileInputStream(fLocalUpdateInfo);
                inGetFilesPaths = new DataInputStream(fstreamGetFilesPaths);
                //create a buffered reader to read the update.inf file line by line
                brGetFilesPaths = new BufferedReader(new InputStreamReader(inGetFilesPaths));
                String strLine;
                while ((strLine = brGetFilesPaths.readLine()) != null) {
                    //format the file paths for the local file path seperator
                    if ( File.separator.equalsIgnoreCase("\\")) {
                        // On Windows "lib/a.jar" becomes "lib\a.jar", matching the backslash split
                        // updateFile does later.
                        strLine = strLine.replaceAll("/", "\\\\");
                    }

                    //add the file path to the list of paths to update
                    results.add(strLine);
                }

            }catch (Exception e) {
                // A read error is logged and the lines read before it are still returned.
                Logger.getLogger(UpdateData.class.getName()).log(Level.SEVERE, null, e);
            }finally {
                cleanUpFromGetFilePaths();
            }

            //delete the downloaded update.inf file
            fLocalUpdateInfo.delete();

        }catch (IOException e1) {
            // A failed download leaves the returned list empty.
            System.err.println("l90");
            e1.printStackTrace();
        }
        return results;
    }

    /**
     * Trims every entry, drops blank ones and appends the kept entries to filesToUpdate. It then
     * returns the first non-empty stored entry without its first two characters, or "" when none
     * exists. On Linux, ["C:\app", "./app", "x"] stores "./app" and "x" and returns "app".
     */
    public String updateDirectory(ArrayList<String> fileList) {
        //the first entry is kept only on Windows, the second only where the separator is "/"
        for (int i = 0; i < fileList.size(); i++) {

            String fileName = fileList.get(i);
            fileName = fileName.trim();

            if (i == 0) {
                if (File.separator.equalsIgnoreCase("/")) {
                    continue;
                }
            }
            else if (i == 1) {
                if ( !File.separator.equalsIgnoreCase("/")) {
                    continue;
                }
            }

            if ( !fileName.equalsIgnoreCase("")){
                filesToUpdate.add(fileName);
            }
        }
        // Because filesToUpdate is not reset here, an entry from an earlier call wins over this
        // call's entries; the counter makes sure only one entry is used.
        Iterator<String> itr = filesToUpdate.iterator();
        String returnStr = "";

        int i = 0;
        while (itr.hasNext()) {
            String fileName = itr.next();
            if ( !fileName.equalsIgnoreCase("")){
                if (i == 0) {
                    returnStr = fileName.substring(2);
                }
                i++;
            }


        }
        return returnStr;
    }

    /**
     * Part 0 of the split path is skipped. On Linux, "./lib/x.jar" creates temp/lib, downloads
     * serverUpdateDirectory + "lib/x.jar" into temp/lib/x.jar and returns true, while "./x.jar"
     * goes straight into temp. A path that resolves outside temp, or a file missing on the server,
     * returns false; other IO errors are thrown.
     */
    public boolean updateFile(String fileName, UpdateView gui) throws IOException {
        String[] fileDirs;
        if (File.separator.equalsIgnoreCase("/")) {
            fileDirs = fileName.split("/");
        }
        else {
            fileDirs = fileName.split("\\\\");
        }

        String tempDownloadLocation = "temp";
        // check that the temp directory exists
        File tempDir = new File(tempDownloadLocation);
        if ( !tempDir.exists()) {
            tempDir.mkdir();
            // Files registered with deleteOnExit are removed at exit in reverse order, so the
            // downloaded file goes before the directories created for it.
            tempDir.deleteOnExit();
        }

        //create the directories for this file if they do not exist
        for (int i = 1; i < fileDirs.length - 1; i ++) {
            String subDirPath = File.separator + fileDirs[i];
            tempDownloadLocation += subDirPath;
            File tempSubDir = new File(tempDownloadLocation);
            // Canonical paths resolve parts such as "..", so a component that leaves temp is
            // rejected before any directory is created at that level.
            if ( !isInsideDirectory(tempDir, tempSubDir)) {
                return false;
            }
            // One level per pass is enough because the previous pass created the parent.
            tempSubDir.mkdir();
            tempSubDir.deleteOnExit();
        }

        //create the local file
        File tempFile = new File(tempDownloadLocation + File.separator + fileDirs[fileDirs.length - 1]);
        if ( !isInsideDirectory(tempDir, tempFile)) {
            return false;
        }
        tempFile.deleteOnExit();

        String serverDirPath = "";
        // Anything longer than "temp" starts with "temp" and a separator. substring(5) removes
        // both and the rest gets forward slashes, e.g. "temp\lib" gives "lib/".
        if (tempDownloadLocation.length() > 4) {
            serverDirPath = tempDownloadLocation.substring(5).replace(File.separatorChar, '/') + "/";
        }
        String file2Load = fileDirs[fileDirs.length - 1];
        String tempFileURL = serverUpdateDirectory + serverDirPath + file2Load;
        try {
            ServerCommunicator.getFileFromServer(tempFileURL, tempFile.getPath());
        }catch (FileNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Adding the separator before startsWith keeps a sibling such as "temp2" from passing as
     * inside "temp". For example, base /w/temp and target /w/temp/../x resolve to /w/x and return
     * false.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * The destination is removed first so the source directory can be renamed onto its path.
     */
    public void copyUpdateDirectory(String destDir, String srcDir) {
        File src = new File(srcDir);
        UtilityHolder.statDeleteDir(destDir);
        src.renameTo(new File(destDir));
    }

    public void cleanUp() throws IOException {
        cleanUpFromCopyFile();
        cleanUpFromUpdateVersionInfo();
        cleanUpFromGetFilePaths();
        ServerCommunicator.cleanUp();
    }

    private void cleanUpFromCopyFile() throws IOException {
        if (inCopyFile != null) {
            inCopyFile.close();
        }

        if (outCopyFile != null) {
            outCopyFile.close();
        }
    }

    private  void cleanUpFromGetFilePaths() throws IOException {
        if (brGetFilesPaths != null) {
            brGetFilesPaths.close();
        }

        if (inGetFilesPaths != null) {
            inGetFilesPaths.close();
        }

        if (fstreamGetFilesPaths != null) {
            fstreamGetFilesPaths.close();
        }
    }

    /**
     * The buffered writer holds the new version line until it is closed here, so this must run
     * before updateVersionInfo deletes and renames files.
     */
    private void cleanUpFromUpdateVersionInfo() throws IOException {
        if (brUpdateVersionInfo != null) {
            brUpdateVersionInfo.close();
        }

        if (bwUpdateVersionInfo != null) {
            bwUpdateVersionInfo.close();
        }

        if (inUpdateVersionInfo != null) {
            inUpdateVersionInfo.close();
        }

        if (outUpdateVersionInfo != null) {
            outUpdateVersionInfo.close();
        }

        if (fstreamUpdateVersionInfo != null) {
            fstreamUpdateVersionInfo.close();
        }

        if (fstreamOutUpdateVersionInfo != null) {
            fstreamOutUpdateVersionInfo.close();
        }
    }

    /**
     * Every path part but the last is rejoined with the local separator and created with mkdirs.
     * So "a/b/c.txt" makes a/b, creates an empty c.txt and then copies srcDir's bytes into it.
     */
    public void addUpdateDirectory(String destDir, String srcDir) throws IOException {
        File dest = new File(destDir);

        String filePath[];
        if (File.separator.equalsIgnoreCase("/")) {
            filePath = destDir.split("/");
        }
        else {
            filePath = destDir.split("\\\\");
        }

        String dir = "";
        for (int i = 0; i < filePath.length - 1; i++) {
            if (i == 0){
                dir += filePath[i];
            }
            else {
                dir += File.separator + filePath[i];
            }
        }

        File dirf = new File(dir);
        dirf.mkdirs();
        dest.createNewFile();

        File src = new File(srcDir);
        copyFile(src, dest);
    }

    /**
     * Same steps as addUpdateDirectory; because copyFile opens the destination with
     * FileOutputStream, an existing file is truncated and overwritten.
     */
    public void replaceUpdateDirectory(String destDir, String srcDir) throws IOException {
        File dest = new File(destDir);

        String filePath[];
        if (File.separator.equalsIgnoreCase("/")) {
            filePath = destDir.split("/");
        }
        else {
            filePath = destDir.split("\\\\");
        }

        String dir = "";
        for (int i = 0; i < filePath.length - 1; i++) {
            if (i == 0){
                dir += filePath[i];
            }
            else {
                dir += File.separator + filePath[i];
            }
        }

        File dirf = new File(dir);
        dirf.mkdirs();
        dest.createNewFile();

        File src = new File(srcDir);
        copyFile(src, dest);
    }

    public void removeDirectory(String dir) {
        System.err.println("removing " + dir);
        UtilityHolder.statDeleteDir(dir);
        UtilityHolder utilityHolder = new UtilityHolder();
        utilityHolder.deleteDir(dir);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Errors are printed and rethrown, and the
     * finally block always closes the streams, with close failures only logged.
     */
    private void copyFile(File srcFile, File destFile) throws IOException {
        try {
                inCopyFile = new FileInputStream(srcFile);
                outCopyFile = new FileOutputStream(destFile);

                byte[] buf = new byte[1024];
                int len;
                while ((len = inCopyFile.read(buf)) > 0) {
                    outCopyFile.write(buf, 0, len);
                }
            }
            catch (FileNotFoundException ex) {
                System.out.println(ex.getMessage() + " in the specified directory.");
                throw ex;
            }
            catch (IOException e) {
                System.out.println(e.getMessage());
                throw e;
            }finally {
                try {
                    cleanUpFromCopyFile();
                }catch (IOException e) {
                    Logger.getLogger(UpdateData.class.getName()).log(Level.SEVERE, null, e);
                }
            }
    }

    /**
     * Reads the last line of updator/version.info, keeps its first 16 characters and appends
     * newVersion, e.g. 2.0 is written as "2.0", the layout getVersionFromFile parses back. Only
     * that one line goes to newVersion.info, which then replaces the old file. Any exception
     * leaves version.info untouched because the delete and rename run only after the try succeeds;
     * the return value is always "".
     */
    public String updateVersionInfo(double newVersion) throws FileNotFoundException, IOException {
        String strLine, lastLine = null;

        File currentVersionInfo = new File("updator/version.info");
        File newVersionInfo = new File("updator/newVersion.info");

        try {
            fstreamUpdateVersionInfo = new FileInputStream(currentVersionInfo);
            fstreamOutUpdateVersionInfo = new FileOutputStream(newVersionInfo);

            inUpdateVersionInfo = new DataInputStream(fstreamUpdateVersionInfo);
            outUpdateVersionInfo = new DataOutputStream(fstreamOutUpdateVersionInfo);
            brUpdateVersionInfo = new BufferedReader(new InputStreamReader(inUpdateVersionInfo));
            bwUpdateVersionInfo = new BufferedWriter(new OutputStreamWriter(outUpdateVersionInfo));

            while ((strLine = brUpdateVersionInfo.readLine()) != null) {
                lastLine = strLine;
            }

            String versionPrefix = lastLine.substring(0,16);

            String newLine = versionPrefix + newVersion;

            bwUpdateVersionInfo.write(newLine);
        }finally {
            cleanUpFromUpdateVersionInfo();
        }

        currentVersionInfo.delete();
        newVersionInfo.renameTo(new File("updator/version.info"));
        return "";
    }
}
