/*
 * Reports a failure to read subtitles, returning the constructor's message as its localized
 * message too.
 */
package unnamed;

public class SubtitleException extends Exception {
    private String message;

    public SubtitleException(String message) {
        super(message);

        this.message = message;
    }

    @Override
    public String getLocalizedMessage() {
        return message;
    }
}
