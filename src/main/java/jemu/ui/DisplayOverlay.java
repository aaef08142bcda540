/*
 * Draws short-lived text boxes and an optional centered picture straight into a caller-supplied
 * int pixel array, one pass per call to render. Callers first hand over the array and its size
 * with setBuffer, then post content through the show methods, which only record uppercased text,
 * position, alpha and a frame count. Each render call draws every item whose count is still
 * positive, decrements it and drops it at zero, layering the positioned message, the text entry,
 * the error box, the image and finally the centered info text in that order. The image has no
 * counter of its own and lives only while the info counter runs, and every pixel write goes
 * through an integer alpha blend that forces the result opaque.
 */
package jemu.ui;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Overlay that displays text messages AND any image in the center of the screen.
 * All rendering uses blended RGB operations - no opaque masks.
 * 
 * Fonts: classic CBM, modern clean, retro hi-res, nostromo, neutral, c64, pet, vic, cpc6128, spectrum
 * 
 * All graphics are drawn on a common text buffer and are simultaneously visible.
 * 
 * Usage:
 *   overlay.showMessage(10, 10, "Hello!");
 *   overlay.showImage("C64");
 *   overlay.render();
 */
public class DisplayOverlay extends DisplayOverlayFonts {
        
    
    // ================= Fonts ==================
    public enum FontStyle { CLASSIC, MODERN, RETRO, NOSTROMO, NEUTRAL, C64, PET, VIC, CPC, SPECTRUM }
    
    // ============================================================
    // Palette
    // ============================================================
    private static final int[] PALETTE = {
        0x000000,0xFFFFFF,0xFF0000,0x00FF00,0x0000FF,0xFFFF00,0x222222,0x444444,
        0x00FFFF,0xFF00FF,0xFF8800,0x88FF00,0x0088FF,0xFF88FF,0x888888,0xCCCCCC,
    };
    
    /**
     * Indices into PALETTE, used whenever no custom color is set: 1 gives 0xFFFFFF text, 6 gives
     * 0x222222 background and 14 gives 0x888888 border.
     */
    private int textColorIndex = 1;
    private int bgColorIndex = 6;
    private int borderColorIndex = 14;
    
    // ============================================================
    // Message state
    // ============================================================
    private String overlayMessage  = null;
    /**
     * Top-left corner of the first glyph in buffer pixels; the padding and frame extend above and
     * left of it, so coordinates near zero clip part of the frame.
     */
    private int  overlayX = 0;
    private int  overlayY = 0;
    private int  overlayAlpha = 255;
    /**
     * Counts down once per render call, and the message is drawn only while it is above zero, so a
     * lifetime is measured in render calls, not in time.
     */
    private int  overlayFramesRemaining = 0;
    private boolean showBackground = true;
    private boolean showBorder = true;
    private int  pixelScale = 1;
    
    /**
     * Default lifetime, in render calls, for the shorter showMessage overloads; the info,
     * text-entry and error slots use the same 300.
     */
    private static final int MESSAGE_DISPLAY_FRAMES = 300;

    
    // ============================================================
    // Info state (centered)
    // ============================================================
    private String infoMessage = null;
    /**
     * Only the row is stored for info text, since each of its lines is centered horizontally when
     * drawn. This counter also decides how long overlayImage stays visible.
     */
    private int  infoY = 0;
    private int  infoFramesRemaining = 0;
    private static final int INFO_DISPLAY_FRAMES = 300;
    
    //text display
     private String textMessage = null;  // text entry message
     /**
      * State for the text-entry box; it is positioned, drawn and timed like the main message but
      * held separately, so both can be on screen at once.
      */
     private int    textX = 0;
     private int    textY = 0;
     private int    textAlpha = 255;
     private int    textFramesRemaining = 0;
     private static final int TEXT_DISPLAY_FRAMES = 300;

     /**
      * The error box uses the same layout as the other boxes but takes its colors from the ERROR_*
      * statics, not from the palette or the custom overrides.
      */
     private String errorMessage = null;  // Single error message
     private int    errorX = 0;
     private int    errorY = 0;
     private int    errorAlpha = 255;
     private int    errorFramesRemaining = 0;
     private static final int ERROR_DISPLAY_FRAMES = 300;



     /**
      * These are static and not final, so setErrorColor changes them for every instance;
      * resetErrorColors puts back the values saved on the first override.
      */
     private static int ERROR_BG_COLOR = 0xFF0000;      // red background
     private static int ERROR_TEXT_COLOR = 0xFFFFFF;    // white text  
     private static int ERROR_BORDER_COLOR = 0x800000;  // dark red border
    
    // ============================================================
    // Image state
    // ============================================================
    private BufferedImage overlayImage = null;
    /**
     * Selects which glyph table getActiveFont returns; a change takes effect on the next render,
     * for every box at once.
     */
    private FontStyle fontStyle = FontStyle.C64;

    
    // ============================================================
    // Target buffer
    // ============================================================
    private int[] pixels = null;
    /**
     * Size of pixels; rows are stored one after another, so pixel (x, y) is at y * bufferWidth +
     * x, and all drawing clips against these two values.
     */
    private int   bufferWidth = 0;
    private int   bufferHeight = 0;
    
    // ============================================================
    // Setup
    // ============================================================
    public void setBuffer(int[] pixels, int width, int height) {
        // The array is kept by reference and drawn into directly on each render, so the caller
        // must keep it at least width * height long and show it after render returns.
        this.pixels = pixels;
        this.bufferWidth = width;
        this.bufferHeight = height;
    }
    
    // ============================================================
    // Show / clear message
    // ============================================================
    public void showMessage(int x, int y, String message)                               { showMessage(x, y, message, 255); }
    public void showMessage(int x, int y, String message, int alpha)                     { showMessage(x, y, message, alpha, MESSAGE_DISPLAY_FRAMES); }
    
    /**
     * Uppercases the text because glyph lookup uses c - 32 with the tables starting at the space
     * character; a null message throws here. Posting again replaces a message still showing and
     * restarts its count.
     */
    public void showMessage(int x, int y, String message, int alpha, int durationFrames) {
        this.overlayMessage = message.toUpperCase();
        this.overlayX = x;
        this.overlayY = y;
        this.overlayAlpha = clamp(alpha, 0, 255);
        // A duration of zero or less is stored as given; the next render finds the count not
        // positive and discards the message without drawing it.
        this.overlayFramesRemaining = durationFrames;
    }
    //text entries
    public void showText(int x, int y, String message) {
        showText(x, y, message, 255);
    }

    public void showText(int x, int y, String message, int alpha) {
        showText(x, y, message, alpha, TEXT_DISPLAY_FRAMES);
    }

    /**
     * Same contract as showMessage but fills the separate text-entry slot, so a message and a text
     * entry never overwrite each other.
     */
    public void showText(int x, int y, String message, int alpha, int durationFrames) {
        this.textMessage = message.toUpperCase();
        this.textX = x;
        this.textY = y;
        this.textAlpha = clamp(alpha, 0, 255);
        this.textFramesRemaining = durationFrames;
    }

    /**
     * Clearing both fields stops drawing at once; render also nulls the message by itself once the
     * count runs out.
     */
    public void clearText() {
        this.textMessage = null;
        this.textFramesRemaining = 0;
    }

    /**
     * True from a showText call with a positive duration until the render call that uses up its
     * last frame.
     */
    public boolean hasActiveText() {
        return textMessage != null && textFramesRemaining > 0;
    }
    
    // error messages
    public void showError(int x, int y, String message) {
         showError(x, y, message, 255);
    }

    public void showError(int x, int y, String message, int alpha) {
         showError(x, y, message, alpha, ERROR_DISPLAY_FRAMES);
    }

    /**
     * Alpha is clamped to 0..255, so 300 draws the box fully opaque and a negative value leaves
     * the buffer untouched, because blendPixel returns the destination at alpha 0.
     */
    public void showError(int x, int y, String message, int alpha, int durationFrames) {
         this.errorMessage = message.toUpperCase();
         this.errorX = x;
         this.errorY = y;
         this.errorAlpha = clamp(alpha, 0, 255);
         this.errorFramesRemaining = durationFrames;
    }

    public void clearError() {
         this.errorMessage = null;
         this.errorFramesRemaining = 0;
    }

    public boolean hasActiveError() {
        return errorMessage != null && errorFramesRemaining > 0;
    }   
    
    public void clearMessage() {
        overlayMessage = null;
        overlayFramesRemaining = 0;
    }
    
    public boolean hasActiveMessage() {
        return overlayMessage != null && overlayFramesRemaining > 0;
    }
    
    // ============================================================
    // Show / clear Info
    // ============================================================
    public void showInfo(int y, String message)                           { showInfo(y, message, INFO_DISPLAY_FRAMES); }
    /**
     * Only the row is taken, as renderInfoMessage centers each line. Posting info also starts the
     * visible life of any image loaded by showImage, because the image is drawn only while
     * infoFramesRemaining is positive.
     */
    public void showInfo(int y, String message, int durationFrames) {
        this.infoMessage = message.toUpperCase();
        this.infoY = y;
        this.infoFramesRemaining = durationFrames;
    }
    
    /**
     * Also drops the image, matching what render does when the info countdown reaches zero.
     */
    public void clearInfo() {
        infoMessage = null;
        infoFramesRemaining = 0;
        overlayImage = null;
    }
    
    public boolean hasActiveInfo() {
        return infoMessage != null && infoFramesRemaining > 0;
    }
    
    // ============================================================
    // Show / clear centered image
    // ============================================================
    public void showImage(String machine) {       

        System.out.println( machine ); 

        // Normalizes the machine name: lowercase, fixed substring replacements applied left to
        // right on the whole string, then uppercase, so the tests below see one spelling. Each
        // replacement sees the result of the earlier ones.
        String name =  machine.toLowerCase().replace("crtc0","").replace("464a","464").replace("plus128","plus").replace("4000128","4000").toUpperCase();
        
        // The chain below folds variant names into one image name per family; the first matching
        // test wins, so a more specific test must come before a broader one that would also match.
        if(name.toLowerCase().startsWith("pet")){
            name = "PET";
        } else if(name.toLowerCase().contains("msx2")){
            name = "MSX2";
        } else if(name.toLowerCase().contains("genesis")){
            name = "GENESIS";            
        } else if(name.toLowerCase().contains("pc486")){
            name = "PC486";             
        } else if(name.toLowerCase().contains("oric1")){ //MUST be called BEFORE ORIC (1) check below
            // For example a name containing oric1 maps to ORIC here, while any other name
            // containing oric falls through to the next test and becomes ATMOS.
            name = "ORIC";             
        } else if(name.toLowerCase().contains("oric")){
            name = "ATMOS";            
        } else if(name.toLowerCase().startsWith("vic20")){
            name = "VIC20";
        } else if(name.toLowerCase().startsWith("snes") && name.toLowerCase().contains("low")){
            // Names starting with snes that also contain low get SNESLOW; this has to run before
            // the plain snes prefix test below, which would otherwise claim them.
            name = "SNESLOW";
        } else if(name.toLowerCase().startsWith("snes")){
            name = "SNES";            
        } else if(name.toLowerCase().startsWith("nes")){
            name = "NES"; 
        } else if(name.toLowerCase().startsWith("segamaster")){
            name = "SEGAMASTER"; 
        } else if(name.toLowerCase().startsWith("vz200")){
            name = "VZ200";   
        } else if(name.toLowerCase().startsWith("vz300")){
            name = "VZ300";         
        }else if(name.toLowerCase().startsWith("amiga12")){  
            // amiga12 is tested before the bare amiga prefix, so a name starting with amiga12
            // becomes A1200 and every other amiga name becomes A500.
            name = "A1200";       
        }else if(name.toLowerCase().startsWith("amiga")){    
            name = "A500";
        }  else if(name.toLowerCase().startsWith("c128")){
            name = "C128"; 
        }  
               

        // Names that matched none of the tests keep their normalized spelling; the suffix is added
        // only when missing, so an input already ending in .png is not doubled.
        if (!name.toLowerCase().endsWith(".png"))name += ".png";

        //check
        int found = 0;
        // The list acts as the set of pictures that can be loaded; matching ignores case and then
        // takes the list's own spelling, so the resource path below uses the exact file name
        // stored there.
        for (String f : COMPUTER_IMAGES) {
            if (f.equalsIgnoreCase(name)) { found = 1; name = f; break; }
        }
                
        // An unknown name also clears any earlier image instead of leaving it showing.
        if (found==0) {
            System.out.println("showImage: '" + name + "' not in COMPUTER_IMAGES list");
            overlayImage = null;
            return;
        }
        
        try {
            // Loading does not touch any countdown, so the picture stays hidden until showInfo
            // starts a positive info count, and it goes away when that count ends.
            String resourcePath = "/jemu/ui/images/" + name;
            
            // The leading slash makes the path absolute from the classpath root instead of
            // relative to this class's package.
            InputStream is = DisplayOverlay.class.getResourceAsStream(resourcePath);
            
            if (is == null) {
                System.out.println("showImage: Resource not found: " + resourcePath);
                overlayImage = null;
                return;
            }
            
            // ImageIO.read returns null when no installed reader recognises the stream; the
            // getWidth call below then throws and the catch block leaves overlayImage null.
            overlayImage = ImageIO.read(is);
            is.close();
            System.out.println("showImage: Loaded " + resourcePath + " (" + overlayImage.getWidth() + "x" + overlayImage.getHeight() + ")");
        } catch (Exception e) {
            System.out.println("showImage: Error loading " + name + ": " + e.getMessage());
            overlayImage = null;
        }
    }
    
    public void clearImage() {
        overlayImage = null;
    }
    
    /**
     * Tied to the info countdown, so an image loaded while no info message is running reports
     * false even though it is held.
     */
    public boolean hasActiveImage() {
        return overlayImage != null && infoFramesRemaining > 0;
    }
    
    // ============================================================
    // Settings
    // ============================================================
    public void setFontStyle(FontStyle style) { 
        this.fontStyle = style; 
    }
    
    public FontStyle getFontStyle() { 
        return fontStyle; 
    }
    
    public void setShowBackground(boolean show) { 
        this.showBackground = show; 
    }
    
    public void setShowBorder(boolean show) { 
        this.showBorder = show; 
    }
    
    public void setPixelScale(int scale) { 
        // Values below 1 become 1, which keeps every glyph at least 8 by 8 pixels and the padding
        // and frame offsets positive.
        this.pixelScale = Math.max(1, scale); 
    }
    
    public int getPixelScale() { 
        return pixelScale; 
    }
    
    // ============================================================
    // Custom color support
    // ============================================================
    private int customTextColor = -1;    // -1 = use palette
    /**
     * -1 marks an unset override; the setters mask to 24 bits, so any color they store is
     * non-negative, which is what the >= 0 tests in the render methods rely on.
     */
    private int customBgColor = -1;
    private int customBorderColor = -1;
    
    /**
     * Set custom text color (overrides palette)
     * @param color RGB color (0x000000 - 0xFFFFFF)
     */
    public void setTextColor(int color) {
        // Masking drops any alpha byte, so 0xFF123456 is stored as 0x123456. Overrides apply to
        // the message, text-entry and info boxes but not to the error box.
        this.customTextColor = color & 0xFFFFFF;
    }
    
    /**
     * Set custom background color (overrides palette)
     */
    public void setBackgroundColor(int color) {
        this.customBgColor = color & 0xFFFFFF;
    }
    
    /**
     * Set custom border color (overrides palette)
     */
    public void setBorderColor(int color) {
        this.customBorderColor = color & 0xFFFFFF;
    }
    
    /**
     * Reset colors to use palette indices
     */
    public void resetColors() {
        // Back to -1, so the next render falls back to the PALETTE entries.
        customTextColor = -1;
        customBgColor = -1;
        customBorderColor = -1;
    }
    
    
    // ============================================================
    // Render - compose and draw overlay
    // ============================================================
    public void render() {
        // Without a buffer nothing is drawn and no counter moves, so items posted before setBuffer
        // keep their full lifetime.
        if (pixels == null) return;
        
        // ========== RENDER MESSAGE FIRST (BELOW IMAGE) ==========
        if (overlayMessage != null && overlayFramesRemaining > 0) {
            // Each item is drawn before its counter drops, so a duration of 1 is drawn exactly
            // once; later blocks paint over earlier ones where boxes overlap.
            renderOverlayMessage();
            overlayFramesRemaining--;
            if (overlayFramesRemaining <= 0) overlayMessage = null;
        } else {
            // A non-null message reaching here had a count that was not positive, such as a zero
            // duration, and is discarded unseen.
            overlayMessage = null;
        }
        
        // text draw
        if (textMessage != null && textFramesRemaining > 0) {
            renderTextMessage();
            textFramesRemaining--;
            if (textFramesRemaining <= 0) textMessage = null;
        } else {
            textMessage = null;
        }
        
        //error draw
        if (errorMessage  != null && errorFramesRemaining > 0) {
            renderErrorMessage();
            errorFramesRemaining--;
            if (errorFramesRemaining <= 0) {
              errorMessage  = null;
              // Restores the colors saved by the first setErrorColor call, so an override ends
              // with the error box that expires; clearError does not restore them.
              resetErrorColors();
            }
        } else {
            errorMessage  = null;
        }      
        
        
        // ========== RENDER IMAGE (ON TOP) ==========
        if (overlayImage != null && infoFramesRemaining > 0) {
            // The image is drawn after the three boxes and before the info text, so the info text
            // sits on top of the picture.
            renderCenteredImage();
            // Don't decrement frames or clear here - that's done in info block
        } else if (infoFramesRemaining <= 0) {
            // Once info has expired, any image still held is dropped here, including one loaded
            // after the count had already reached zero.
            overlayImage = null;  // Only clear when info expires
        }
        
        // ========== RENDER INFO TEXT & DECREMENT ==========
        if (infoMessage != null && infoFramesRemaining > 0) {
            renderInfoMessage();
            // Decrementing after the image block means the image is still drawn on the info
            // message's last frame.
            infoFramesRemaining--;
            if (infoFramesRemaining <= 0) {
                infoMessage = null;
                overlayImage = null;  // Clear image when everything expires
            }
        } else {
            infoMessage = null;
        }
    }
    
    /**
     * Draws the message box in two passes, first the frame and background rectangle, then every
     * set glyph bit as a pixelScale by pixelScale block, all blended with overlayAlpha.
     */
    private void renderOverlayMessage() {
        int[][] font = getActiveFont();
        int charWidth = 8 * pixelScale;
        int charHeight = 8 * pixelScale;
        // Each line advances one glyph height plus one scaled pixel, so at scale 2 consecutive
        // lines start 18 rows apart.
        int lineSpacing = charHeight + pixelScale;
        int padding = 2 * pixelScale;
        
        // Split into lines
        String[] lines = overlayMessage.split("\n", -1);
        
        // Calculate dimensions
        int maxLen = 0;
        // split with limit -1 keeps trailing empty strings, so a message ending in a newline adds
        // an empty line that still counts toward the box height; the box width follows the longest
        // line.
        for (String line : lines) {
            if (line.length() > maxLen) maxLen = line.length();
        }
        int totalWidth = maxLen * charWidth;
        // The gap after the last line is removed: at pixelScale 2 with one line the height is 18 -
        // 2 = 16, exactly one glyph.
        int totalHeight = lines.length * lineSpacing - pixelScale;
        
        // Custom color override
        int effAlpha = overlayAlpha;
        // A custom override wins whenever set; otherwise the palette indices choose each color.
        int textColor = (customTextColor >= 0) ? customTextColor : PALETTE[textColorIndex];
        int bgColor = (customBgColor >= 0) ? customBgColor : PALETTE[bgColorIndex];
        int borderColor = (customBorderColor >= 0) ? customBorderColor : PALETTE[borderColorIndex];
            
        // Worked example at pixelScale 2, position (10, 10), text HI: charWidth 16, padding 4,
        // totalWidth 32, totalHeight 16, so the background spans x 6..45 and y 6..29 and the frame
        // lines sit at x 4 and 46, y 4 and 30.
        int bgX = overlayX - padding;
        int bgY = overlayY - padding;
        int bgW = totalWidth + padding * 2;
        int bgH = totalHeight + padding * 2;
        
        // Draw border box if enabled
        if (showBorder || showBackground) {
            // The loop covers the frame rectangle including its edge lines and clips each pixel to
            // the buffer. The edge lines are one pixel thick at any scale, so at scale 2 the
            // column and row just inside the left and top lines (x 5 and y 5 above) match neither
            // test and keep the pixel beneath.
            for (int py = bgY - pixelScale; py <= bgY + bgH; py++) {
                if (py < 0 || py >= bufferHeight) continue;
                for (int px = bgX - pixelScale; px <= bgX + bgW; px++) {
                    if (px < 0 || px >= bufferWidth) continue;
                    
                    boolean isBorder = (py == bgY - pixelScale || py == bgY + bgH || 
                                        px == bgX - pixelScale || px == bgX + bgW);
                    boolean isInterior = (px >= bgX && px < bgX + bgW && 
                                          py >= bgY && py < bgY + bgH);
                    
                    // The frame takes priority on the edge lines; with showBorder off those lines
                    // get nothing, since they lie outside the interior test.
                    if (showBorder && isBorder) {
                        pixels[py * bufferWidth + px] = blendPixel(
                            pixels[py * bufferWidth + px], borderColor, effAlpha);
                    } else if (showBackground && isInterior) {
                        pixels[py * bufferWidth + px] = blendPixel(
                            pixels[py * bufferWidth + px], bgColor, effAlpha);
                    }
                }
            }
        }
        
        // Draw text
        int currentY = overlayY;
        for (String line : lines) {
            for (int ci = 0; ci < line.length(); ci++) {
                char c = line.charAt(ci);
                // Glyph tables start at the space character, so 'A' (65) uses entry 33; anything
                // below space or past the table, such as a tab (9), falls back to entry 0.
                int glyphIdx = c - 32;
                if (glyphIdx < 0 || glyphIdx >= font.length) glyphIdx = 0;
                int[] glyph = font[glyphIdx];
                
                // Columns advance by the full scaled cell and every line starts at overlayX, so
                // lines are left-aligned.
                int charX = overlayX + ci * charWidth;
                
                // Each glyph row is an 8-bit mask with the leftmost pixel in bit 7, so 0x80 >> col
                // tests columns left to right; a row value of 0x81 lights only columns 0 and 7.
                for (int row = 0; row < 8; row++) {
                    int bits = glyph[row];
                    for (int col = 0; col < 8; col++) {
                        if ((bits & (0x80 >> col)) != 0) {
                            // Each set bit becomes a pixelScale square, and every output pixel is
                            // clipped on its own, so a glyph partly off the buffer still draws its
                            // visible part.
                            for (int sy = 0; sy < pixelScale; sy++) {
                                int py = currentY + row * pixelScale + sy;
                                if (py < 0 || py >= bufferHeight) continue;
                                int rowOffset = py * bufferWidth;
                                for (int sx = 0; sx < pixelScale; sx++) {
                                    int px = charX + col * pixelScale + sx;
                                    if (px < 0 || px >= bufferWidth) continue;
                                    pixels[rowOffset + px] = blendPixel(pixels[rowOffset + px], textColor, effAlpha);
                                }
                            }
                        }
                    }
                }
            }
            currentY += lineSpacing;
        }
    }

    
    // ============================================================
    // Info message rendering
    // ============================================================
    private void renderInfoMessage() {
        // Uses the same box and glyph drawing as the positioned message but ignores alpha settings
        // and centers horizontally; an empty buffer width returns before any centering math.
        if (bufferWidth <= 0) return;
        
        int[][] font = getActiveFont();
        int charWidth = 8 * pixelScale;
        int charHeight = 8 * pixelScale;
        int lineSpacing = charHeight + pixelScale;
        int padding = 2 * pixelScale;
        
        // Fixed at 255, so blendPixel writes colors directly and info is always opaque.
        int effAlpha = 255;  // Fully opaque for info
        int textColor = (customTextColor >= 0) ? customTextColor : PALETTE[textColorIndex];
        int bgColor = (customBgColor >= 0) ? customBgColor : PALETTE[bgColorIndex];
        int borderColor = (customBorderColor >= 0) ? customBorderColor : PALETTE[borderColorIndex];
        
        // Split into lines
        String[] lines = infoMessage.split("\n", -1);
        
        // Calculate dimensions
        int maxLen = 0;
        for (String line : lines) {
            if (line.length() > maxLen) maxLen = line.length();
        }
        int totalWidth = maxLen * charWidth;
        int totalHeight = lines.length * lineSpacing - pixelScale;
        
        // Center horizontally, use infoY
        int startX = (bufferWidth - totalWidth) / 2;
        // Example for startX: on a 320-pixel buffer at scale 1, HELLO is 40 pixels wide and starts
        // at x 140. Text wider than the buffer gives a negative start, which the per-pixel
        // clipping tolerates.
        int startY = infoY;
        
        int bgX = startX - padding;
        int bgY = startY - padding;
        int bgW = totalWidth + padding * 2;
        int bgH = totalHeight + padding * 2;
        
        // Draw border box
        if (showBorder || showBackground) {
            for (int py = bgY - pixelScale; py <= bgY + bgH; py++) {
                if (py < 0 || py >= bufferHeight) continue;
                for (int px = bgX - pixelScale; px <= bgX + bgW; px++) {
                    if (px < 0 || px >= bufferWidth) continue;
                    
                    boolean isBorder = (py == bgY - pixelScale || py == bgY + bgH || 
                                        px == bgX - pixelScale || px == bgX + bgW);
                    boolean isInterior = (px >= bgX && px < bgX + bgW && 
                                          py >= bgY && py < bgY + bgH);
                    
                    if (showBorder && isBorder) {
                        pixels[py * bufferWidth + px] = blendPixel(
                            pixels[py * bufferWidth + px], borderColor, effAlpha);
                    } else if (showBackground && isInterior) {
                        pixels[py * bufferWidth + px] = blendPixel(
                            pixels[py * bufferWidth + px], bgColor, effAlpha);
                    }
                }
            }
        }
        
        // Draw text (centered each line)
        int currentY = startY;
        for (String line : lines) {
            int lineWidth = line.length() * charWidth;
            // Each line is centered on its own length rather than the box width, so in a box sized
            // for a longer line a shorter line starts further right.
            int lineStartX = (bufferWidth - lineWidth) / 2;
            
            for (int ci = 0; ci < line.length(); ci++) {
                char c = line.charAt(ci);
                int glyphIdx = c - 32;
                if (glyphIdx < 0 || glyphIdx >= font.length) glyphIdx = 0;
                int[] glyph = font[glyphIdx];
                
                int charX = lineStartX + ci * charWidth;
                
                for (int row = 0; row < 8; row++) {
                    int bits = glyph[row];
                    for (int col = 0; col < 8; col++) {
                        if ((bits & (0x80 >> col)) != 0) {
                            for (int sy = 0; sy < pixelScale; sy++) {
                                int py = currentY + row * pixelScale + sy;
                                if (py < 0 || py >= bufferHeight) continue;
                                int rowOffset = py * bufferWidth;
                                for (int sx = 0; sx < pixelScale; sx++) {
                                    int px = charX + col * pixelScale + sx;
                                    if (px < 0 || px >= bufferWidth) continue;
                                    pixels[rowOffset + px] = blendPixel(pixels[rowOffset + px], textColor, effAlpha);
                                }
                            }
                        }
                    }
                }
            }
            currentY += lineSpacing;
        }
    }
    
    /**
     * Same layout as renderOverlayMessage, driven by the text-entry fields and textAlpha; the
     * message, text-entry and error renderers differ only in where position, alpha and colors come
     * from.
     */
    private void renderTextMessage() {
        int[][] font = getActiveFont();
        int charWidth = 8 * pixelScale;
        int charHeight = 8 * pixelScale;
        int lineSpacing = charHeight + pixelScale;
        int padding = 2 * pixelScale;
        
        // Split into lines
        String[] lines = textMessage.split("\n", -1);
        
        // Calculate dimensions
        int maxLen = 0;
        for (String line : lines) {
            if (line.length() > maxLen) maxLen = line.length();
        }
        int totalWidth = maxLen * charWidth;
        int totalHeight = lines.length * lineSpacing - pixelScale;
        
        int effAlpha = textAlpha;
        int textColor = (customTextColor >= 0) ? customTextColor : PALETTE[textColorIndex];
        int bgColor = (customBgColor >= 0) ? customBgColor : PALETTE[bgColorIndex];
        int borderColor = (customBorderColor >= 0) ? customBorderColor : PALETTE[borderColorIndex];
            
        int bgX = textX - padding;
        int bgY = textY - padding;
        int bgW = totalWidth + padding * 2;
        int bgH = totalHeight + padding * 2;
        
        // Draw border box if enabled
        if (showBorder || showBackground) {
            for (int py = bgY - pixelScale; py <= bgY + bgH; py++) {
                if (py < 0 || py >= bufferHeight) continue;
                for (int px = bgX - pixelScale; px <= bgX + bgW; px++) {
                    if (px < 0 || px >= bufferWidth) continue;
                    
                    boolean isBorder = (py == bgY - pixelScale || py == bgY + bgH || 
                                        px == bgX - pixelScale || px == bgX + bgW);
                    boolean isInterior = (px >= bgX && px < bgX + bgW && 
                                          py >= bgY && py < bgY + bgH);
                    
                    if (showBorder && isBorder) {
                        pixels[py * bufferWidth + px] = blendPixel(
                            pixels[py * bufferWidth + px], borderColor, effAlpha);
                    } else if (showBackground && isInterior) {
                        pixels[py * bufferWidth + px] = blendPixel(
                            pixels[py * bufferWidth + px], bgColor, effAlpha);
                    }
                }
            }
        }
        
        // Draw text
        int currentY = textY;
        for (String line : lines) {
            for (int ci = 0; ci < line.length(); ci++) {
                char c = line.charAt(ci);
                int glyphIdx = c - 32;
                if (glyphIdx < 0 || glyphIdx >= font.length) glyphIdx = 0;
                int[] glyph = font[glyphIdx];
                
                int charX = textX + ci * charWidth;
                
                for (int row = 0; row < 8; row++) {
                    int bits = glyph[row];
                    for (int col = 0; col < 8; col++) {
                        if ((bits & (0x80 >> col)) != 0) {
                            for (int sy = 0; sy < pixelScale; sy++) {
                                int py = currentY + row * pixelScale + sy;
                                if (py < 0 || py >= bufferHeight) continue;
                                int rowOffset = py * bufferWidth;
                                for (int sx = 0; sx < pixelScale; sx++) {
                                    int px = charX + col * pixelScale + sx;
                                    if (px < 0 || px >= bufferWidth) continue;
                                    pixels[rowOffset + px] = blendPixel(pixels[rowOffset + px], textColor, effAlpha);
                                }
                            }
                        }
                    }
                }
            }
            currentY += lineSpacing;
        }
    }
    
    /**
     * Acts only after setErrorColor has saved the defaults; the saved values are kept afterwards,
     * so every later reset restores the colors saved the first time.
     */
    public void resetErrorColors() {
         if (storedErrorBack >= 0) {
              ERROR_BG_COLOR = storedErrorBack;
              ERROR_TEXT_COLOR = storedErrorText;
              ERROR_BORDER_COLOR = storedErrorBorder;
          }
     }


     /**
      * Saved error colors, -1 until the first setErrorColor call.
      */
     int storedErrorBack = -1;
     int storedErrorText = -1;
     int storedErrorBorder = -1;
    
    public void setErrorColor(int bgColor, int textColor, int borderColor) {
 
         // Saves the current colors only on the first call, so repeated overrides before a reset
         // never replace the saved originals with an earlier override.
         if (storedErrorBack == -1) {
              storedErrorBack = ERROR_BG_COLOR;
              storedErrorText = ERROR_TEXT_COLOR;
              storedErrorBorder = ERROR_BORDER_COLOR;
         }
         // Values are stored as given without masking; a top byte does not matter, since
         // blendPixel forces the top byte to 0xFF at full alpha and reads only the low 24 bits
         // otherwise.
         ERROR_BG_COLOR = bgColor;
         ERROR_TEXT_COLOR = textColor;
         ERROR_BORDER_COLOR = borderColor;
    }

     /**
      * Same layout as the message box at errorX and errorY with errorAlpha, but colors come only
      * from the ERROR_* statics, so custom overrides and palette indices have no effect here.
      */
     private void renderErrorMessage() {
        
        int[][] font = getActiveFont();
        int charWidth = 8 * pixelScale;
        int charHeight = 8 * pixelScale;
        int lineSpacing = charHeight + pixelScale;
        int padding = 2 * pixelScale;
        
        // Split into lines
        String[] lines = errorMessage.split("\n", -1);
        
        // Calculate dimensions
        int maxLen = 0;
        for (String line : lines) {
              if (line.length() > maxLen) maxLen = line.length();
        }
        int totalWidth = maxLen * charWidth;
        int totalHeight = lines.length * lineSpacing - pixelScale;
        
        int effAlpha = errorAlpha;
        int textColor = ERROR_TEXT_COLOR;
        int bgColor = ERROR_BG_COLOR;
        int borderColor = ERROR_BORDER_COLOR;

        int bgX = errorX - padding;
        int bgY = errorY - padding;
        int bgW = totalWidth + padding * 2;
        int bgH = totalHeight + padding * 2;
        
        // Draw border box if enabled
        if (showBorder || showBackground) {
              for (int py = bgY - pixelScale; py <= bgY + bgH; py++) {
                  if (py < 0 || py >= bufferHeight) continue;
                  for (int px = bgX - pixelScale; px <= bgX + bgW; px++) {
                      if (px < 0 || px >= bufferWidth) continue;
                    
                    boolean isBorder = (py == bgY - pixelScale || py == bgY + bgH || 
                                        px == bgX - pixelScale || px == bgX + bgW);
                    boolean isInterior = (px >= bgX && px < bgX + bgW && 
                                          py >= bgY && py < bgY + bgH);
                    
                    if (showBorder && isBorder) {
                          pixels[py * bufferWidth + px] = blendPixel(
                            pixels[py * bufferWidth + px], borderColor, effAlpha);
                    } else if (showBackground && isInterior) {
                          pixels[py * bufferWidth + px] = blendPixel(
                            pixels[py * bufferWidth + px], bgColor, effAlpha);
                    }
                }
            }
        }
        
        // Draw text
        int currentY = errorY;
        for (String line : lines) {
            for (int ci = 0; ci < line.length(); ci++) {
                char c = line.charAt(ci);
                int glyphIdx = c - 32;
                if (glyphIdx < 0 || glyphIdx >= font.length) glyphIdx = 0;
                int[] glyph = font[glyphIdx];
                
                int charX = errorX + ci * charWidth;
                
                for (int row = 0; row < 8; row++) {
                    int bits = glyph[row];
                    for (int col = 0; col < 8; col++) {
                        if ((bits & (0x80 >> col)) != 0) {
                            for (int sy = 0; sy < pixelScale; sy++) {
                                int py = currentY + row * pixelScale + sy;
                                if (py < 0 || py >= bufferHeight) continue;
                                int rowOffset = py * bufferWidth;
                                for (int sx = 0; sx < pixelScale; sx++) {
                                    int px = charX + col * pixelScale + sx;
                                    if (px < 0 || px >= bufferWidth) continue;
                                    pixels[rowOffset + px] = blendPixel(pixels[rowOffset + px], textColor, effAlpha);
                                }
                            }
                        }
                    }
                }
            }
            currentY += lineSpacing;
        }
    }
    
    
    // ============================================================
    // Centered image rendering
    // ============================================================
    private void renderCenteredImage() {
        // Copies the picture centered at its native size, ignoring pixelScale and the box
        // settings; each pixel's own alpha decides between skipping, overwriting and blending.
        if (overlayImage == null || bufferWidth <= 0 || bufferHeight <= 0) return;
        
        int imgW = overlayImage.getWidth();
        int imgH = overlayImage.getHeight();
        
        // Center the image
        int drawX = (bufferWidth - imgW) / 2;
        // A picture larger than the buffer gets a negative offset and is cropped evenly by the
        // clipping tests; a 400-wide image on a 320-wide buffer starts at x -40.
        int drawY = (bufferHeight - imgH) / 2;
        
        for (int y = 0; y < imgH; y++) {
            int py = drawY + y;
            if (py < 0 || py >= bufferHeight) continue;
            
            int rowOffset = py * bufferWidth;
            
            for (int x = 0; x < imgW; x++) {
                int px = drawX + x;
                if (px < 0 || px >= bufferWidth) continue;
                
                // getRGB returns each pixel in default ARGB whatever the image's storage type, so
                // images without an alpha channel report 255 everywhere and are copied opaquely.
                int argb = overlayImage.getRGB(x, y);
                int srcAlpha = (argb >>> 24) & 0xFF;
                if (srcAlpha == 0) continue;  // Fully transparent - skip
                
                int src = argb & 0xFFFFFF;
                
                // Example: alpha 128 with source 0xFFFFFF over black goes through blendPixel and
                // gives 0xFF7F7F7F.
                if (srcAlpha >= 255) {
                    // Fully opaque - direct write
                    pixels[rowOffset + px] = 0xFF000000 | src;
                } else {
                    // Partially transparent - blend (alpha applied to all channels)
                    pixels[rowOffset + px] = blendPixel(pixels[rowOffset + px], src, srcAlpha);
                }
            }
        }
    }
    
    // ============================================================
    // Font selection
    // ============================================================
    private int[][] getActiveFont() {
        // VIC returns the PET-built table, and CLASSIC shares the default branch.
        switch (fontStyle) {
            case MODERN:   return FONT_MODERN;
            case RETRO:    return FONT_RETRO;
            case NOSTROMO: return FONT_NOSTROMO;
            case NEUTRAL:  return FONT_NEUTRAL;
            case C64:      return FONT_C64;
            case PET:      return FONT_PET;
            case VIC:      return FONT_VIC;
            case CPC:      return FONT_CPC;
            case SPECTRUM: return FONT_SPECTRUM;
            case CLASSIC:
            default:       return FONT_CLASSIC;
        }
    }
    
    /**
     * Mixes src over dst per channel with integer math and returns an opaque ARGB value; the top
     * bytes of both inputs are ignored.
     */
    private static int blendPixel(int dst, int src, int alpha) {
    
        // The early returns make full alpha an exact copy and zero alpha a no-op, which the shift
        // formula below would not give: at alpha 255 a channel of 255 would come out as 254.
        if (alpha >= 255) return 0xFF000000 | src;
        if (alpha <= 0)   return dst;
        
        // integer-only: (dst * (255 - alpha) + src * alpha) / 256
        int dr = (dst >> 16) & 0xFF;
        int dg = (dst >> 8) & 0xFF;
        int db = dst & 0xFF;
        int sr = (src >> 16) & 0xFF;
        int sg = (src >> 8) & 0xFF;
        int sb = src & 0xFF;

        int inv_alpha = 255 - alpha;
        // Shifting by 8 divides by 256 while the weights sum to 255, so results land slightly low:
        // 255 at alpha 128 over 0 gives 32640 >> 8 = 127. The sum never exceeds 255 * 255, so each
        // channel stays within 0..254.
        int r = (sr * alpha + dr * inv_alpha) >> 8;
        int g = (sg * alpha + dg * inv_alpha) >> 8;
        int b = (sb * alpha + db * inv_alpha) >> 8;

        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    
    /**
     * Bounds are inclusive, so clamp(300, 0, 255) is 255 and clamp(-5, 0, 255) is 0.
     */
    private static int clamp(int v, int min, int max) { 
        return v < min ? min : (v > max ? max : v); 
    }
    
    // ============================================================
    // Font data
    // ============================================================
    private static final int[][] FONT_CLASSIC = buildFontClassic();
    /**
     * Built once during class initialization; getActiveFont hands out these shared arrays, so
     * every instance draws from the same tables.
     */
    private static final int[][] FONT_MODERN  = buildFontModern();
    private static final int[][] FONT_RETRO   = buildFontRetro();
    private static final int[][] FONT_NOSTROMO = buildFontNostromo();
    private static final int[][] FONT_NEUTRAL = buildFontNeutral();
    private static final int[][] FONT_C64     = buildFontC64();
    private static final int[][] FONT_PET     = buildFontPET();
    private static final int[][] FONT_VIC     = buildFontPET();  // shares PET glyphs
    private static final int[][] FONT_CPC     = buildFontCPC();
    private static final int[][] FONT_SPECTRUM = buildFontSpectrum();
    
    /**
     * File names under /jemu/ui/images/ that showImage will load; a new picture needs an entry
     * here and a name that the mapping in showImage produces, with the entry spelled exactly like
     * the resource file.
     */
    private static final String[] COMPUTER_IMAGES = {
        "TI99.png", "ELECTRON.png", "A520EX.png", "SG1000.png", "COCO1.png", "COCO2.png", "COCO3.png", "PC486.png", "GENESIS.png", "AST.png", "AQUARIUS.png",
        "ATMOS.png", "INTELLIVISION.png", "ORIC.png", "ATARI2600.png", "N64.png", "BBC-B.png", "GX4000.png", "464PLUS.png", "CPC464.png", "CPC464A.png", "CPC664.png", 
        "CPC6128.png", "6128PLUS.png", "IIE.png", "IIEDRIVE.png", "AXL.png", "A500.png", "A1200.png", 
        "C128.png", "PET.png", "VIC20.png", "C64.png", "SX64.png",  "C16.png", "PLUS4.png", "VZ200.png", "VZ300.png",
        "MSX.png", "MSX2.png", "GB.png", "GBA.png", "GBC.png", "SGB.png", "FAMICOM.png",
        "SHARPFAMICOM.png", "NES.png", "SNES.png", "SNESLOW.png",
        "TRS80.png","SEGAGEAR.png", "SEGAMASTER.png", "ZX80.png", "ZX81.png", "SPECTRUM48.png", "SPECTRUM128.png", "SPECTRUM128+3.png", "TO8.png"
        
    };
}
