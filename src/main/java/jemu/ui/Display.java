/*
 * Turns an emulator's integer RGB framebuffer into the on-screen picture as a Swing component. On
 * top of that it adds optional scaling, a filled border, CRT and VHS post-processing, text
 * overlays, an FPS counter, a one-time startup logo and a fullscreen mode. Callers size it with
 * setImageSize or reconfigureImageSize, fill the array from getPixels, then call updateImage once
 * per frame. updateImage lets the overlay draw into pixels and resamples them into displayPixels.
 * DisplayEffects then works on that buffer, and the result is copied into displayImage, which
 * paintComponent draws. Any size change must run updateDisplaySize, createDisplayImage and
 * checkSize in that order, because each reads the fields the previous one sets.
 */
package jemu.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Display component responsible for drawing the emulator's image and optional overlays.
 */
@SuppressWarnings({ "deprecation", "unchecked", "rawtypes", "unused" })
public class Display extends JComponent
{
    // Frame handed in through setFrame; it is only stored and returned here and is separate from
    // the window that fullscreen switching looks up.
    JFrame parent;

    // Prefers the scaled, post-effects image once createDisplayImage has allocated it, and falls
    // back to the source-sized image before that.
    public BufferedImage getImage() {
        return displayImage != null ? displayImage : image;
    }

    public void setFrame(JFrame f){
        parent=f;
    }

    public JFrame getFrame(){
        return parent;
    }

    // Read once by loadLogo; it stays null when the resource is missing or unreadable, and a null
    // logo skips the logo phase completely.
    private BufferedImage logoImage = null;
    private long logoDisplayStartTime = 0;
    // Used both as the Swing timer delay and as the expiry test in isLogoDisplayExpired, so the
    // logo ends through whichever check runs first.
    private static final long LOGO_DISPLAY_DURATION = 30; // 30ms
    private boolean showingLogo = false;
    // Set on the first start so later calls to setImageSize never show the logo again.
    private boolean logoShown = false; // prevents repeated logo display
    // Receives displayPixels and tempBuffer through initBuffers, so it has to be re-initialised
    // every time createDisplayImage reallocates those arrays.
    protected final DisplayEffects effects = new DisplayEffects();
    public static final int CENTER = 0;
    // Either this flag or useScaledDisplay switches sizing to the fixed DISPLAY_LARGE or
    // DISPLAY_NORMAL size and rendering to renderWithFakeBorder.
    protected boolean useFakeBorder = false;
    protected boolean useScaledDisplay = false;
    protected final DisplayOverlay overlay = new DisplayOverlay();
    // Integer magnification per axis as width by height. SCALE_5X3 is handled specially in
    // updateDisplaySize, where the scaled size is divided by 1.5 and bilinear sampling is used.
    public static final Dimension SCALE_1 = new Dimension(1, 1);
    public static final Dimension SCALE_2 = new Dimension(2, 2);
    public static final Dimension SCALE_3X2 = new Dimension(3, 2);
    public static final Dimension SCALE_1X2 = new Dimension(1, 2);
    public static final Dimension SCALE_2X1 = new Dimension(2, 1);
    public static final Dimension SCALE_2X3 = new Dimension(2, 3);
    public static final Dimension SCALE_3 = new Dimension(3, 3);
    public static final Dimension SCALE_4 = new Dimension(4, 4);
    public static final Dimension SCALE_4X3 = new Dimension(4, 3);
    public static final Dimension SCALE_5X3 = new Dimension(5, 3);
    public static final Dimension SCALE_3X4 = new Dimension(3, 4);
    public static final Dimension SCALE_4X5 = new Dimension(4, 5);
    
    // Fixed output sizes for border or scaled display mode, picked by the large flag.
    public static final Dimension DISPLAY_LARGE = new Dimension(780, 580);
    public static final Dimension DISPLAY_NORMAL = new Dimension(390, 290);
    
    // Plain mode halves any scaled width above this value. For example, 640 wide at SCALE_2 gives
    // 1280, which exceeds 1024, so the display becomes 640 wide with downscaleFactor 2.
    protected static final int DOWNSCALE_THRESHOLD = 1024;
    protected int downscaleFactor = 1;
    protected boolean downscaled = false;
    protected BufferedImage image;
    protected WritableRaster raster;
    // Row-major ARGB source frame of imageWidth times imageHeight entries; the overlay draws into
    // it and every renderer reads from it.
    protected int[] pixels;
    // Output image at displayWidth by displayHeight. displayPixels is its working copy, and
    // tempBuffer is scratch space of the same length for the effects.
    protected BufferedImage displayImage;
    protected WritableRaster displayRaster;
    protected int[] displayPixels;
    protected int[] tempBuffer;
    public int imageWidth;
    public int imageHeight;
    // Source size multiplied by scale. Both are zero until an image size is set, and in that case
    // updateDisplaySize falls back to the image size or to 320x240.
    protected int scaleWidth;
    protected int scaleHeight;
    protected Dimension scale = SCALE_1;
    // Where the display image sits inside the component, recomputed by checkSize. A zero width or
    // height makes updateImage drop the frame.
    protected Rectangle imageRect = new Rectangle();
    // Optional crop of pixels in source coordinates. Null means the whole frame, and any non-null
    // value turns off the direct path.
    protected Rectangle sourceRect = null;
    protected int imagePos = CENTER;
    protected boolean sameSize;
    // Volatile because the thread calling updateImage and waitPainted can differ from the Swing
    // thread that sets it in paintComponent.
    protected volatile boolean painted = false;
    
    protected boolean large = true;
    protected int displayWidth;
    protected int displayHeight;
    // When set, bordered rendering sizes the content from scaleWidth and scaleHeight instead of
    // the cropped source size times scale.
    protected boolean stretchToScale = false;
    // Written into the display buffer unchanged by renderWithFakeBorder; the output image is
    // TYPE_INT_RGB, so any alpha byte is ignored and 0 shows as black.
    public int borderColor = 0;

    // Start of the current FPS window; frameCount counts frames since then, and currentFPS is
    // recomputed at most once per FPS_UPDATE_INTERVAL_MS.
    protected long lastFPSTime = 0;
    protected int frameCount = 0;
    protected int currentFPS = 0;
    protected List<FPSListener> fpsListeners = new ArrayList();
    protected static final long FPS_UPDATE_INTERVAL_MS = 1000;

    // Together with the fields below, this is the state saved by enterFullscreen. exitFullscreen
    // uses it to put the component back into its old container, at its old index and BorderLayout
    // slot, with its old display size.
    private boolean fullscreen = false;
    private JFrame fullscreenFrame = null;
    private Container originalParent = null;
    private Object originalConstraints = null;
    private int originalIndex = 0;
    private int preFullscreenDisplayWidth;
    private int preFullscreenDisplayHeight;
    private KeyListener fullscreenKeyListener;

    // Double buffering is off because the component paints one finished image. Focus events are
    // enabled for processFocusEvent, and focus traversal keys are disabled so keys such as Tab
    // reach key listeners. With no image yet, updateDisplaySize falls back to 320x240 or to the
    // fixed border size.
    public Display()
    {
        setDoubleBuffered(false);
        enableEvents(AWTEvent.FOCUS_EVENT_MASK);
        setFocusTraversalKeysEnabled(false);
        setRequestFocusEnabled(true);
        updateDisplaySize();
        lastFPSTime = System.currentTimeMillis();
        loadLogo();
        overlay.setFontStyle(DisplayOverlay.FontStyle.NOSTROMO);
        // These colours are the same ones resetColors restores.
        overlay.setBackgroundColor(0x3E31A2);
        overlay.setBorderColor(0x7C70DA);
        overlay.setTextColor(0xFFFFFF);
    }
    
    public void setErrorColor(int r, int g, int b) {
        overlay.setErrorColor(r, g, b);
    }
    
    public void setOverlayTextColor(int color) {
        overlay.setTextColor(color);
    }

    public void setOverlayBorderColor(int color) {
        overlay.setBorderColor(color);
    }

    public void setOverlayBackgroundColor(int color) {
        overlay.setBackgroundColor(color);
    }

    public void setOverlayFontStyle(DisplayOverlay.FontStyle fontStyle) {
        overlay.setFontStyle(fontStyle);
    }
    
    // Restores the constructor's overlay colours only; the font style and error colour keep
    // whatever was set last.
    public void resetColors() {
        overlay.setBackgroundColor(0x3E31A2);
        overlay.setBorderColor(0x7C70DA);
        overlay.setTextColor(0xFFFFFF);
    }

    /**
     * Loads the startup logo.
     */
    private void loadLogo() {
        // The resource name is relative to this class's package, so the file has to sit beside
        // Display in the jemu/ui resources. A read failure leaves logoImage null, and ImageIO.read
        // also yields null for a format it cannot decode, so the component then starts without a
        // logo.
        try {
            InputStream is = getClass().getResourceAsStream("newlogo.png");

            if (is != null) {
                logoImage = ImageIO.read(is);
                is.close();
                System.out.println("Logo erfolgreich geladen");
            } else {
                System.out.println("Logo nicht gefunden in: jemu/ui/newlogo.png");
            }
        } catch (IOException e) {
            System.err.println("Fehler beim Laden des Logos: " + e.getMessage());
            logoImage = null;
        }
    }

    /**
     * Shows the logo only once after the display is initialized.
     */
    private void startLogoDisplay() {
        // Show logo only once
        if (logoImage != null && !logoShown) {
            // Only reached from setImageSize; the logoShown guard means only the first call shows
            // the logo.
            showingLogo = true;
            logoDisplayStartTime = System.currentTimeMillis();
            logoShown = true; // Mark logo as shown

            // Timer for automatic logo hiding
            javax.swing.Timer logoTimer = new javax.swing.Timer((int)LOGO_DISPLAY_DURATION, e -> {
                // Runs on the event thread after LOGO_DISPLAY_DURATION milliseconds. Clearing the
                // flag and repainting hides the logo even when no further frames arrive to trigger
                // a repaint.
                showingLogo = false;
                repaint();
            });
            // Without this the timer would fire again every 30 ms.
            logoTimer.setRepeats(false);
            logoTimer.start();

            repaint();
        }
    }

    /**
     * Checks if the logo display duration has elapsed.
     */
    private boolean isLogoDisplayExpired() {
        // Polled from updateImage as a backup to the timer: it clears showingLogo once the
        // duration has passed. It returns true straight away when no logo is showing.
        if (!showingLogo) return true;

        long currentTime = System.currentTimeMillis();
        if (currentTime - logoDisplayStartTime >= LOGO_DISPLAY_DURATION) {
            showingLogo = false;
            return true;
        }
        return false;
    }

    ///////////////////////////////////////////////
    // Fullscreen Functions
    ///////////////////////////////////////////////

    /**
     * Toggles fullscreen display. When enabled the component will be displayed in a borderless frame.
     */
    public void toggleFullscreen() {
        // Single public entry point for fullscreen. ESC and closing the fullscreen frame both
        // route to exitFullscreen instead.
        if (fullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }
    }

    /**
     * @return true if the display is currently in fullscreen mode
     */
    public boolean isFullscreen() {
        return fullscreen;
    }

    private void enterFullscreen() {
        // Returns without change when already in fullscreen, or when there is no parent, since the
        // component would have nowhere to return to afterwards.
        if (fullscreen) return;

        originalParent = this.getParent();
        if (originalParent == null) return;

        // Store original position and constraints
        Component[] comps = originalParent.getComponents();
        // Records the child index so exitFullscreen can reinsert the component at the same
        // position among its siblings.
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] == this) {
                originalIndex = i;
                break;
            }
        }

        LayoutManager layout = originalParent.getLayout();
        // Only BorderLayout slots are recovered; under any other layout the component is re-added
        // by index alone.
        if (layout instanceof BorderLayout) {
            BorderLayout borderLayout = (BorderLayout) layout;
            originalConstraints = findBorderLayoutConstraint(borderLayout);
        } else {
            originalConstraints = null;
        }

        // Store original display dimensions
        preFullscreenDisplayWidth = displayWidth;
        // The saved size is restored by exitFullscreen and also serves as the aspect ratio in
        // resizeDisplayForFullscreen, so it must be stored before that call overwrites
        // displayWidth and displayHeight.
        preFullscreenDisplayHeight = displayHeight;

        // Remove from original parent
        originalParent.remove(this);
        // Removing the component first lets the old window lay itself out without it before it
        // joins the fullscreen frame.
        originalParent.revalidate();
        originalParent.repaint();

        // Get screen device
        GraphicsDevice device = GraphicsEnvironment.
                getLocalGraphicsEnvironment().getDefaultScreenDevice();

        // Find current screen
        Window window = SwingUtilities.getWindowAncestor(originalParent);
        // Prefers the screen that holds the current window over the default screen, so fullscreen
        // opens on the monitor the emulator window is on.
        if (window != null) {
            GraphicsConfiguration config = window.getGraphicsConfiguration();
            if (config != null) {
                device = config.getDevice();
            }
        }

        // Created on that device's configuration. Closing is left to the window listener below
        // rather than a default close action, so the component can be handed back before the frame
        // goes away.
        fullscreenFrame = new JFrame(device.getDefaultConfiguration());
        fullscreenFrame.setUndecorated(true);
        fullscreenFrame.setResizable(false);
        fullscreenFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Panel for centering the Display and black background
        JPanel fullscreenPanel = new JPanel(new GridBagLayout());
        // A GridBagLayout with a single unconstrained child centres it at its preferred size, and
        // the black panel fills the letterbox area around it.
        fullscreenPanel.setBackground(Color.BLACK);
        fullscreenPanel.setOpaque(true);
        fullscreenFrame.setContentPane(fullscreenPanel);

        // Get the display mode
        DisplayMode displayMode = device.getDisplayMode();
        // Screen size comes from the device's current display mode.
        int screenWidth = displayMode.getWidth();
        int screenHeight = displayMode.getHeight();

        // Set the display size for fullscreen
        resizeDisplayForFullscreen(screenWidth, screenHeight);

        // Add the Display to the panel (it will be centered automatically)
        fullscreenFrame.getContentPane().add(this);

        // Add ESC key listener to exit fullscreen
        fullscreenKeyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only ESC reacts here, and the event is not consumed.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    exitFullscreen();
                }
            }
        };

        // Add key listener to both the Display and fullscreen frame
        this.addKeyListener(fullscreenKeyListener);
        // Registered on both the component and the frame so ESC works whichever of them holds
        // focus.
        fullscreenFrame.addKeyListener(fullscreenKeyListener);

        // Add window listener to handle window events
        fullscreenFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Reached because closing does nothing by default, so the component is returned to
                // its old parent rather than disposed with the frame.
                exitFullscreen();
            }
        });

        // Enter exclusive fullscreen mode
        if (device.isFullScreenSupported()) {
            // Uses exclusive mode when the device supports it. Otherwise the fallback is a
            // screen-sized undecorated window centred on screen.
            device.setFullScreenWindow(fullscreenFrame);
        } else {
            // Fallback: size the window to the screen
            fullscreenFrame.setSize(displayMode.getWidth(), displayMode.getHeight());
            fullscreenFrame.setLocationRelativeTo(null);
            fullscreenFrame.setVisible(true);
        }

        // Bring to front and focus
        fullscreenFrame.toFront();
        this.requestFocusInWindow();

        // Set after sizing so checkSize works with the fullscreen size. While it is true,
        // updateDisplaySize returns early, so later configuration changes cannot overwrite the
        // fullscreen size.
        fullscreen = true;
        checkSize();

        // Invalidate curvature map since we changed display size
        effects.invalidateCurvatureMap();

        revalidate();
        repaint();
    }

    private void exitFullscreen() {
        // Guarded so a second ESC or close after leaving fullscreen has no effect.
        if (!fullscreen || fullscreenFrame == null) return;

        // Leaves exclusive mode only if this frame owns it; the fallback path never set a
        // fullscreen window.
        GraphicsDevice device = fullscreenFrame.getGraphicsConfiguration().getDevice();
        if (device.getFullScreenWindow() == fullscreenFrame) {
            device.setFullScreenWindow(null);
        }

        // Remove ESC key listener
        if (fullscreenKeyListener != null) {
            // Removed from both places it was added, so ESC stops exiting once the component is
            // back in its normal window.
            this.removeKeyListener(fullscreenKeyListener);
            fullscreenFrame.removeKeyListener(fullscreenKeyListener);
            fullscreenKeyListener = null;
        }

        // Detached before dispose so the component itself survives and can be re-added to the old
        // parent.
        fullscreenFrame.getContentPane().remove(this);
        fullscreenFrame.dispose();
        fullscreenFrame = null;

        // Restore original display dimensions
        displayWidth = preFullscreenDisplayWidth;
        // Restores the pre-fullscreen size directly without calling updateDisplaySize.
        // createDisplayImage then reallocates the buffers at that size.
        displayHeight = preFullscreenDisplayHeight;

        // Recreate display image with original dimensions
        createDisplayImage();

        // Restore original position
        if (originalParent != null) {
            // Re-adds with the saved BorderLayout slot when there was one, otherwise by index
            // only.
            if (originalConstraints != null) {
                originalParent.add(this, originalConstraints, originalIndex);
            } else {
                originalParent.add(this, originalIndex);
            }

            originalParent.revalidate();
            originalParent.repaint();
        }

        // Cleared before checkSize and layout so getPreferredSize and updateDisplaySize go back to
        // windowed behaviour.
        fullscreen = false;
        checkSize();

        // Invalidate curvature map since we changed display size back
        effects.invalidateCurvatureMap();

        revalidate();
        repaint();

        // Restore focus to the display
        this.requestFocusInWindow();
    }

    // Fits the pre-fullscreen aspect ratio into the screen. Example: a saved size of 780x580 gives
    // a ratio of about 1.345. On a 1920x1080 screen, whose ratio of about 1.778 is wider, the
    // height becomes 1080 and the width (int)(1080*1.345) = 1452. The panel then centres that
    // 1452x1080 area.
    private void resizeDisplayForFullscreen(int screenWidth, int screenHeight) {
        // Calculate aspect ratio maintenance
        float originalAspect = (float) preFullscreenDisplayWidth / preFullscreenDisplayHeight;
        int newWidth, newHeight;

        // Try to fill the screen while maintaining aspect ratio
        if ((float) screenWidth / screenHeight > originalAspect) {
            // Screen is wider than our aspect ratio, fill height
            newHeight = screenHeight;
            newWidth = (int) (screenHeight * originalAspect);
        } else {
            // Screen is taller than our aspect ratio, fill width
            newWidth = screenWidth;
            newHeight = (int) (screenWidth / originalAspect);
        }

        // Set new display dimensions
        displayWidth = newWidth;
        displayHeight = newHeight;

        // Recreate display image with new dimensions
        createDisplayImage();

        // Set preferred size to prevent layout issues
        setPreferredSize(new Dimension(newWidth, newHeight));
        setMinimumSize(new Dimension(newWidth, newHeight));
        setMaximumSize(new Dimension(newWidth, newHeight));
    }

    // Returns the BorderLayout slot this component occupies, checking CENTER, NORTH, SOUTH, EAST
    // and WEST in turn. CENTER is the default when none matches, for example under a relative slot
    // such as PAGE_START.
    private Object findBorderLayoutConstraint(BorderLayout layout) {
        if (layout.getLayoutComponent(BorderLayout.CENTER) == this) {
            return BorderLayout.CENTER;
        }
        if (layout.getLayoutComponent(BorderLayout.NORTH) == this) {
            return BorderLayout.NORTH;
        }
        if (layout.getLayoutComponent(BorderLayout.SOUTH) == this) {
            return BorderLayout.SOUTH;
        }
        if (layout.getLayoutComponent(BorderLayout.EAST) == this) {
            return BorderLayout.EAST;
        }
        if (layout.getLayoutComponent(BorderLayout.WEST) == this) {
            return BorderLayout.WEST;
        }
        return BorderLayout.CENTER;
    }

    ///////////////////////////////////////////////
    // FPS Functions
    ///////////////////////////////////////////////

    /**
     * Registers a listener to receive FPS updates.
     */
    public void addFPSListener(FPSListener listener) {
        // Null and duplicate listeners are ignored, so each registered listener is notified once
        // per update.
        if (listener != null && !fpsListeners.contains(listener)) {
            fpsListeners.add(listener);
        }
    }
    
    public void removeFPSListener(FPSListener listener) {
        // Removing null or a listener that was never added leaves the list unchanged.
        fpsListeners.remove(listener);
    }
    
    protected void notifyFPSListeners(int fps) {
        // Runs on the event thread through updateFPS. A listener that throws is passed over so the
        // remaining ones still receive the value.
        for (FPSListener listener : fpsListeners) {
            try {
                listener.fpsUpdated(fps);
            } catch (Exception e) {
            }
        }
    }
    
    // Last value computed by updateFPS; it stays 0 until the first full interval has passed.
    public int getCurrentFPS() {
        return currentFPS;
    }
    
    public void setShowFPS(boolean showFPS) {
        this.showFPS = showFPS;
    }

    /**
     * Updates internal FPS counters.
     */
    protected void updateFPS() {
        // Counts one frame per call and, once at least a second has passed, turns the count into
        // frames per second. Example: 152 frames over 1013 ms gives 152*1000/1013 = 150. The long
        // multiplication keeps the product from overflowing int, and listeners get a copy of the
        // value later on the event thread.
        frameCount++;
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastFPSTime;
       
        if (elapsedTime >= FPS_UPDATE_INTERVAL_MS) {
            currentFPS = (int) (frameCount * 1000L / elapsedTime);
            frameCount = 0;
            lastFPSTime = currentTime;
            
            final int fps = currentFPS;
            SwingUtilities.invokeLater(() -> {
                notifyFPSListeners(fps);
            });
        }
    }

    ///////////////////////////////////////////////
    // Display configuration
    ///////////////////////////////////////////////

    /**
     * @return true if fake border is active
     */
    public boolean isFakeBorder(){
    	return useFakeBorder;
    }
    
    /**
     * @return true if the image is downscaled
     */
    public boolean isDownscaled(){
    	// True when the display buffer is filled by bilinear resampling: when plain-mode width was
    	// halved, and for SCALE_5X3 in any mode.
    	return downscaled;
    }
    
    /**
     * @return the current downscale factor
     */
    public int getDownscaleFactor(){
    	return downscaleFactor;
    }

    /**
     * Enables or disables scaled display mode.
     */
    public void setScaledDisplay(boolean scaled) {
        // A real change recomputes the display size and reallocates the display buffers, which
        // also re-initialises the effect buffers. It then drops the size-dependent curvature map
        // and relayouts. Setting the same value does nothing.
        if (useScaledDisplay != scaled) {
            useScaledDisplay = scaled;
            updateDisplaySize();
            createDisplayImage();
            effects.invalidateCurvatureMap();
            revalidate();
            repaint();
        }
    }

    public void setUseFakeBorder(boolean use) {
        // Same rebuild sequence as setScaledDisplay, run only when the value changes.
        if (useFakeBorder != use) {
            useFakeBorder = use;
            updateDisplaySize();
            createDisplayImage();
            effects.invalidateCurvatureMap();
            revalidate();
            repaint();
        }
    }
    
    public boolean isUseFakeBorder() {
        return useFakeBorder;
    }

    public void setLarge(boolean large) {
        // The large flag only affects the size in border or scaled mode; in plain mode the rebuild
        // still runs but yields the same size.
        if (this.large != large) {
            this.large = large;
            updateDisplaySize();
            createDisplayImage();
            effects.invalidateCurvatureMap();
            revalidate();
            repaint();
        }
    }
    
    public boolean isLarge() {
        return large;
    }

    /**
     * Updates display dimensions according to scale and fake border mode.
     */
    protected void updateDisplaySize() {
    	// Don't update display size if in fullscreen - fullscreen manages its own size
        if (fullscreen) {
            return;
        }

    	int effectiveScaleWidth;
        int effectiveScaleHeight;
        
        // Picks the base scaled size: the stored scaled size when set, else image size times
        // scale, else a 320x240 default for a component with no image yet.
        if (this.scaleWidth > 0 && this.scaleHeight > 0) {
            effectiveScaleWidth = this.scaleWidth;
            effectiveScaleHeight = this.scaleHeight;
        } else if (imageWidth > 0 && imageHeight > 0) {
            effectiveScaleWidth = imageWidth * scale.width;
            effectiveScaleHeight = imageHeight * scale.height;
        } else {
            effectiveScaleWidth = 320;
            effectiveScaleHeight = 240;
        }

        // Plain mode follows the scaled size, while border or scaled mode uses the fixed large or
        // normal size.
        if (!useFakeBorder && !useScaledDisplay) {
        	// SCALE_5X3 divides both axes by 1.5 and is marked downscaled so rendering uses
        	// bilinear sampling. Example: a 384x272 source scales to 1920x816, which becomes
        	// 1280x544.
        	if (scale.width == 5 && scale.height ==3) {
        		downscaleFactor = 1;
                downscaled = true;

                displayWidth = (int)(effectiveScaleWidth / 1.5);
                displayHeight = (int)(effectiveScaleHeight / 1.5);
                System.out.println(displayWidth + "," + displayHeight);
			} else {
	            // Only the width is tested against the threshold, but both axes are halved.
	            // Example: 640x200 at SCALE_2 is 1280x400, over 1024, so the display becomes
	            // 640x200 with factor 2.
	            if (effectiveScaleWidth > DOWNSCALE_THRESHOLD) {
	                downscaleFactor = 2;
	                downscaled = true;
	                displayWidth = effectiveScaleWidth / 2;
	                displayHeight = effectiveScaleHeight / 2;
	            } else {
	                downscaleFactor = 1;
	                downscaled = false;
	                displayWidth = effectiveScaleWidth;
	                displayHeight = effectiveScaleHeight;
	            }
			}
        } else {
            if (large) {
            	displayWidth = DISPLAY_LARGE.width;
            	displayHeight = DISPLAY_LARGE.height;
            } else {
            	displayWidth = DISPLAY_NORMAL.width;
            	displayHeight = DISPLAY_NORMAL.height;
            }
            downscaled = false;
            downscaleFactor = 1;
            // SCALE_5X3 overrides the fixed border size here too, using the same 1.5 reduction as
            // plain mode.
            if (scale.width == 5 && scale.height ==3) {
        		downscaleFactor = 1;
                downscaled = true;
                displayWidth = (int)(effectiveScaleWidth / 1.5);
                displayHeight = (int)(effectiveScaleHeight / 1.5);
                System.out.println(displayWidth + "," + displayHeight);
			}
        }
        
    }

    /**
     * Allocates buffers for displayed pixels and effect processing.
     */
    protected void createDisplayImage() {
        // A non-positive size leaves the previous buffers and effect setup in place.
        if (displayWidth <= 0 || displayHeight <= 0) {
            return;
        }
        
        // Create the display BufferedImage
        displayImage = new BufferedImage(displayWidth, displayHeight, BufferedImage.TYPE_INT_RGB);
        displayRaster = displayImage.getRaster();

        // Create the display pixel arrays
        int pixelCount = displayWidth * displayHeight;
        // These are fresh arrays, not the image's backing store, so every frame has to be copied
        // into displayRaster with setDataElements.
        displayPixels = new int[pixelCount];
        tempBuffer = new int[pixelCount];

        // Initialize display pixels to black
        for (int i = 0; i < pixelCount; i++) {
            // The alpha byte is dropped when this is copied into the TYPE_INT_RGB raster.
            displayPixels[i] = 0xFF000000; // Opaque black
        }

        // Initialize effects with buffers
        effects.initBuffers(displayWidth, displayHeight, displayPixels, tempBuffer);
    }

    /**
     * Sets source image size and display scale.
     */
    public void setImageSize(Dimension size, Dimension newScale)
    {
        // Allocates a black source frame of the given size, points the overlay at it and rebuilds
        // every size-dependent field; a null scale means SCALE_1. Unlike reconfigureImageSize it
        // always rebuilds, starts the one-time logo and paints at once through getGraphics.
        imageWidth = size.width;
        imageHeight = size.height;
        image = new BufferedImage(imageWidth,
                imageHeight,
                BufferedImage.TYPE_INT_RGB);
        raster = image.getRaster();
        pixels = new int[imageWidth * imageHeight];
        
        // The overlay draws text into this array, so it has to be pointed at the new array each
        // time pixels is replaced.
        overlay.setBuffer(pixels, imageWidth, imageHeight);
        
        // Initialize pixels to black
        for(int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000;
        }
        
        scale = newScale != null ? newScale : SCALE_1;
        scaleWidth = imageWidth * scale.width;
        scaleHeight = imageHeight * scale.height;
        
        // Order matters: updateDisplaySize sets displayWidth and displayHeight, createDisplayImage
        // allocates from them, and checkSize centres the result.
        updateDisplaySize();
        createDisplayImage();
        checkSize();
       
        // Resetting the FPS window keeps the setup time out of the first measurement.
        lastFPSTime = System.currentTimeMillis();
        frameCount = 0;
        startLogoDisplay();

        // Initial fill & repaint
        Graphics g = getGraphics();
        // getGraphics returns null while the component is not displayable, so the immediate paint
        // happens only once it is on screen.
        if(g != null)
        {
            Dimension d = getSize();
            g.setColor(getBackground());
            g.fillRect(0, 0, d.width, d.height);
            paint(g);
            g.dispose();
        }
    }

    public void setBounds(int x, int y, int width, int height)
    {
        // Every resize or move of the component recentres the image rectangle.
        super.setBounds(x, y, width, height);
        checkSize();
    }

    protected void checkSize()
    {
        // Centres the display rectangle inside the insets. Example: an 800x600 component with no
        // insets and a 780x580 display gives x = 10 and y = 10. A component smaller than the
        // display gives negative offsets, so the image is cut off evenly on both sides.
        Dimension d = getSize();
        Insets insets = getInsets();
        d.width -= insets.left + insets.right;
        d.height -= insets.top + insets.bottom;

        // Image is always centered
        int x = insets.left + (d.width - displayWidth) / 2;
        int y = insets.top + (d.height - displayHeight) / 2;

        imageRect = new Rectangle(x, y, displayWidth, displayHeight);
        sameSize = imageRect.width == displayWidth &&
                imageRect.height == displayHeight;
    }

    public int[] getPixels(){
        // Returns the live source array. It is replaced on every size change, so callers must
        // fetch it again after setImageSize or reconfigureImageSize.
        return pixels;
    }

    public void setSourceRect(Rectangle rect){
        // The rectangle is stored by reference as given; null returns to the full frame.
        sourceRect = rect;
    }
    
    public void setStretchToScale(boolean stretch) {
        stretchToScale = stretch;
    }
    
    public boolean isStretchToScale() {
        return stretchToScale;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    ///////////////////////////////////////////////
    // Update Image
    ///////////////////////////////////////////////

    /**
     * Checks if we can use the direct display path.
     */
    private boolean canUseDirectDisplayPath() {
        // True only when pixels can go straight into the display raster: same size, no crop, no
        // border or scaled mode, no resampling and neither effect active.
        return !useFakeBorder && !useScaledDisplay && !downscaled &&
               sourceRect == null && displayWidth == imageWidth &&
               displayHeight == imageHeight && !effects.crtFilterEnabled &&
               !effects.vhsEffectEnabled;
    }

    /**
     * Fast path for drawing when no scaling or filters are required.
     */
    private void updateImageDirect(boolean wait) {
        // Skips displayPixels and copies pixels into displayRaster directly. That is valid because
        // the direct path requires the display size to equal the image size. The overlay renders
        // first so its text is part of the copied frame.
        updateFPS();
        overlay.render();
        displayRaster.setDataElements(0, 0, imageWidth, imageHeight, pixels);
        
        // Only repaint the image area (not whole component)
        repaint(0, imageRect.x, imageRect.y, imageRect.width, imageRect.height);
        
        if (wait)
        {
            waitPainted();
        }
    }

    /**
     * Updates the displayed frame with optional scaling and filters.
     */
    public void updateImage(boolean wait)
    {
        // Cleared first so waitPainted only returns after a paint that follows this update. Frames
        // are dropped while the component is hidden or has an empty rectangle.
        painted = false;

        try
        {
            if(imageRect.width == 0 || imageRect.height == 0 || !isShowing())
            {
                return;
            }

            // Logo display logic - clears the logo flag once its time has elapsed
            if(showingLogo)
            {
                // The return value is not used; the call only clears showingLogo once the time is
                // up.
                isLogoDisplayExpired();
            }

            // Fast path: keine CPU-aufwändigen Filter / Skalierungen -> direkt zeichnen
            if(canUseDirectDisplayPath())
            {
                updateImageDirect(wait);
                return;
            }

            // Frame Skipping wenn CRT-Filter aktiv ist (optional)
            if(effects.crtFilterEnabled && effects.crtFrameSkipEnabled)
            {
                // With CRT frame skipping on, every odd-numbered call is dropped, so the effects
                // run on every second frame. A dropped frame still counts toward the FPS figure
                // and sets painted, so a later waitPainted returns at once.
                effects.frameSkipCounter++;
                if(effects.frameSkipCounter % 2 == 1)
                {
                    updateFPS();
                    painted = true;
                    return;
                }
            }

            updateFPS();

            // Render emulator buffer (update overlays are drawn on `pixels`)
            overlay.render();
            // The overlay draws into pixels before resampling, so its text is scaled and filtered
            // together with the frame.
            renderToDisplayBuffer();

            // Effects: CRT -> VHS (apply after base render)
            if(effects.crtFilterEnabled)
            {
                // CRT runs before VHS. The result has to end up in displayPixels, because that
                // array is what gets copied into the raster next.
                effects.applyCRTFilter();
            }

            if(effects.vhsEffectEnabled)
            {
                effects.applyVHSEffectOptimized();
            }

            // Copy to BufferedImage raster
            displayRaster.setDataElements(0, 0, displayWidth, displayHeight, displayPixels);

            // Only repaint the image area (not whole component)
            repaint(0, imageRect.x, imageRect.y, imageRect.width, imageRect.height);

            // Blocks the calling thread until paintComponent has run or the component is hidden.
            if(wait)
            {
                waitPainted();
            }
        }
        catch(Exception e)
        {
            // Fehler sollten bereits abgefangen werden - aber hier absichern
        }
    }

    ///////////////////////////////////////////////
    // Rendering
    ///////////////////////////////////////////////

    /**
     * Prepares the display buffer from the emulator framebuffer.
     */
    protected void renderToDisplayBuffer() {
        // Scaled display mode shares the bordered renderer, because both fixed-size modes centre
        // the content in a buffer of their own size.
        if (!useFakeBorder && !useScaledDisplay) {
            renderWithoutFakeBorder();
        } else {
            renderWithFakeBorder(borderColor);
        }
    }
    
    /**
     * Samples a pixel using bilinear interpolation.
     */
    private int sampleBilinear(int[] srcPixels, int srcWidth, int srcHeight, 
                               float srcX, float srcY) 
    {
        // Blends the four neighbours of a fractional source position using 8-bit fixed-point
        // weights that sum to 65536, so each channel sum is shifted right by 16. Example: srcX
        // 10.25 and srcY 4.5 give fx256 64 and fy256 128, hence weights 24576, 8192, 24576 and
        // 8192. Indexing uses the full pixels array, so a crop only shifts the sample coordinates.
        int x0 = (int)srcX;
        int y0 = (int)srcY;
        int x1 = x0 + 1;
        int y1 = y0 + 1;
        
        // Bounds clamping
        if (x0 < 0) x0 = 0;
        if (y0 < 0) y0 = 0;
        // Only the far neighbours are clamped, so on the last column or row the edge pixel is
        // blended with itself.
        if (x1 >= srcWidth) x1 = srcWidth - 1;
        if (y1 >= srcHeight) y1 = srcHeight - 1;
        
        // Interpolation weights
        float fx = srcX - x0;
        float fy = srcY - y0;
        
        // Fixed-point arithmetic für Performance
        int fx256 = (int)(fx * 256);
        int fy256 = (int)(fy * 256);
        // A negative position was clamped to 0 above, which makes fx negative. Forcing the weight
        // to 0 then returns the edge pixel unblended.
        if (fx256 < 0) fx256 = 0;
        if (fy256 < 0) fy256 = 0;
        int ifx256 = 256 - fx256;
        int ify256 = 256 - fy256;
        
        int w00 = ifx256 * ify256;
        int w10 = fx256 * ify256;
        int w01 = ifx256 * fy256;
        int w11 = fx256 * fy256;
        
        // Get pixel values
        int p00 = srcPixels[y0 * srcWidth + x0];
        int p10 = srcPixels[y0 * srcWidth + x1];
        int p01 = srcPixels[y1 * srcWidth + x0];
        int p11 = srcPixels[y1 * srcWidth + x1];
        
        // Extract and interpolate RGB channels
        int r = (((p00 >> 16) & 0xFF) * w00 + 
                ((p10 >> 16) & 0xFF) * w10 + 
                ((p01 >> 16) & 0xFF) * w01 + 
                ((p11 >> 16) & 0xFF) * w11) >> 16;
                
        int g = (((p00 >> 8) & 0xFF) * w00 + 
                ((p10 >> 8) & 0xFF) * w10 + 
                ((p01 >> 8) & 0xFF) * w01 + 
                ((p11 >> 8) & 0xFF) * w11) >> 16;
                
        int b = ((p00 & 0xFF) * w00 + 
                (p10 & 0xFF) * w10 + 
                (p01 & 0xFF) * w01 + 
                (p11 & 0xFF) * w11) >> 16;
        
        // Clamp values
        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;
        
        // The output is forced opaque; source alpha bytes take no part in the blend.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Renders the frame centered inside a filled border.
     */
    protected void renderWithFakeBorder(int borderColor) {
        // Fill entire display with border color
        Arrays.fill(displayPixels, borderColor);

        // Fills the buffer with the border colour, then draws the cropped source scaled to its
        // target content size, clipped to the display and centred. Example: a 320x200 source at
        // SCALE_2 in a 780x580 display gives 640x400 content at offset 70, 90.
        int srcX, srcY, srcWidth, srcHeight;

        // Determine source region
        if (sourceRect != null) {
            srcX = sourceRect.x;
            srcY = sourceRect.y;
            srcWidth = sourceRect.width;
            srcHeight = sourceRect.height;
        } else {
            srcX = 0;
            srcY = 0;
            srcWidth = imageWidth;
            srcHeight = imageHeight;
        }

        // Calculate target size (scaled content, not including border)
        int targetContentWidth = stretchToScale ? scaleWidth : srcWidth * scale.width;
        int targetContentHeight = stretchToScale ? scaleHeight : srcHeight * scale.height;

        // Only the factor-2 halving applies here; SCALE_5X3 keeps factor 1, so its content size is
        // not divided.
        if (downscaled && downscaleFactor > 1) {
            targetContentWidth /= downscaleFactor;
            targetContentHeight /= downscaleFactor;
        }

        // Clip content to display size
        int effectiveWidth = Math.min(targetContentWidth, displayWidth);
        // Content larger than the display is not cropped. The whole source is mapped onto the
        // clipped size below, so it is squeezed to fit.
        int effectiveHeight = Math.min(targetContentHeight, displayHeight);

        // Calculate offset to center content
        int offsetX = (displayWidth - effectiveWidth) / 2;
        int offsetY = (displayHeight - effectiveHeight) / 2;

        // Scale and render content
        if (downscaled) {
            // With bilinear interpolation for downscaled images
            float scaleX = (float) srcWidth / effectiveWidth;
            // Source step per output pixel, added to the crop origin. Samples stay in source
            // coordinates because sampleBilinear indexes the full pixels array.
            float scaleY = (float) srcHeight / effectiveHeight;

            for (int y = 0; y < effectiveHeight; y++) {
                int displayY = offsetY + y;
                if (displayY < 0 || displayY >= displayHeight) continue;

                float sampleY = srcY + y * scaleY;
                int destRowOffset = displayY * displayWidth;

                for (int x = 0; x < effectiveWidth; x++) {
                    int displayX = offsetX + x;
                    if (displayX < 0 || displayX >= displayWidth) continue;

                    float sampleX = srcX + x * scaleX;
                    displayPixels[destRowOffset + displayX] = 
                        sampleBilinear(pixels, imageWidth, imageHeight, sampleX, sampleY);
                }
            }
        } else {
            // Without interpolation for regular scaling
            for (int y = 0; y < effectiveHeight; y++) {
                int displayY = offsetY + y;
                if (displayY < 0 || displayY >= displayHeight) continue;

                // Nearest-neighbour row by integer division. Example: 200 source rows onto 400
                // output rows map output rows 0 and 1 to source row 0 and rows 2 and 3 to row 1.
                // Clamping keeps a crop that reaches past the frame inside the array.
                int sourceY = srcY + (y * srcHeight / effectiveHeight);
                sourceY = clamp(sourceY, 0, imageHeight - 1);
                
                int destRowOffset = displayY * displayWidth;
                int sourceRowOffset = sourceY * imageWidth;

                for (int x = 0; x < effectiveWidth; x++) {
                    int displayX = offsetX + x;
                    if (displayX < 0 || displayX >= displayWidth) continue;

                    int sourceX = srcX + (x * srcWidth / effectiveWidth);
                    sourceX = clamp(sourceX, 0, imageWidth - 1);

                    displayPixels[destRowOffset + displayX] = pixels[sourceRowOffset + sourceX];
                }
            }
        }
    }

    /**
     * Renders the frame using direct copy or simple scaling.
     */
    protected void renderWithoutFakeBorder() {
        // Fills the whole display buffer from the source. It uses bilinear sampling when
        // downscaled, a plain array copy when the crop matches the display size and lies inside
        // the frame, and nearest-neighbour scaling otherwise.
        int srcX, srcY, srcWidth, srcHeight;

        // Determine source region
        if (sourceRect != null) {
            srcX = sourceRect.x;
            srcY = sourceRect.y;
            srcWidth = sourceRect.width;
            srcHeight = sourceRect.height;
        } else {
            srcX = 0;
            srcY = 0;
            srcWidth = imageWidth;
            srcHeight = imageHeight;
        }

        int targetWidth = displayWidth;
        int targetHeight = displayHeight;

        if (downscaled) {
            // Full-size scaling with bilinear interpolation
            float scaleX = (float) srcWidth / targetWidth;
            // Example: with SCALE_5X3, a 384-wide source on a 1280-wide display gives a step of
            // 0.3 source pixels, so bilinear sampling smooths the enlargement.
            float scaleY = (float) srcHeight / targetHeight;

            for (int y = 0; y < targetHeight; y++) {
                float sampleY = srcY + (y * scaleY);
                int destRowOffset = y * displayWidth;

                for (int x = 0; x < targetWidth; x++) {
                    float sampleX = srcX + (x * scaleX);
                    displayPixels[destRowOffset + x] = 
                        sampleBilinear(pixels, imageWidth, imageHeight, sampleX, sampleY);
                }
            }
        } else if (srcWidth == targetWidth && srcHeight == targetHeight &&
                srcX >= 0 && srcY >= 0 && 
                srcX + srcWidth <= imageWidth && srcY + srcHeight <= imageHeight) {
            // Direct copy - most efficient
            if (srcX == 0 && srcY == 0 && srcWidth == imageWidth && targetWidth == displayWidth) {
                // Whole-width case starting at the origin: one bulk copy limited to the shorter
                // array, which covers a crop shorter than the frame.
                System.arraycopy(pixels, 0, displayPixels, 0, 
                               Math.min(displayPixels.length, pixels.length));
            } else {
                // Copy row by row
                int srcOffset = srcY * imageWidth + srcX;
                // Copied row by row because the strides differ: each step advances imageWidth
                // entries in the source and displayWidth in the destination.
                int destOffset = 0;
                
                for (int y = 0; y < targetHeight; y++) {
                    System.arraycopy(pixels, srcOffset, displayPixels, destOffset, targetWidth);
                    srcOffset += imageWidth;
                    destOffset += displayWidth;
                }
            }
        } else {
            // Manual copy with nearest-neighbor scaling
            for (int y = 0; y < targetHeight; y++) {
                // Same integer-division mapping as the bordered renderer, applied to the full
                // display with no offset.
                int sourceY = srcY + (y * srcHeight / targetHeight);
                sourceY = clamp(sourceY, 0, imageHeight - 1);
                
                int destRowOffset = y * displayWidth;
                int sourceRowOffset = sourceY * imageWidth;

                for (int x = 0; x < targetWidth; x++) {
                    int sourceX = srcX + (x * srcWidth / targetWidth);
                    sourceX = clamp(sourceX, 0, imageWidth - 1);
                    
                    displayPixels[destRowOffset + x] = pixels[sourceRowOffset + sourceX];
                }
            }
        }
    }

    ///////////////////////////////////////////////
    // CRT Filter Delegation Methods
    ///////////////////////////////////////////////
    
    public void setCRTFilter(boolean enable) {
        // Switches the CRT and VHS effects together, and turning them off also clears the phosphor
        // state. The skip counter restarts, so with frame skipping on, the first frame after the
        // change is the one dropped.
        effects.crtFilterEnabled = enable;
        effects.vhsEffectEnabled = enable;
        if (!enable) {
            effects.clearPhosphor();
        }
        effects.frameSkipCounter = 0;
        repaint();
    }
    
    public boolean isCRTFilterEnabled() {
        return effects.crtFilterEnabled;
    }
    
    public void setCRTFrameSkipEnabled(boolean enable) {
        effects.setCRTFrameSkipEnabled(enable);
    }
    
    public boolean isCRTFrameSkipEnabled() {
        return effects.isCRTFrameSkipEnabled();
    }

    // This and the nearby setters pass straight through to DisplayEffects, with no checks or
    // conversion added here.
    public void setScanlineIntensity(float intensity) {
        effects.setScanlineIntensity(intensity);
    }

    public void setRGBMask(boolean enable) {
        effects.setRGBMask(enable);
    }

    public void setScanlines(boolean enable) {
        effects.setScanlines(enable);
    }

    public void setPALBlur(boolean enable) {
        effects.setPALBlur(enable);
    }

    public void setBloom(boolean enable) {
        effects.setBloom(enable);
    }
    
    public void setCurvatureEnabled(boolean enable) {
        effects.setCurvatureEnabled(enable);
    }

    public void setCurvature(float amount) {
        effects.setCurvature(amount);
    }
    
    public void setCornerRadius(float radius) {
        effects.setCornerRadius(radius);
    }

    public void setPhosphorMode(DisplayEffects.PhosphorMode mode) {
        effects.setPhosphorMode(mode);
    }
    
    public DisplayEffects.PhosphorMode getPhosphorMode() {
        return effects.getPhosphorMode();
    }

    public void cyclePhosphorMode() {
        effects.cyclePhosphorMode();
    }
    
    public void setPhosphorEnabled(boolean enabled) {
        effects.setPhosphorEnabled(enabled);
    }

    public boolean isPhosphorEnabled() {
        return effects.isPhosphorEnabled();
    }
    
    public void setPhosphorDecay(float decay) {
        effects.setPhosphorDecay(decay);
    }
    
    public float getPhosphorDecay() {
        return effects.getPhosphorDecay();
    }
    
    public void clearPhosphor() {
        effects.clearPhosphor();
    }

    // Switches VHS alone and resets its state when turning it on; unlike setCRTFilter it leaves
    // the CRT flag as it is.
    public void setVHSEffect(boolean enable) {
        effects.vhsEffectEnabled = enable;
        if (enable) {
            effects.resetVHS();
        }
        repaint();
    }
    
    public boolean isVHSEffectEnabled() {
        return effects.vhsEffectEnabled;
    }

    public void setVHSRGBShift(boolean enable) {
        effects.setVHSRGBShift(enable);
    }

    public void setVHSRGBShiftAmount(int amount) {
        effects.setVHSRGBShiftAmount(amount);
    }

    public void setVHSTracking(boolean enable) {
        effects.setVHSTracking(enable);
    }

    public void setVHSTrackingIntensity(float intensity) {
        effects.setVHSTrackingIntensity(intensity);
    }

    public void setVHSJitter(boolean enable) {
        effects.setVHSJitter(enable);
    }

    public void setVHSJitterAmount(int amount) {
        effects.setVHSJitterAmount(amount);
    }

    public void setVHSNoise(boolean enable) {
        effects.setVHSNoise(enable);
    }

    public void setVHSNoiseIntensity(float intensity) {
        effects.setVHSNoiseIntensity(intensity);
    }

    public void setVHSHeadSwitch(boolean enable) {
        effects.setVHSHeadSwitch(enable);
    }

    public void setVHSDesaturation(boolean enable) {
        effects.setVHSDesaturation(enable);
    }

    public void setVHSDesatAmount(float amount) {
        effects.setVHSDesatAmount(amount);
    }

    public void setVHSFlicker(boolean enable) {
        effects.setVHSFlicker(enable);
    }

    public void setVHSRollingBar(boolean enable) {
        effects.setVHSRollingBar(enable);
    }

    /**
     * Clamps a value within a range.
     */
    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    ///////////////////////////////////////////////
    // Paint methods
    ///////////////////////////////////////////////

    protected boolean showFPS = false;

    // During the logo phase the whole component is blacked out and the logo drawn centred at its
    // natural size. Otherwise the processed frame is drawn, stretched to the component in
    // fullscreen and unscaled at imageRect in a window.
    protected void paintImage(Graphics g) {
        if(showingLogo && logoImage != null) {
            int x = (getWidth() - logoImage.getWidth()) / 2;
            int y = (getHeight() - logoImage.getHeight()) / 2;
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(logoImage, x, y, null);
        } else if(displayImage != null) {
            // FPS-Anzeige für Debugging
            if (showFPS) {
                // The position is given in source-frame coordinates, measured back from the source
                // image width.
                showText(image.getWidth()-19, 2, ""+getCurrentFPS(), 200);
            }
            
            // Different drawing for fullscreen vs normal mode
            if (fullscreen) {
                // In fullscreen, the Display fills the entire frame
                Dimension size = getSize();
                g.drawImage(displayImage, 0, 0, size.width, size.height, null);
            } else {
                // Normal mode with border
                g.drawImage(displayImage, imageRect.x, imageRect.y, null);
            }
        }
    }
    
    public void paintComponent(Graphics g){
        // Clears to black only in fullscreen outside the logo phase, because paintImage already
        // clears for the logo; in a window the area around imageRect is not cleared here. Setting
        // painted afterwards is what releases waitPainted.
        if (fullscreen) {
            // Fill background with black for fullscreen
            if (!showingLogo) {
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
        
        paintImage(g);
        painted = true;
    }
    
    public Dimension getPreferredSize()
    {
        // In fullscreen the insets are left out so the panel centres exactly the display size. The
        // minimum and maximum sizes below return this same value, which fixes the size in layouts
        // that honour them.
        if (fullscreen) {
            return new Dimension(displayWidth, displayHeight);
        }
        Insets insets = getInsets();
        return new Dimension(displayWidth + insets.left + insets.right,
                             displayHeight + insets.top + insets.bottom);
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }
    
    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    public int getImageWidth()
    {
        return imageWidth;
    }
    
    public int getImageHeight()
    {
        return imageHeight;
    }
    
    public int getDisplayWidth()
    {
        return displayWidth;
    }
    
    public int getDisplayHeight()
    {
        return displayHeight;
    }

    public boolean isPainted()
    {
        return painted;
    }
    
    public void setPainted(boolean painted)
    {
        this.painted = painted;
    }

    public void waitPainted(){
        // Spins with Thread.yield until a paint has happened or the component stops showing. It
        // must be called from a thread other than the event thread, because paintComponent, which
        // sets the flag, runs there.
        while(!painted && isShowing()){
            Thread.yield();
        }
    }

    protected void processFocusEvent(FocusEvent e)
    {
        // Passes the event on first so registered focus listeners still run, then logs gains and
        // losses to standard output.
        super.processFocusEvent(e);
        if(e.getID() == FocusEvent.FOCUS_GAINED){
            System.out.println("Display Focused");
        }else{
            System.out.println("Display Lost Focus");  
        }
    }
    
    /////////////////////////////////////////////////////////
    // Overlay stuff
    /////////////////////////////////////////////////////////
    
    public void showInfo(int y, String message)
    {
        // This and the other overlay methods below forward unchanged. overlay.render runs once per
        // updateImage, before the frame is copied or scaled.
        overlay.showInfo(y, message);
    }

    public void showInfo(int y, String message, int durationFrames)
    {
        overlay.showInfo(y, message, durationFrames);
    }
    
    public DisplayOverlay getOverlay()
    {
        return overlay;
    }
    
    public void showMessage(int x, int y, String message)
    {
        overlay.showMessage(x, y, message);
    }

    public void showMessage(int x, int y, String message, int alpha)
    {
        overlay.showMessage(x, y, message, alpha);
    }

    public void showMessage(int x, int y, String message, int alpha, int durationFrames)
    {
        overlay.showMessage(x, y, message, alpha, durationFrames);
    }
    
    // Instanced overlay text
    public void showText(int x, int y, String text)
    {
        overlay.showText(x, y, text);
    }
    
    public void showText(int x, int y, String text, int alpha)
    {
        overlay.showText(x, y, text, alpha);
    }
    
    public void showText(int x, int y, String text, int alpha, int durationFrames)
    {
        overlay.showText(x, y, text, alpha, durationFrames);
    }
    
    public void showError(int x, int y, String text) {
        overlay.showError(x, y, text);
    }

    public void showError(int x, int y, String text, int alpha) {
        overlay.showError(x, y, text, alpha);
    }

    public void showError(int x, int y, String text, int alpha, int durationFrames) {
        overlay.showError(x, y, text, alpha, durationFrames);
    }
    
    /**
     * Updates the image size and rebuilds buffers when jEmu reports new values.
     */
    public void reconfigureImageSize(Dimension imageSize, Dimension newScale) {
        // A null size is ignored and a null scale means SCALE_1. When size and scale already
        // match, nothing is rebuilt, so it can be called on every frame. Otherwise it rebuilds
        // like setImageSize, without the logo or the direct paint, and then resizes the window.
        if (imageSize == null) return;
        
        Dimension targetScale = newScale != null ? newScale : SCALE_1;

        // Skip no-op updates
        if (image != null &&
                imageWidth == imageSize.width &&
                imageHeight == imageSize.height &&
                scale != null &&
                scale.width == targetScale.width &&
                scale.height == targetScale.height) {
            return;
        }
        
        // The source buffers are replaced, not resized, so old frame contents are lost and the new
        // frame starts black.
        imageWidth = imageSize.width;
        imageHeight = imageSize.height;
        image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        raster = image.getRaster();
        pixels = new int[imageWidth * imageHeight];

        // Pointed at the new array, as in setImageSize, so overlay text lands in the frame being
        // shown.
        overlay.setBuffer(pixels, imageWidth, imageHeight);
        
        // Initialize pixels to black
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000;
        }
       
        // updateDisplaySize reads scaleWidth and scaleHeight first, so they must follow the new
        // scale before it runs.
        scale = targetScale;
        scaleWidth = imageWidth * scale.width;
        scaleHeight = imageHeight * scale.height;
        
        updateDisplaySize();
        createDisplayImage();
        checkSize();
        
        // Restarts the FPS window so the rebuild time is not counted as a slow frame.
        lastFPSTime = System.currentTimeMillis();
        frameCount = 0;

        // Ensure layout manager recalculates preferred sizes before packing
        revalidate();
 
        // Validating the parent now makes the new preferred size take effect before pack runs.
        Container parent = getParent();
        if (parent != null) {
            parent.invalidate();
            parent.validate();
        }

        // Only trigger pack if not in fullscreen
        if (!fullscreen) {
            // In a window the frame is packed around the new preferred size. In fullscreen the
            // size stays with the fullscreen frame, since updateDisplaySize returned early there.
            Window window = SwingUtilities.getWindowAncestor(this);
            if (window != null) {
                window.pack();
            }
        }
        
        repaint();
    }


}
