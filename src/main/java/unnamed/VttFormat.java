package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads WebVTT (.vtt): a "WEBVTT" header, then blocks split by blank lines. A cue block has an
 * optional id line, a "00:01.000 --> 00:02.000" line (hours optional, cue settings after the
 * times ignored) and text lines. NOTE, STYLE and REGION blocks are skipped. Cue tags other than
 * b, i and u are removed.
 */
public class VttFormat implements SubtitleFormat {

    @Override
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, SubtitleException {
        List<String> lines = SrtFormat.readLines(is);
        if (lines.isEmpty() || !lines.get(0).matches("WEBVTT([ \\t].*)?")) {
            throw new SubtitleException("No WEBVTT header in " + fileName);
        }
        TimedTextObject tto = new TimedTextObject();
        int i = 1;
        // The header block runs up to the first blank line.
        while (i < lines.size() && !lines.get(i).trim().isEmpty()) {
            i++;
        }
        List<String> block = new ArrayList<>();
        // Runs one step past the last line with an empty string, so the final block is read even
        // without a trailing blank line.
        for (; i <= lines.size(); i++) {
            String line = i < lines.size() ? lines.get(i).trim() : "";
            if (!line.isEmpty()) {
                block.add(line);
            } else if (!block.isEmpty()) {
                readCue(block, tto);
                block.clear();
            }
        }
        return tto;
    }

    private static void readCue(List<String> block, TimedTextObject tto) throws SubtitleException {
        int timing;
        // Only the first two lines can hold the timing; a block with no "-->" there, such as NOTE,
        // STYLE or REGION, is dropped.
        if (block.get(0).contains("-->")) {
            timing = 0;
        } else if (block.size() > 1 && block.get(1).contains("-->")) {
            timing = 1;
        } else {
            return;
        }
        String[] times = block.get(timing).split("-->");
        // "00:01.000 -->" splits into one part, because trailing empty strings are dropped.
        if (times.length < 2) {
            throw new SubtitleException("Invalid WebVTT timing line: " + block.get(timing));
        }
        Caption caption = new Caption();
        if (timing == 1) {
            caption.id = block.get(0);
        }
        caption.start = CaptionTime.parse(times[0]);
        // Cue settings may follow the end time, so only its first whitespace-separated token is
        // parsed.
        caption.end = CaptionTime.parse(times[1].trim().split("\\s+")[0]);
        List<String> text = new ArrayList<>();
        for (String line : block.subList(timing + 1, block.size())) {
            // "<b.loud>" and "<i lang>" become "<b>" and "<i>", so the next line keeps them. For
            // example "<v Bob><i.x>Hi</i>" ends as "<i>Hi</i>".
            line = line.replaceAll("<([biu])[.\\s][^>]*>", "<$1>");
            text.add(line.replaceAll("<(?!/?[biu]>)[^>]*>", ""));
        }
        caption.text = SrtFormat.join(text);
        tto.addCaption(caption);
    }
}
