/*
 * Cuts a single-row glyph strip into equal-width frames and draws strings by mapping each
 * character to a frame: letters of either case to 0–25, digits to 26–35 and the symbols in
 * symbolChars to 36 onward. loadFrames must run before drawText, since until then the only frame
 * slot is null. Characters with no frame still take up a cell, so text keeps a fixed pitch.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image[] frames;
    /**
     * A symbol's frame is 36 plus its position here; for example '?' at position 3 gives frame 39.
     */
    public static char[] symbolChars = new char[]{'.', ',', '/', '?', '!', '@', '[', ']', ':', '(', '-', '$', ')', '%'};
    public int charWidth;
    public int charHeight;

    public BitmapFont() {
        frames = new Image[1];
    }

    public final void loadFrames(Image font, int width) {
        charHeight = font.getHeight();
        charWidth = width;
        try {
            // Integer division drops a partial last glyph. A width of 0 throws here, the exception
            // is swallowed, and the old frames stay while charWidth and charHeight already hold
            // the new values.
            int count = font.getWidth() / width;
            frames = new Image[count];

            int index = 0;
            while (index < count) {
                frames[index] = Image.createImage(font, index * width, 0, width, charHeight, 0);
                index++;
            }
        } catch (Exception e) {
        }
    }

    public final int drawText(Graphics graphics, String s, int x, int y, int anchor) {
        int startX = x;
        int startY = y;
        // Bits 1, 8, 2 and 32 match Graphics.HCENTER, RIGHT, VCENTER and BOTTOM. For example "HI"
        // at x 100 with charWidth 8 and HCENTER starts at 100 - 16 / 2 = 92.
        if ((anchor & 1) > 0) {
            startX = x - s.length() * charWidth / 2;
        } else if ((anchor & 8) > 0) {
            startX = x - s.length() * charWidth;
        }

        if ((anchor & 2) > 0) {
            startY = y - charHeight / 2;
        } else if ((anchor & 32) > 0) {
            startY = y - charHeight;
        }

        int index = 0;

        for (int length = s.length(); index < length; index++) {
            if (s.charAt(index) >= 'a' && s.charAt(index) <= 'z' || s.charAt(index) >= 'A' && s.charAt(index) <= 'Z') {
                if (s.charAt(index) >= 'a') {
                    // Subtracting 'a' here or 'A' below puts both cases on the same frames 0 to
                    // 25.
                    int frameIndex = 0 + (s.charAt(index) - 97);
                    // Skips characters that the strip is too short to hold.
                    if (frameIndex < frames.length) {
                        graphics.drawImage(frames[frameIndex], startX + charWidth * index, startY, 0);
                    }
                } else {
                    int frameIndex = 0 + (s.charAt(index) - 65);
                    if (frameIndex < frames.length) {
                        graphics.drawImage(frames[frameIndex], startX + charWidth * index, startY, 0);
                    }
                }
                continue;
            }

            if (s.charAt(index) >= '0' && s.charAt(index) <= '9') {
                int frameIndex = 26 + (s.charAt(index) - 48);
                if (frameIndex < frames.length) {
                    graphics.drawImage(frames[frameIndex], startX + charWidth * index, startY, 0);
                }
            } else {
                int symbolIndex = 0;

                // Linear scan; a character in no table, such as a space, draws nothing but still
                // uses its cell.
                while (symbolIndex < symbolChars.length) {
                    if (symbolChars[symbolIndex] == s.charAt(index)) {
                        int frameIndex = 36 + symbolIndex;
                        if (frameIndex < frames.length) {
                            graphics.drawImage(frames[frameIndex], startX + charWidth * index, startY, 0);
                        }
                        break;
                    }
                    symbolIndex++;
                }
            }
        }

        // Advance width, which counts undrawn characters too.
        return s.length() * charWidth;
    }

    /**
     * Measures with GameCanvas.smallFont, not these glyphs, so the result can differ from what
     * drawText returns.
     */
    public static int measureText(String s) {
        return GameCanvas.smallFont.stringWidth(s);
    }

    public static int measureSubstring(String s, int start, int length) {
        return GameCanvas.smallFont.stringWidth(s.substring(start, start + length));
    }
}
