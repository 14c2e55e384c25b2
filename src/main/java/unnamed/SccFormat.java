package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Scenarist Closed Captions (.scc): after the "Scenarist_SCC V1.0" header, each line is a
 * timecode followed by CEA-608 byte pairs in hex, one pair per frame at 29.97 fps. Only data
 * channel 1 is decoded. A pop-on caption starts when End Of Caption shows it and ends when the
 * next one replaces it or Erase Displayed Memory clears the screen; roll-up and paint-on text
 * goes straight to the screen, and in roll-up each carriage return starts a new caption.
 */
public class SccFormat implements SubtitleFormat {

    /**
     * 29.97 fps, so each byte pair moves the clock by 1000 / FPS, about 33.37 ms.
     */
    private static final double FPS = 30000.0 / 1001;

    /**
     * How long a caption still on screen at the end of the file is shown.
     */
    private static final int LAST_CAPTION_MS = 4000;

    /**
     * Special characters 0x30-0x3F (after 0x11); 0x39 is the transparent space.
     */
    private static final String SPECIAL = "®°½¿™¢£♪à èâêîôû";

    /**
     * Extended characters 0x20-0x3F after 0x12 and after 0x13.
     */
    private static final String EXTENDED_12 = "ÁÉÓÚÜü‘¡*’—©℠•“”ÀÂÇÈÊËëÎÏïÔÙùÛ«»";
    private static final String EXTENDED_13 = "ÃãÍÌìÒòÕõ{}\\^_|~ÄäÖöß¥¤¦ÅåØø┌┐└┘";

    /**
     * First row of a preamble address code, by its first byte & 7; bit 0x20 of the second byte
     * adds one.
     */
    private static final int[] ROWS = {11, 1, 3, 12, 14, 5, 7, 9};

    /**
     * The mode picks the memory that text goes to. Pop-on loads off screen; roll-up and paint-on
     * write straight to the screen.
     */
    private static final int POP_ON = 0;
    private static final int ROLL_UP = 1;
    private static final int PAINT_ON = 2;

    @Override
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, SubtitleException {
        Decoder decoder = new Decoder();
        boolean header = false;
        // clock stays a double so the 33.37 ms steps don't drift through rounding. time is the
        // rounded time of the latest pair.
        double clock = 0;
        int time = 0;
        for (String line : SrtFormat.readLines(is)) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (!header) {
                if (!line.startsWith("Scenarist_SCC")) {
                    throw new SubtitleException("No Scenarist_SCC header in " + fileName);
                }
                header = true;
                continue;
            }
            String[] words = line.split("\\s+");
            // A line sent before the previous one is done waits for it.
            clock = Math.max(clock, CaptionTime.fromTimecode(words[0], FPS).getMilliseconds());
            // Each pair takes one frame. Three pairs on a line at 1000 ms are stamped 1000, 1033
            // and 1067 ms, and the next line starts no earlier than 1100 ms.
            for (int i = 1; i < words.length; i++) {
                if (!words[i].matches("[0-9a-fA-F]{4}")) {
                    throw new SubtitleException("Invalid SCC byte pair: " + words[i]);
                }
                int word = Integer.parseInt(words[i], 16);
                time = (int) Math.round(clock);
                // The high byte is the first one sent.
                decoder.pair(word >> 8, word & 0xff, time);
                clock += 1000 / FPS;
            }
        }
        // An empty file, or one with only blank lines, fails here too.
        if (!header) {
            throw new SubtitleException("No Scenarist_SCC header in " + fileName);
        }
        // A caption still on screen lasts until the last pair, but at least LAST_CAPTION_MS. Shown
        // at 5000 with the last pair at 6000, it ends at 9000.
        if (decoder.shownSince >= 0) {
            decoder.flush(Math.max(time, decoder.shownSince + LAST_CAPTION_MS));
        }
        return decoder.tto;
    }

    /**
     * The CEA-608 decoder state: the displayed and the non-displayed memory.
     */
    private static class Decoder {

        final TimedTextObject tto = new TimedTextObject();
        StringBuilder shown = new StringBuilder();
        StringBuilder loading = new StringBuilder();
        /**
         * When the text in shown appeared, or -1 while nothing is shown.
         */
        int shownSince = -1;
        int mode = POP_ON;
        /**
         * Roll-up commands set this to 2, 3 or 4.
         */
        int rollRows = 2;
        /**
         * -1 until an address code arrives.
         */
        int row = -1;
        boolean newRow;
        /**
         * Set by every control code. Characters are dropped while the last control code had bit
         * 0x08 set.
         */
        boolean otherChannel;
        int lastCode = -1;

        void pair(int b1, int b2, int time) {
            // Drops the parity bit, so 0x94 and 0x14 are the same code.
            b1 &= 0x7f;
            b2 &= 0x7f;
            if (b1 >= 0x10 && b1 <= 0x1f) {
                int code = (b1 << 8) | b2;
                // Codes are sent twice in a row; the copy is ignored.
                if (code == lastCode) {
                    // Reset so a third identical code counts as new, not as another copy.
                    lastCode = -1;
                    return;
                }
                lastCode = code;
                otherChannel = (b1 & 0x08) != 0;
                if (!otherChannel) {
                    control(b1 & 0x17, b2, time);
                }
            } else {
                // A character pair breaks a doubled code, so a later identical code is honoured.
                lastCode = -1;
                if (otherChannel) {
                    return;
                }
                // A byte below 0x20 in a character pair is padding and is skipped.
                if (b1 >= 0x20) {
                    append(basic(b1), time);
                }
                if (b2 >= 0x20) {
                    append(basic(b2), time);
                }
            }
        }

        private void control(int b1, int b2, int time) {
            if ((b1 == 0x14 || b1 == 0x15) && b2 >= 0x20 && b2 <= 0x2f) {
                command(b2, time);
            } else if (b2 >= 0x40) {
                // Preamble address code: a different row means a new line.
                int r = ROWS[b1 & 0x07] + ((b2 & 0x20) != 0 ? 1 : 0);
                // For example, first byte 0x11 with second byte 0x60 gives ROWS[1] + 1 = row 2.
                if (r != row) {
                    newRow = true;
                }
                row = r;
            } else if (b1 == 0x11 && b2 >= 0x30) {
                // b2 is below 0x40 here, since higher values were taken as address codes, so the
                // index stays within the 16 characters.
                append(SPECIAL.charAt(b2 - 0x30), time);
            } else if (b1 == 0x11 && b2 >= 0x20) {
                // A mid-row style code shows as a space.
                append(' ', time);
            } else if ((b1 == 0x12 || b1 == 0x13) && b2 >= 0x20 && b2 <= 0x3f) {
                // An extended character replaces the plain one sent before it.
                backspace();
                // b2 is 0x20-0x3f, so the index is 0-31 within the 32 characters of each table.
                append((b1 == 0x12 ? EXTENDED_12 : EXTENDED_13).charAt(b2 - 0x20), time);
            }
        }

        private void command(int b2, int time) {
            switch (b2) {
                case 0x20: // resume caption loading
                    mode = POP_ON;
                    break;
                case 0x21: // backspace
                    backspace();
                    break;
                case 0x25: // roll-up, 2 to 4 rows
                case 0x26:
                case 0x27:
                    mode = ROLL_UP;
                    // 0x25, 0x26 and 0x27 give 2, 3 and 4 rows.
                    rollRows = b2 - 0x23;
                    break;
                case 0x29: // resume direct captioning
                    mode = PAINT_ON;
                    break;
                case 0x2c: // erase displayed memory
                    flush(time);
                    shown.setLength(0);
                    break;
                case 0x2d: // carriage return
                    carriageReturn(time);
                    break;
                case 0x2e: // erase non-displayed memory
                    loading.setLength(0);
                    break;
                case 0x2f: // end of caption: show the loaded caption
                    // The old screen is dropped rather than swapped into the loading memory, as
                    // text is appended, not placed on a grid, and not every file erases it.
                    flush(time);
                    shown = loading;
                    loading = new StringBuilder();
                    // Loading nothing just clears the screen and starts no caption.
                    shownSince = shown.length() > 0 ? time : -1;
                    mode = POP_ON;
                    break;
                default:
                    break;
            }
        }

        private void carriageReturn(int time) {
            // In pop-on and paint-on a carriage return does nothing; only an address code starts a
            // new line.
            if (mode != ROLL_UP) {
                return;
            }
            flush(time);
            if (shown.length() > 0) {
                String[] rows = shown.toString().split("\n");
                shown.setLength(0);
                // Keeps the last rollRows - 1 rows to leave room for the new one. With 2 rows,
                // "a\nb\nc" keeps only "c".
                for (int i = Math.max(0, rows.length - rollRows + 1); i < rows.length; i++) {
                    if (shown.length() > 0) {
                        shown.append('\n');
                    }
                    shown.append(rows[i]);
                }
                // The kept rows start a new caption at this time, so each roll-up line appears
                // again in the next caption.
                shownSince = shown.length() > 0 ? time : -1;
            }
            newRow = true;
        }

        private StringBuilder target() {
            return mode == POP_ON ? loading : shown;
        }

        private void append(char c, int time) {
            StringBuilder target = target();
            // A break is added only between text, never at the start of a memory.
            if (newRow && target.length() > 0) {
                target.append('\n');
            }
            newRow = false;
            target.append(c);
            // Text written straight to the screen starts a caption at its first character.
            if (target == shown && shownSince < 0) {
                shownSince = time;
            }
        }

        private void backspace() {
            StringBuilder target = target();
            int last = target.length() - 1;
            // A line break is never removed, so backspace stops at the start of a row.
            if (last >= 0 && target.charAt(last) != '\n') {
                target.setLength(last);
            }
        }

        /**
         * Ends the shown caption, if it has text, at the given time.
         */
        void flush(int time) {
            List<String> lines = new ArrayList<>();
            // Lines are trimmed and blank ones dropped, so spaces from style codes vanish here.
            for (String line : shown.toString().split("\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
            // A caption of zero or negative length, or with only blank text, is dropped, but
            // shownSince is reset either way.
            if (shownSince >= 0 && time > shownSince && !lines.isEmpty()) {
                Caption caption = new Caption();
                caption.start = new CaptionTime(shownSince);
                caption.end = new CaptionTime(time);
                caption.text = SrtFormat.join(lines);
                tto.addCaption(caption);
            }
            shownSince = -1;
        }

        /**
         * The basic character set is ASCII except for a few accented letters.
         */
        private static char basic(int c) {
            // Every other byte from 0x20 to 0x7e maps to the same ASCII character.
            switch (c) {
                case 0x2a: return 'á';
                case 0x5c: return 'é';
                case 0x5e: return 'í';
                case 0x5f: return 'ó';
                case 0x60: return 'ú';
                case 0x7b: return 'ç';
                case 0x7c: return '÷';
                case 0x7d: return 'Ñ';
                case 0x7e: return 'ñ';
                case 0x7f: return '█';
                default: return (char) c;
            }
        }
    }
}
