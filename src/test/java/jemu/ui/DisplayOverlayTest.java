/*
 * Renders DisplayOverlay into a 200 by 60 pixel array to check its glyphs in every font style, the
 * colours and lifetimes of errors and info lines, and computer images looked up by name. A
 * message's last argument acts as a count of renders: 1 is gone after one render, 2 after two, and
 * 0 draws nothing.
 */
package jemu.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DisplayOverlayTest {
    /**
     * Gives the overlay a fresh all-zero buffer each time, so any non-zero pixel comes from this
     * render.
     */
    private static int[] render(DisplayOverlay overlay) {
        int[] pixels = new int[200 * 60];
        overlay.setBuffer(pixels, 200, 60);
        overlay.render();
        return pixels;
    }

    @Test
    void messagesAreDrawnInEveryFontStyle() {
        Set<String> looks = new HashSet<>();
        for (DisplayOverlay.FontStyle style : DisplayOverlay.FontStyle.values()) {
            DisplayOverlay overlay = new DisplayOverlay();
            overlay.setFontStyle(style);
            overlay.setShowBackground(false);
            overlay.setShowBorder(false);
            overlay.setTextColor(0xFFFFFF);
            overlay.showMessage(10, 10, "Tape 4 blocks");
            int[] pixels = render(overlay);
            // Text colour 0xFFFFFF is written with full alpha, so text pixels read 0xFFFFFFFF.
            long text = Arrays.stream(pixels).filter(pixel -> pixel == 0xFFFFFFFF).count();
            assertTrue(text > 40, style + " draws " + text + " pixels");
            // Each style's whole render is stored as a string, so the set's size counts the
            // distinct looks.
            looks.add(Arrays.toString(pixels));
        }
        // VIC shares the PET glyphs; the other styles differ.
        assertEquals(DisplayOverlay.FontStyle.values().length - 1, looks.size());
    }

    @Test
    void textInfoAndErrorsUseTheirColoursAndExpire() {
        DisplayOverlay overlay = new DisplayOverlay();
        overlay.showError(4, 4, "Bad", 255, 1);
        overlay.showInfo(30, "Info", 2);
        int[] pixels = render(overlay);
        // The error draws a red box in opaque 0xFFFF0000.
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == 0xFFFF0000), "red error box");
        assertFalse(overlay.hasActiveError());
        assertTrue(overlay.hasActiveInfo());
        overlay.render();
        assertFalse(overlay.hasActiveInfo());
        overlay.showText(0, 0, "x", 255, 0);
        // A count of 0 leaves every pixel of the new buffer at 0.
        assertTrue(Arrays.stream(render(overlay)).allMatch(pixel -> pixel == 0));
    }

    @Test
    void computerImagesLoadByTheirListedNames() {
        DisplayOverlay overlay = new DisplayOverlay();
        overlay.showInfo(0, "CPC", 5);
        overlay.showImage("cpc6128crtc0");
        assertTrue(overlay.hasActiveImage());
        overlay.showImage("no such computer");
        // An unknown name clears the image shown before it.
        assertFalse(overlay.hasActiveImage());
    }
}
