package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one subtitle file format. Implementations close the stream when done.
 */
public interface SubtitleFormat {

    /**
     * Throws SubtitleException for input the format can't read; fileName appears in its messages.
     */
    TimedTextObject parseFile(String fileName, InputStream is) throws IOException, SubtitleException;
}
