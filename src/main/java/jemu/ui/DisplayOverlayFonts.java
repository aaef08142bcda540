package jemu.ui;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Glyph tables for {@link DisplayOverlay}. Each table holds one glyph per character from code 32
 * to 126, eight rows each, with bit 7 as the leftmost column. The glyphs are drawn once from
 * Java's logical fonts into an 8x8 bitmap, a different font or style per table.
 */
public class DisplayOverlayFonts {

    protected static int[][] buildFontClassic()  { return build(Font.MONOSPACED, Font.PLAIN); }
    protected static int[][] buildFontModern()   { return build(Font.SANS_SERIF, Font.PLAIN); }
    protected static int[][] buildFontRetro()    { return build(Font.MONOSPACED, Font.BOLD); }
    protected static int[][] buildFontNostromo() { return build(Font.SANS_SERIF, Font.BOLD); }
    protected static int[][] buildFontNeutral()  { return build(Font.SANS_SERIF, Font.ITALIC); }
    protected static int[][] buildFontC64()      { return build(Font.MONOSPACED, Font.BOLD | Font.ITALIC); }
    protected static int[][] buildFontPET()      { return build(Font.MONOSPACED, Font.ITALIC); }
    protected static int[][] buildFontCPC()      { return build(Font.SERIF, Font.BOLD); }
    protected static int[][] buildFontSpectrum() { return build(Font.SERIF, Font.PLAIN); }

    private static int[][] build(String family, int style) {
        int[][] glyphs = new int[95][8];
        BufferedImage cell = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = cell.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(family, style, 9));
        for (int code = 32; code < 127; code++) {
            g.clearRect(0, 0, 8, 8);
            String text = String.valueOf((char) code);
            // Each glyph is centred in the cell with its baseline on row 7.
            g.drawString(text, (8 - g.getFontMetrics().stringWidth(text)) / 2, 7);
            for (int row = 0; row < 8; row++)
                for (int col = 0; col < 8; col++)
                    if ((cell.getRGB(col, row) & 0xFFFFFF) != 0)
                        glyphs[code - 32][row] |= 0x80 >> col;
        }
        g.dispose();
        return glyphs;
    }
}
