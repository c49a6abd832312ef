package main.walksy.lib.core.toast;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.render.font.msdf.MsdfFont;

/**
 * Word wrapping for toast messages.
 */
public final class ToastText {
    private ToastText() {
    }

    /**
     * Wraps {@code text} into lines no wider than {@code width} at {@code px}, at most {@code maxLines}
     * of them. Words wider than a line are broken; when text remains after the last allowed line,
     * that line ends with "...".
     */
    public static List<String> wrap(MsdfFont font, String text, float px, float width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String[] words = text.trim().split("\\s+");
        if (maxLines <= 0 || words[0].isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (lines.size() == maxLines - 1) {
                // The last allowed line takes everything left, cut with "..." when it does not fit.
                StringBuilder rest = new StringBuilder(line);
                for (int j = i; j < words.length; j++) rest.append(rest.length() == 0 ? "" : " ").append(words[j]);
                lines.add(font.truncate(rest.toString(), px, width));
                return lines;
            }
            String joined = line.length() == 0 ? word : line + " " + word;
            if (font.width(joined, px) <= width) {
                line.setLength(0);
                line.append(joined);
                continue;
            }
            if (line.length() > 0) {
                // The word starts the next line; it is looked at again there.
                lines.add(line.toString());
                line.setLength(0);
                i--;
                continue;
            }
            // A word alone wider than the line: the longest head that fits (at least one char) fills a line.
            int cut = 1;
            while (cut < word.length() && font.width(word.substring(0, cut + 1), px) <= width) cut++;
            lines.add(word.substring(0, cut));
            words[i] = word.substring(cut);
            i--;
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }
}
