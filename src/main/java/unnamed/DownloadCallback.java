package unnamed;

import java.io.File;

/**
 * Told, on the main thread, how a DownloadRegistry download goes; override what is needed.
 */
public class DownloadCallback {

    /**
     * appId receives DownloadRegistry's own number for the download, counted from 1.
     */
    public void onStart(String path, String name, int appId) {
    }

    /**
     * @param progress bytes downloaded so far
     */
    public void onProgress(int progress) {
    }

    public void onFinish(File file) {
    }

    /**
     * @param progress bytes downloaded before the stop
     */
    public void onStop(int progress) {
    }

    /**
     * errorCode is the HTTP status, or ERROR_CONNECTION for any exception during the download.
     */
    public void onError(int errorCode, String errorMsg) {
    }
}
