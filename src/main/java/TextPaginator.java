/*
 * Wraps a string into lines that fit a pixel width, groups them into pages with a fixed number of
 * lines, and draws one page at a time. setSize stores the box and relayout derives the usable line
 * width and lines per page, then runs setText again on the current text. setText scans the text
 * once. It records each line as a pair of start and end character indices and records the running
 * line count at each page boundary. The three paint methods read the lines of page p between those
 * boundaries. "/n" in the text forces a line break and "/p" a page break; a line starting with
 * "-|-" is drawn at the top without that prefix.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPaginator {

    public BitmapFont font;
    private int length;
    private int width;
    private int segmentCount;
    private int lineIndex;
    private int pageCount;
    public String text;
    /**
     * lineStarts[p] is the number of lines before page p, so page p holds lineStarts[p + 1] -
     * lineStarts[p] lines.
     */
    public int[] lineStarts;
    /**
     * Line i spans from segmentBounds[2i] to segmentBounds[2i + 1], with the end index inclusive.
     */
    private int[] segmentBounds;
    private int maxLineWidth;
    private int linesPerPage;
    private int height;
    public GameCanvas renderer;
    private int wordLength;
    private int wordWidth;
    private int charIndex;
    private int lineWidth;
    private int linesInPage;
    private int lineTotal;

    /**
     * Layout runs at once through setSize, so the font must be in font before that call.
     */
    public TextPaginator(GameCanvas renderer, int width, int height) {
        this.renderer = renderer;
        this.font = GameCanvas.textRenderer;
        setSize(width, height);
    }

    /**
     * A box narrower than 24 or shorter than 22 pixels keeps the previous layout values.
     */
    private void relayout() {
        if (width < 24) {
            return;
        } else if (height < 22) {
            return;
        }
        maxLineWidth = width - 4;
        // Each line takes fontHeight + 2 pixels, after a 2-pixel margin. With a height of 80 and a fontHeight
        // of 10, that gives 78 / 12 = 6 lines.
        linesPerPage = (height - 2) / (ScreenConfig.fontHeight + 2);
        if (text != null) {
            setText(text);
        }
    }

    /**
     * Ends the current line at charIndex - 2 * offset and starts the next at charIndex + 1. Offset
     * 0 is called after the caller has stepped charIndex back one, so the line ends before the
     * current char and the next line starts at it. Offset 1 ends the line before a "/n" pair and
     * skips both chars. When the page fills, the running line total is stored as the next page
     * boundary.
     */
    private void breakLine(int offset) {
        linesInPage++;
        lineWidth = 0;
        segmentBounds[++segmentCount] = charIndex - (offset << 1);
        segmentBounds[++segmentCount] = charIndex + 1;
        if (linesInPage == linesPerPage) {
            pageCount++;
            lineTotal += linesInPage;
            lineStarts[++lineIndex] = lineTotal;
            linesInPage = 0;
        }
    }

    /**
     * An empty string returns before any layout is done, and the paint methods then draw nothing
     * because they check length.
     */
    public final void setText(String newText) {
        String s = "";
        text = newText;
        length = newText.length();
        if (length == 0) {
            return;
        }
        lineStarts = new int[length + 1];
        // Two entries per char, one for a line start and one for a line end.
        segmentBounds = new int[length << 1];
        charIndex = 0;
        wordLength = 0;
        wordWidth = 0;
        lineWidth = 0;
        linesInPage = 0;
        lineTotal = 0;
        lineIndex = 0;
        segmentCount = 0;
        lineStarts[lineIndex] = 0;
        segmentBounds[segmentCount] = 0;
        pageCount = 0;
        while (charIndex < length) {
            s = newText.substring(charIndex, charIndex + 1);
            // Comparing one-char strings compares char codes. Letters from 'A' to 'z', which also
            // covers the few symbols between 'Z' and 'a', and digits form words that are kept
            // together.
            if ((s.compareTo("A") >= 0 && s.compareTo("z") <= 0) || (s.compareTo("0") >= 0 && s.compareTo("9") <= 0)) {
                // Word reading loop
                for (wordLength = 1; charIndex + wordLength < length && (newText.substring(charIndex + wordLength, charIndex + wordLength + 1).compareTo("A") >= 0 && newText.substring(charIndex + wordLength, charIndex + wordLength + 1).compareTo("z") <= 0) || (charIndex + wordLength < length && newText.substring(charIndex + wordLength, charIndex + wordLength + 1).compareTo("0") >= 0 && newText.substring(charIndex + wordLength, charIndex + wordLength + 1).compareTo("9") <= 0); wordLength++) {
                    ;
                }
                wordWidth = BitmapFont.measureSubstring(newText, charIndex, wordLength);
                // Word wider than a line: break it character by character
                if (wordWidth > maxLineWidth) {
                    // Each char is measured alone, and the line breaks in the middle of the word
                    // wherever the next char would overflow it.
                    for (int charStep = 0; charStep < wordLength; charStep++) {
                        wordWidth = BitmapFont.measureText(newText.substring(charIndex, charIndex + 1));
                        // An overflowing char steps back, so the line ends before it and it
                        // opens the next line with its width counted there.
                        if (lineWidth + wordWidth > maxLineWidth) {
                            charIndex--;
                            breakLine(0);
                            charIndex++;
                        }
                        lineWidth += wordWidth;
                        charIndex++;
                    }
                } else {
                    // If short enough, check if string is full and add new line if true
                    // else just read it
                    if (lineWidth + wordWidth > maxLineWidth) {
                        charIndex--;
                        breakLine(0);
                        charIndex++;
                        continue;
                    }
                    charIndex += wordLength;
                    lineWidth += wordWidth;
                }
            } else if (s.equals("/")) {
                // A slash is read together with the char after it.
                charIndex++;
                if (charIndex < length) {
                    s = newText.substring(charIndex, charIndex + 1);
                    if (s.equals("n")) {
                        // A "/n" or "/p" at the very end stops the scan. The step back makes the
                        // final line end at charIndex - 1, the char before the slash.
                        if (charIndex == length - 1) {
                            charIndex--;
                            break;
                        }
                        breakLine(1);
                    } else if (s.equals("p")) {
                        if (charIndex == length - 1) {
                            charIndex--;
                            break;
                        }
                        // Works like breakLine(1), but also closes the page however few lines it
                        // holds.
                        linesInPage++;
                        lineWidth = 0;
                        segmentBounds[++segmentCount] = charIndex - 2;
                        segmentBounds[++segmentCount] = charIndex + 1;
                        pageCount++;
                        lineTotal += linesInPage;
                        lineStarts[++lineIndex] = lineTotal;
                        linesInPage = 0;
                    } else {
                        // For any other pair, the slash is counted with the width of the char
                        // after it, and scanning resumes at that char.
                        lineWidth += BitmapFont.measureText(s);
                        if (lineWidth >= maxLineWidth) {
                            if (lineWidth > maxLineWidth) {
                                charIndex--;
                            }
                            breakLine(0);
                        }
                        charIndex--;
                    }
                    charIndex++;
                }
            } else {
                // Most chars use measureText; a few, including '@', '(' and ')', are measured with
                // measureSubstring instead.
                if (!s.equals("\ufffd\ufffd") && !s.equals("\ufffd\ufffd") && !s.equals("\ufffd\ufffd") && !s.equals("\ufffd\ufffd") && !s.equals("@") && !s.equals("(") && !s.equals(")")) {
                    lineWidth += BitmapFont.measureText(s);
                } else {
                    lineWidth += BitmapFont.measureSubstring(s, 0, 1);
                }
                // A line that fills exactly breaks after this char. On overflow the step back
                // makes this char start the next line, where it is measured again from width 0.
                if (lineWidth >= maxLineWidth) {
                    if (lineWidth > maxLineWidth) {
                        charIndex--;
                    }
                    breakLine(0);
                }
                charIndex++;
            }
        }
        // Closes an unfinished last line and page. After the loop charIndex equals length, so the
        // last line ends at the final char.
        if (linesInPage != 0 || lineWidth != 0) {
            pageCount++;
            lineTotal += linesInPage + 1;
            segmentBounds[++segmentCount] = charIndex - 1;
            lineStarts[++lineIndex] = lineTotal;
        }
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        relayout();
    }

    /**
     * Never below 1, even with no text laid out.
     */
    public final int getPageCount() {
        return Math.max(1, pageCount);
    }

    public final int turnPage(boolean previous, int curPage) {
        // previous steps the index down and the other direction steps it up. Both stay within 0 ..
        // pageCount - 1.
        if (previous) {
            if (curPage > 0)
                curPage--;
        } else {
            if (curPage < getPageCount() - 1)
                curPage++;
        }
        return curPage;
    }

    /**
     * Anchor 17 is HCENTER | TOP, so each line is centred on the box and the block of lines is
     * centred vertically. With height 80, fontHeight 10 and 3 lines, lineHeight is 11 and the
     * block starts (80 - 33) >> 1 = 23 pixels down.
     */
    public final void paintPage(Graphics g, int x, int y, int textColor, int pageIdx, boolean clearClip) {
        g.setFont(GameCanvas.smallFont);
        String s = "";
        if (text == null) {
            return;
        } else if (length == 0) {
            return;
        } else if (pageIdx >= pageCount) {
            return;
        }
        g.setColor(textColor);
        for (int line = 0; line < lineStarts[pageIdx + 1] - lineStarts[pageIdx]; line++) {
            // The shift applies after the addition, giving index 2 * (line + first line of page).
            // The end gets + 1 because the stored end is inclusive.
            s = text.substring(segmentBounds[line + lineStarts[pageIdx] << 1], segmentBounds[(line + lineStarts[pageIdx] << 1) + 1] + 1);
            int lineCount = lineStarts[pageIdx + 1] - lineStarts[pageIdx];
            int lineHeight = ScreenConfig.fontHeight + 1;
            if (s.startsWith("-|-")) {
                GameCanvas.drawText(g, textColor, s.substring("-|-".length()), x + (width >> 1), y + line * lineHeight, 17, false, 0, clearClip);
            } else {
                GameCanvas.drawText(g, textColor, s, x + (width >> 1), y + (height - lineCount * lineHeight >> 1) + line * lineHeight, 17, false, 0, clearClip);
            }
        }
    }

    /**
     * Lines are left-aligned at x (anchor 20 is LEFT | TOP) and stacked from y without vertical
     * centring, after one leading space is dropped.
     */
    public final void paintPageLines(Graphics g, int x, int y, int textColor, int pageIdx) {
        g.setFont(GameCanvas.smallFont);
        String s = "";
        if (text == null) {
            return;
        } else if (length == 0) {
            return;
        } else if (pageIdx >= pageCount) {
            return;
        }
        for (int line = 0; line < lineStarts[pageIdx + 1] - lineStarts[pageIdx]; line++) {
            s = text.substring(segmentBounds[line + lineStarts[pageIdx] << 1], segmentBounds[(line + lineStarts[pageIdx] << 1) + 1] + 1);
            int lineHeight = ScreenConfig.fontHeight + 1;
            if (s.startsWith("-|-")) {
                GameCanvas.drawText(g, textColor, s.substring("-|-".length()), x + (width >> 1), y + line * lineHeight, 17, false, 0, false);
            } else {
                if (s.length() > 0 && s.charAt(0) == ' ') {
                    s = s.substring(1);
                }
                GameCanvas.drawText(g, textColor, s, x, y + line * lineHeight, 20, false, 0, false);
            }
        }
    }

    /**
     * Draws straight through Graphics.drawString in the current colour. alignTop stacks the lines
     * from y; otherwise they are centred vertically as in paintPage.
     */
    public final void paintPageText(Graphics g, int x, int y, int pageIdx, boolean alignTop) {
        g.setFont(GameCanvas.smallFont);
        String s = "";
        if (text == null) {
            return;
        } else if (length == 0) {
            return;
        } else if (pageIdx >= pageCount) {
            return;
        }
        int lineHeight = ScreenConfig.fontHeight + 1;
        for (int line = 0; line < lineStarts[pageIdx + 1] - lineStarts[pageIdx]; line++) {
            s = text.substring(segmentBounds[line + lineStarts[pageIdx] << 1], segmentBounds[(line + lineStarts[pageIdx] << 1) + 1] + 1);
            int lineCount = lineStarts[pageIdx + 1] - lineStarts[pageIdx];
            if (s.startsWith("-|-")) {
                g.drawString(s.substring("-|-".length()), x + (width >> 1), y + line * lineHeight, 17);
            } else if (alignTop) {
                g.drawString(s, x + (width >> 1), y + line * lineHeight, 17);
            } else {
                g.drawString(s, x + (width >> 1), y + (height - lineCount * lineHeight >> 1) + line * lineHeight, 17);
            }
        }
    }
}
