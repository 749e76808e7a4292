/*
 * Demonstrates a single-instance application. With arguments, it first tries to forward the
 * request, with its file turned into a file: URL, to a running instance at the loopback port
 * stored in the lock file. It then starts the OS listener on that same lock file. When nothing was
 * forwarded, this instance handles the request itself through the same handler, which just prints
 * each call.
 */
package nlk.basic;

import core.util.os.OSFileHandler;
import core.util.os.OSFileLauncher;
import core.util.os.OSFileListener;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Example application: runs the OSFileListener and forwards its own request to an instance already running.
 * <p>
 * Usage: OSFileListenerExample [[-open|-print] FILE]
 */
public class OSFileListenerExample {
    public static void main(String[] args) {
        // The name is fixed and lives in java.io.tmpdir, so all instances with the same temp
        // folder share one lock; the process test depends on this by setting that folder.
        File lockFile = new File(System.getProperty("java.io.tmpdir"), "OSFileListenerExample.lock");
        OSFileHandler handler = new OSFileHandler() {
            public void handleAbout() {
                System.out.println("about");
            }

            public boolean handleExit() {
                return true;
            }

            public void handleOpenFile(String fileURI) {
                System.out.println("open " + fileURI);
            }

            public void handlePrintFile(String fileURI) {
                System.out.println("print " + fileURI);
            }

            public void handleException(IOException e) {
                e.printStackTrace();
            }
        };

        // the request as given, with FILE as a URL string, the form the handler gets on MacOS
        String[] request = args.clone();
        String fileURI = null;
        boolean sent = false;
        if (request.length > 0) {
            // Only the last argument is converted, so for "-print notes.txt" the request becomes
            // ["-print", "file:/<working folder>/notes.txt"], while args keeps the plain path.
            fileURI = OSFileLauncher.filePathToUrlString(args[args.length - 1]);
            request[request.length - 1] = fileURI;
            // send it to the listener of a running instance, on the port recorded in the lock file
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(lockFile.toPath()).trim()));
                 ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream())) {
                out.writeObject(request);
                sent = true;
            } catch (Exception e) {
                // A missing lock file, unparsable content or a refused connection all land here
                // and leave sent false, so the request is handled locally below.
                System.out.println("OSFileListenerExample: no running instance accepted the request.");
            }
        }

        // closes down this instance when another one holds the lock
        OSFileListener listener = new OSFileListener(lockFile.getPath(), handler);
        listener.start();

        // the first instance handles its own request; the lock file must not be read again here
        if (fileURI != null && !sent) {
            // With a single argument, request[0] is the file URL itself, so it opens; any first
            // element other than "-print", including "-open", also opens.
            if (request[0].equals("-print"))
                handler.handlePrintFile(fileURI);
            else
                handler.handleOpenFile(fileURI);
        }
    }
}
