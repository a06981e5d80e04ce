/*
 * Stand-in for ftp4j's FTPClient, which no registry reachable here serves: only the members that
 * downloadFile.getFile calls. The FTP work is handed on to commons-net's FTPClient; any refused
 * reply throws, so the caller's catch sees it.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private boolean passive = true;

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public void connect(String host) throws IOException {
        ftp.connect(host, 21);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            ftp.disconnect();
            throw new IOException("FTP server " + host + " refused the connection: " + ftp.getReplyString());
        }
    }

    public void login(String user, String password) throws IOException {
        if (!ftp.login(user, password)) {
            throw new IOException("FTP login refused for " + user + ": " + ftp.getReplyString());
        }
    }

    /**
     * The transfer is always binary here, whereas ftp4j's default type picks text or binary from
     * the file extension. Refusals here throw IOException, whereas ftp4j throws its own
     * FTPException.
     */
    public void download(String remoteName, File local) throws IOException {
        if (passive) {
            ftp.enterLocalPassiveMode();
        } else {
            ftp.enterLocalActiveMode();
        }
        if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
            throw new IOException("FTP binary mode refused: " + ftp.getReplyString());
        }
        boolean done;
        try (OutputStream out = new FileOutputStream(local)) {
            done = ftp.retrieveFile(remoteName, out);
        }
        if (!done) {
            local.delete();
            throw new IOException("FTP download of " + remoteName + " refused: " + ftp.getReplyString());
        }
    }

    public void disconnect(boolean sendQuit) throws IOException {
        try {
            if (sendQuit) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }
}
