/*
 * Copies what a URL returns into a local file in 1 KB chunks, using two static stream fields.
 * getFileFromServer opens them and cleanUp closes them, always from the finally block, so both
 * streams get closed whether or not the copy succeeds.
 */
package com.prirobex.software.ToolUpdater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads files from the update server
 */
public class ServerCommunicator {
    private String serverUrl = null;

    private static InputStream inGetFileFromServer = null;
    private static FileOutputStream fstreamOutGetFileFromServer = null;

    public ServerCommunicator(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Downloads the file at url into localPath and returns it. A file the server does not have
     * ends in a FileNotFoundException, before anything is written
     * @param url
     * @param localPath
     * @return
     */
    public static File getFileFromServer(String url, String localPath) throws IOException {
        File localFile = new File(localPath);
        try {
            // The input is opened before the output, so a failed request throws before the local
            // file is created or truncated.
            inGetFileFromServer = new URL(url).openStream();
            fstreamOutGetFileFromServer = new FileOutputStream(localFile);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the copy, and each write passes
            // on only the len bytes just read.
            while ((len = inGetFileFromServer.read(buf)) > 0) {
                fstreamOutGetFileFromServer.write(buf, 0, len);
            }
        }finally {
            cleanUp();
        }
        return localFile;
    }

    public static void cleanUp() throws IOException {
        if (inGetFileFromServer != null) {
            inGetFileFromServer.close();
        }

        if (fstreamOutGetFileFromServer != null) {
            fstreamOutGetFileFromServer.close();
        }
    }
}
