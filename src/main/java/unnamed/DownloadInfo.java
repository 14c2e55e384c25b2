package unnamed;

/**
 * A running download: its file name and its total size in bytes (-1 while unknown).
 */
public class DownloadInfo {

    public String name;
    /**
     * Set from Content-Length after a 200 answer; stays -1 when the server sends no length.
     */
    public long total = -1;

    DownloadInfo(String name) {
        this.name = name;
    }
}
