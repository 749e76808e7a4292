package core.util.os;

import java.io.IOException;

/**
 * Application code that handles the requests the OS sends to the {@link OSFileListener}.
 */
public interface OSFileHandler {
    /**
     * Show the application's about information.
     */
    void handleAbout();

    /**
     * Asked before the application quits.
     *
     * @return true if the application may quit.
     */
    boolean handleExit();

    /**
     * @param fileURI file to open.
     */
    void handleOpenFile(String fileURI);

    /**
     * @param fileURI file to print.
     */
    void handlePrintFile(String fileURI);

    /**
     * @param e I/O failure while listening for requests.
     */
    void handleException(IOException e);
}
