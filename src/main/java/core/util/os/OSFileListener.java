package core.util.os;

import core.util.MultipleAppInstanceHandler;
import core.util.SysUtils;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.awt.desktop.PrintFilesEvent;
import java.awt.desktop.PrintFilesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import us.ihmc.util.FileMultipleAppInstancesManager;

/**
 * Listener for file requests sent from OS.
 * <p>
 * Instantiate the listener early in the application.
 * On windows and linux a socket is setup to listen for OS file launch requests. Since only one instance of the application
 * is allowed to run, the right to be the listener is locked. Each instance of the app will send request to listener, and given multiple instances
 * the request will be forwarded to the winner of the lock so only one application opens the file.
 * On MacOS, Java provides callbacks for file open requests.
 */
public class OSFileListener extends Thread {
    private volatile boolean _listening = false;
    private ServerSocket _serverSocket = null;
    private OSFileHandler _handler = null;

    /**
     * Instantiate the listener early in the application.
     * <p>
     * On windows and linux a socket is setup to listen for OS file launch requests.
     *
     * @param fileToLockForMultipleInstancesCheck lock file used to detect other running instances.
     * @param handler code that handles OS file requests  sent to listener.
     */
    public OSFileListener(String fileToLockForMultipleInstancesCheck, OSFileHandler handler) {
        super("OSFileListener");
        _handler = handler;

        // Only the text "true" (in any case) enables the check; any other value skips it and
        // leaves _serverSocket null.
        String checkForMultipleInstances = System.getProperty("checkForMultipleAppInstances", "true");
        if (Boolean.parseBoolean(checkForMultipleInstances)) {
            boolean createdServerSocket = false;
            // Ports are tried upward from 4450 until one binds. For example, if 4450 and 4451 are
            // taken, the listener uses 4452.
            int socketNum = 4450;
            while (!createdServerSocket) {
                try {
                    // Bound to the loopback address with a backlog of 50, so only processes on
                    // this machine can connect.
                    _serverSocket = new ServerSocket(socketNum, 50, InetAddress.getLoopbackAddress());
                    createdServerSocket = true;
                    System.out.println("OSFileListener: created server socket on port " + socketNum);
                } catch (Exception e) {
                    socketNum++;
                }
            }

            System.out.println("OSFileListener >> will check for multiple instances of the application.");

            // the lock file stores the listening port so other instances can forward requests
            FileMultipleAppInstancesManager fileMultipleAppInstancesManager = new FileMultipleAppInstancesManager(fileToLockForMultipleInstancesCheck, socketNum + "");
            if (!fileMultipleAppInstancesManager.isAllowedToRun()) {
                // another instance of the application is already running
                String handlerClassName = System.getProperty("multipleAppInstancesAppHandlerClassName", "nlk.basic.MultipleAppInstanceHandlerImpl");
                try {
                    Class handlerClass = Class.forName(handlerClassName);
                    MultipleAppInstanceHandler multipleAppInstanceHandler = (MultipleAppInstanceHandler) handlerClass.newInstance();

                    boolean shouldAllowRunning = multipleAppInstanceHandler.checkIfMultipleInstancesShouldBeAllowed();
                    if (!shouldAllowRunning) {// default behaviour - close down this instance
                        System.out.println("\n***** Terminating because one or more other instances of this application are already running *****");
                        //TERMINATE
                        System.exit(-2);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        } else {
            System.out.println("OSFileListener >> will not check for multiple instances of the application.");
        }
    }

    /**
     * Stop listening for os requests.
     */
    public void stopListening() {
        // Closing the server socket makes a waiting accept fail, so the socket loop ends at once.
        _listening = false;
        if (_serverSocket != null) {
            try {
                _serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Poll to determine if listening for os file requests.
     *
     * @return true is listening for os file requests.
     */
    public boolean isListening() {
        return _listening;
    }

    /**
     * Thread run method
     */
    public void run() {
        // Set here rather than in the constructor, so isListening is false until the thread has
        // started.
        _listening = true;
        System.out.println("OSFileListener: running thread.");

        // On MacOS the handlers are registered and run returns at once. The thread ends while
        // _listening stays true until a quit is handled.
        if (SysUtils.currentOS() == 4) { // Mac OS
            try {
                System.out.println("OSFileListener: Adding MacOS Application Adapter.");

                Desktop.getDesktop().setAboutHandler(new AboutHandler() {

                    public void handleAbout(AboutEvent evt) {
                        System.out.println("OSFileListener::Handling MACOS AboutEvent. " + evt);
                        _handler.handleAbout();
                    }
                });


                Desktop.getDesktop().setQuitHandler(new QuitHandler() {

                    public void handleQuitRequestWith(QuitEvent evt, QuitResponse response) {
                        System.out.println("OSFileListener::Handling MACOS QuitEvent. " + evt);
                        // note response.cancelQuit(); can be used to not quit
                        if (_handler.handleExit()) {
                            stopListening();
                            response.performQuit();
                        }
                    }
                });

                Desktop.getDesktop().setOpenFileHandler(new OpenFilesHandler() {

                    public void openFiles(OpenFilesEvent evt) {
                        System.out.println("OSFileListener::Handling MACOS OpenFilesEvent. " + evt);
                        List<File> files = evt.getFiles();
                        for (File file : files) {
                            // Paths are turned into URL strings so the handler receives the same
                            // form as with the URI callback.
                            String fileURI = OSFileLauncher.filePathToUrlString(file.getPath());
                            System.out.println("OSFileListener::Opening file URI: " + fileURI);
                            _handler.handleOpenFile(fileURI);
                        }
                    }
                });

                Desktop.getDesktop().setPrintFileHandler(new PrintFilesHandler() {
                    public void printFiles(PrintFilesEvent evt) {
                        System.out.println("OSFileListener::Handling MACOS PrintFilesEvent. " + evt);
                        List<File> files = evt.getFiles();
                        for (File file : files) {
                            String fileURI = OSFileLauncher.filePathToUrlString(file.getPath());
                            System.out.println("OSFileListener::Printing file URI: " + fileURI);
                            _handler.handlePrintFile(fileURI);
                        }
                    }
                });

                Desktop.getDesktop().setOpenURIHandler(new OpenURIHandler() {
                    public void openURI(OpenURIEvent evt) {
                        System.out.println("OSFileListener::Handling MACOS OpenURIEvent with URI: " + evt.getURI().toString());
                        _handler.handleOpenFile(evt.getURI().toString());
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (_serverSocket != null) { // no server socket when the check is off: nothing to listen on
            // This flag separates an IOException thrown by accept from one thrown while reading a
            // request.
            boolean waitingForConnection = false;
            while (_listening) {
                Socket s = null;
                try {
                    System.out.println("OSFileListener: listening for OS request.");
                    waitingForConnection = true;
                    s = _serverSocket.accept();
                    waitingForConnection = false;
                    ObjectInputStream in = new ObjectInputStream(s.getInputStream());
                    // only a String[] request is expected; reject any other serialized type
                    in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
                    String[] data = (String[]) in.readObject();
                    System.out.println("OSFileListener: received OS request.");
                    for (int i = 0; i < data.length; i++)
                        System.out.println("\t" + data[i]);
                    String cmd = null;
                    String fileURI = null;
                    if (data != null) {
                        // A two-element request is a command followed by a file, for example
                        // {"-print", "a.txt"}. Any other length opens data[0], so {"a.txt"} opens
                        // a.txt.
                        if (data.length == 2) {
                            cmd = data[0];
                            fileURI = data[1];
                        } else {
                            cmd = "-open";
                            fileURI = data[0];
                        }
                    }

                    // Commands other than -open and -print are ignored.
                    if (cmd.equals("-open"))
                        _handler.handleOpenFile(fileURI);
                    else if (cmd.equals("-print"))
                        _handler.handlePrintFile(fileURI);


                }
                catch (IOException e) {
                    // While listening, I/O failures go to the handler. After stopListening, a
                    // failure in accept is silent and any other failure is printed.
                    if (_listening) {
                        _handler.handleException(e);
                    }
                    else {
                        if (!waitingForConnection) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable t) {
                    // Any other error, such as a rejected or non-array object, is printed and the
                    // loop waits for the next request.
                    t.printStackTrace();
                } finally {
                    // each request comes on its own connection, closed once it is read
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }
}
