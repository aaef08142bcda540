package jemu.ui;

import java.util.Arrays;
import java.util.Random;

/**
 * Reusable CRT and VHS display effects applied to an ARGB pixel buffer.
 * Uses fixed-point arithmetic and lookup tables where possible.
 *
 */
public class DisplayEffects {

    /* ====================================================================
     * EFFECT STATES
     * ==================================================================== */
    
    // CRT effects state
    protected boolean crtFilterEnabled = false;
    protected boolean crtFrameSkipEnabled = true;
    protected int frameSkipCounter = 0;

    /** Enables the scanlines effect */
    protected boolean scanlines = true;
    /** Enables the RGB mask effect */
    protected boolean rgbMask = true;
    /** Enables PAL blur (subpixel smoothing between pixels) */
    protected boolean palBlurEnabled = false;
    /** Enables the bloom effect (glow in highlights) */
    protected boolean bloomEnabled = false;
    /** Enables the screen curvature effect (barrel distortion with rounded corners) */
    protected boolean curvatureEnabled = true;

    /** 
     * Enables the phosphor persistence buffer.
     * When enabled, the previous frame fades progressively,
     * simulating the slow phosphor decay of CRT screens.
     * Default: disabled.
     */
    protected boolean phosphorEnabled = false;

    /** Scanline Intensity (0.0 = no scanlines, 1.0 = maximum) */
    protected float scanlineIntensity = 0.35f;
    /** RGB phosphor bleed (0.0 = pixelated, 1.0 = smooth max) */
    protected float phosphorBleed = 0.85f;
    /** PAL blur intensity (0.0 = no blur, 1.0 = maximum) */
    protected float palBlur = 0.4f;
    /** Subtle brightness (1.0 = original) */
    protected float brightness = 1.3f;
    /** Subtle contrast enhancement */
    protected float contrast = 1.05f;
    /** Barrel distortion intensity */
    protected float curvature = 0.05f;
    /** Corner radius as fraction of the smaller dimension */
    protected float cornerRadiusFactor = 0.03f;
    
    /**
     * Phosphor persistence decay (0.0 = instant, 1.0 = never fades).
     * Typical values:
     * - 0.5f = fast
     * - 0.7f = normal
     * - 0.85f = slow
     */
    protected float phosphorDecay = 0.7f;
    
    /**
     * Minimum phosphor intensity before clamping to zero.
     * Prevents ghost images from lingering indefinitely.
     */
    protected float phosphorMinimum = 0.02f;

    /**
     * Phosphor persistence presets.
     */
    public enum PhosphorMode {
        OFF,
        FAST,
        NORMAL,
        SLOW,
        VERY_SLOW
    }

    /** Current phosphor mode preset. */
    protected PhosphorMode phosphorMode = PhosphorMode.NORMAL;

    /* ====================================================================
     * VHS EFFECT STATES
     * ==================================================================== */
    
    /** Enables the VHS effect */
    protected boolean vhsEffectEnabled = false;
    /** RGB Channel Shift (chromatic aberration) */
    protected boolean vhsRGBShiftEnabled = true;
    /** RGB shift amount (pixels) */
    protected int vhsRGBShiftAmount = 2;
    /** Horizontal tracking error */
    protected boolean vhsTrackingEnabled = true;
    /** Tracking error intensity */
    protected float vhsTrackingIntensity = 0.01f;
    /** Number of tracking error bands */
    protected int vhsTrackingLines = 6;
    /** Horizontal jitter effect */
    protected boolean vhsJitterEnabled = false;
    /** Jitter amount */
    protected int vhsJitterAmount = 2;
    /** Static noise */
    protected boolean vhsNoiseEnabled = true;
    /** Noise intensity */
    protected float vhsNoiseIntensity = 0.025f;
    /** Head switching noise */
    protected boolean vhsHeadSwitchEnabled = true;
    /** Head switch zone height (bottom) */
    protected int vhsHeadSwitchHeight = 15;
    /** Head switch maximum shift */
    protected int vhsHeadSwitchShift = 4;
    /** Color desaturation */
    protected boolean vhsDesatEnabled = true;
    /** Desaturation amount */
    protected float vhsDesaturation = 0.025f;
    /** Brightness flicker */
    protected boolean vhsFlickerEnabled = true;
    /** Flicker intensity */
    protected float vhsFlickerIntensity = 0.02f;
    /** Rolling bar effect */
    protected boolean vhsRollingBarEnabled = true;
    /** Rolling bar height */
    protected int vhsRollingBarHeight = 80;
    /** Rolling bar speed */
    protected float vhsRollingBarSpeed = 2.5f;
    /** Rolling bar intensity */
    protected float vhsRollingBarIntensity = 0.05f;

    /* ====================================================================
     * PRE-CALCULATED LOOKUP TABLES (LUTs)
     * ==================================================================== */
    
    /** Lookup table for brightness adjustment (256 entries) */
    private int[] brightnessLUT = new int[256];
    
    /** RGB Mask Pattern */
    private float[][] rgbMaskPattern;
    
    /**
     * Pre-calculated RGB mask factors in fixed-point (x256).
     * Dimensions: [3 columns][3 channels (R,G,B)]
     * This eliminates per-pixel float calculations.
     */
    private int[][] rgbMaskFactorsLUT;
    
    /**
     * Pre-calculated scanline factors in fixed-point (x256).
     * Dimension: [displayHeight]
     * 256 = no change, 128 = 50% brightness, etc.
     */
    private int[] scanlineFactors;
    
    /**
     * Pre-calculated curvature mapping tables.
     * Contain source coordinates in fixed-point (x256) format,
     * one entry per output pixel (width * height) for x and y.
     * 
     * This is the KEY optimization - the curvature map is calculated
     * once when curvature parameters change, then reused for every frame.
     */
    private int[] curvatureMapX;  // Source X in fixed-point (integer part shifted left 8, fraction in low 8 bits)
    private int[] curvatureMapY;  // Source Y in fixed-point
    private byte[] curvatureAlpha; // Alpha value for corner handling (0-255)
    private boolean curvatureMapValid = false;
    private float lastCurvature = -1f;
    private float lastCornerRadius = -1f;
    private int lastCurvatureWidth = 0;
    private int lastCurvatureHeight = 0;

    /* ====================================================================
     * TEMPORARY BUFFERS FOR EFFECTS
     * ==================================================================== */
    
    /** Phosphor persistence buffer (RGB accumulated as floats for smooth decay) */
    protected float[] phosphorBuffer;
    
    /** Previous frame buffer for detecting new content */
    protected int[] previousFrame;
    
    /**
     * Instance-level random for VHS effects.
     */
    private final Random vhsRandom = new Random();
    
    /**
     * Frame counter for VHS temporal effects.
     */
    private long vhsFrameCounter = 0;
    
    /**
     * Rolling bar position (vertical, in pixels).
     */
    private float vhsRollingBarY = 0;
    
    /**
     * Temporary line buffer for per-line VHS operations.
     * Size = displayWidth, reused for each line to avoid allocations.
     */
    private int[] vhsTempLine;
    
    /** Reusable buffer for VHS RGB-shift passes (avoids per-frame allocations). */
    private int[] vhsRGBShiftBuffer;

    /** Reusable line parameters for the combined VHS pass (sized to displayHeight). */
    private int[] vhsLineShift;
    private int[] vhsLineFlicker;
    private int[] vhsLineBarAdd;
    
    /** Current display pixels buffer (reference to external buffer) */
    protected int[] displayPixels;
    
    /** Temporary buffer for effects */
    protected int[] tempBuffer;
    
    /** Display dimensions */
    protected int displayWidth;
    protected int displayHeight;

    /* ====================================================================
     * CONSTRUCTOR AND INITIALIZATION
     * ==================================================================== */
    
    public DisplayEffects() {
        // The constructor switches to NORMAL mode, which sets phosphorEnabled to true even though
        // the field declaration defaults to false.
        initCRTLookupTables();
        // Apply the default phosphor mode once to keep internal fields consistent
        setPhosphorMode(PhosphorMode.NORMAL);
    }
    
    /**
     * Initializes display buffers and temporary buffers.
     * Call this after the display dimensions are known.
     * 
     * @param width Display width
     * @param height Display height
     * @param pixels Reference to the current display pixels buffer
     * @param tempBuffer Reference to temporary buffer
     */
    public void initBuffers(int width, int height, int[] pixels, int[] tempBuffer) {
        this.displayWidth = width;
        this.displayHeight = height;
        this.displayPixels = pixels;
        this.tempBuffer = tempBuffer;
        
        // Every internal buffer is sized from width * height. Several passes copy
        // displayPixels.length entries into tempBuffer and the RGB-shift buffer, so both external
        // arrays must be at least width * height long.
        int size = width * height;
        this.phosphorBuffer = new float[size * 3];
        this.previousFrame = new int[size];
        
        // Initialize VHS working buffers (reused per frame to avoid allocations).
        this.vhsTempLine = new int[width];
        this.vhsRGBShiftBuffer = new int[size];
        this.vhsLineShift = new int[height];
        this.vhsLineFlicker = new int[height];
        this.vhsLineBarAdd = new int[height];
        
        // Initialize previousFrame to black to avoid ghosting on startup.
        Arrays.fill(previousFrame, 0xFF000000);
        
        // Pre-calculate scanline factors
        updateScanlineFactors();
        
        // Invalidate curvature map - will be regenerated on first use
        invalidateCurvatureMap();
    }
    
    /**
     * Updates the display pixel buffers references (call after buffer recreation).
     */
    public void updateBufferReferences(int[] displayPixels, int[] tempBuffer) {
        // This swaps the external arrays but does not resize any internal buffer. Any change of
        // dimensions needs initBuffers instead.
        this.displayPixels = displayPixels;
        this.tempBuffer = tempBuffer;
    }

    /**
     * Initializes all lookup tables for CRT effects.
     * Pre-calculates cumbersome operations to avoid per-pixel floating-point calculations.
     */
    private void initCRTLookupTables() {
        // 0. Initialize brightness LUT (includes contrast adjustment)
        updateBrightnessLUT();
        
        // 1. Initialize RGB mask pattern
        initRGBMaskPattern();
        
        // 2. Pre-calculate RGB mask factors as fixed-point integers
        updateRGBMaskFactorsLUT();
    }

    /**
     * Updates the brightness lookup table using current brightness and contrast values.
     */
    private void updateBrightnessLUT() {
        // The table is built once, in the constructor. Later changes to brightness or contrast
        // take effect only when this runs again. Example: 100 maps to 128, while 200 overshoots to
        // 264 and clamps to 255.
        for (int i = 0; i < 256; i++) {
            float value = i / 255.0f;
            // Apply contrast (pivot at 0.5) then brightness
            value = (value - 0.5f) * contrast + 0.5f;
            value *= brightness;
            brightnessLUT[i] = clamp((int)(value * 255.0f), 0, 255);
        }
    }
    
    /**
     * Initializes the RGB mask pattern.
     * Simulates the RGB phosphor triads of a CRT screen.
     */
    private void initRGBMaskPattern() {
        // RGB mask pattern: emphasizes each color channel differently
        // based on pixel column position (simulates phosphor triads)
        rgbMaskPattern = new float[][] {
            {1.0f, 0.2f, 0.2f},  // Column pattern for Red emphasis
            {0.2f, 1.0f, 0.2f},  // Column pattern for Green emphasis
            {0.2f, 0.2f, 1.0f}   // Column pattern for Blue emphasis
        };
    }
    
    /**
     * Updates the RGB mask factors lookup table based on current phosphorBleed value.
     * Pre-calculates all factors as fixed-point integers (x256) to eliminate
     * per-pixel float calculations during rendering.
     */
    private void updateRGBMaskFactorsLUT() {
        // LUT: [column % 3][channel] = factor in fixed-point (x256)
        rgbMaskFactorsLUT = new int[3][3];
        
        for (int col = 0; col < 3; col++) {
            for (int ch = 0; ch < 3; ch++) {
                float basePattern = rgbMaskPattern[col][ch];
                float bleedAmount = 1.0f - basePattern;
                float factor = basePattern + (bleedAmount * phosphorBleed);
                // Example: with the default bleed of 0.85, a 0.2 entry becomes 0.2 + 0.8 * 0.85 =
                // 0.88, or 225 in fixed-point, and a 1.0 entry stays 256. The table reflects
                // phosphorBleed only as it was when this ran.
                rgbMaskFactorsLUT[col][ch] = (int)(factor * 256);
            }
        }
    }

    /**
     * Pre-calculates scanline factors for all display rows.
     * Converts float factors (0.0-1.0) to fixed-point (0-256).
     */
    private void updateScanlineFactors() {
        // Before initBuffers, the height is 0 and the table stays unset. The CRT pass therefore
        // needs initBuffers to have been called first.
        if (displayHeight <= 0) return;
        
        scanlineFactors = new int[displayHeight];
        int fullBright = 256;  // 1.0 in fixed-point
        // Example: an intensity of 0.35 gives 0.65 * 256 = 166, about 65% brightness on odd rows.
        int darkened = (int)((1.0f - scanlineIntensity) * 256);  // Darkened factor
        
        for (int y = 0; y < displayHeight; y++) {
            // Every odd row is darkened
            scanlineFactors[y] = (scanlines && (y & 1) != 0) ? darkened : fullBright;
        }
    }

    /**
     * Pre-calculates the curvature mapping table.
     * This is called when curvature parameters change, NOT per frame.
     * 
     * For each output pixel, stores the source pixel coordinates
     * with sub-pixel precision using fixed-point arithmetic.
     * Format: integer part in upper 24 bits, fraction (0-255) in lower 8 bits.
     */
    private void buildCurvatureMap() {
        if (displayWidth <= 0 || displayHeight <= 0) return;
        
        int size = displayWidth * displayHeight;
        curvatureMapX = new int[size];
        curvatureMapY = new int[size];
        curvatureAlpha = new byte[size];
        
        float centerX = displayWidth / 2.0f;
        float centerY = displayHeight / 2.0f;
        // Example: a 384x272 display with factor 0.03 gives a radius of 272 * 0.03 = 8.16 pixels.
        float cornerRadius = Math.min(displayWidth, displayHeight) * cornerRadiusFactor;
        
        for (int y = 0; y < displayHeight; y++) {
            float ny = (y - centerY) / centerY;
            int rowStart = y * displayWidth;
            
            for (int x = 0; x < displayWidth; x++) {
                int idx = rowStart + x;
                float nx = (x - centerX) / centerX;
                
                // Calculate barrel distortion
                float r2 = nx * nx + ny * ny;
                // The factor is 1 at the centre and grows toward the edges, so edge pixels sample
                // from beyond the frame. At 384 pixels wide with curvature 0.05, x = 0 on the
                // middle row gives nx = -1, factor 1.05 and srcXf = -9.6, which is out of bounds
                // and left black.
                float factor = 1 + r2 * curvature;
                
                // Source coordinates (floating point)
                float srcXf = nx * factor * centerX + centerX;
                float srcYf = ny * factor * centerY + centerY;
                
                // Check bounds (with 1-pixel margin for bilinear interpolation)
                int srcXi = (int)Math.floor(srcXf);
                int srcYi = (int)Math.floor(srcYf);
                
                // The srcXi + 1 and srcYi + 1 limits keep the 2x2 bilinear neighbourhood inside
                // the source frame, so applyCurvatureFromMap needs no bounds checks of its own.
                // Any pixel that fails this test keeps alpha 0 and stays black.
                if (srcXi < 0 || srcXi + 1 >= displayWidth || 
                    srcYi < 0 || srcYi + 1 >= displayHeight) {
                    // Out of bounds - mark as transparent/black
                    curvatureAlpha[idx] = 0;
                    curvatureMapX[idx] = 0;
                    curvatureMapY[idx] = 0;
                    continue;
                }
                
                // Calculate corner alpha
                float alpha = getCornerAlpha(srcXf, srcYf, displayWidth, displayHeight, cornerRadius);
                
                if (alpha > 0) {
                    // Store as fixed-point: integer part << 8 | fraction
                    int fracX = (int)((srcXf - srcXi) * 256);
                    int fracY = (int)((srcYf - srcYi) * 256);
                    // Packing example: srcXf = 12.75 gives srcXi = 12 and fracX = 192, so the
                    // stored value is 12*256 + 192 = 3264. applyCurvatureFromMap recovers 12 with
                    // >> 8 and 192 with & 0xFF.
                    curvatureMapX[idx] = (srcXi << 8) | (fracX & 0xFF);
                    curvatureMapY[idx] = (srcYi << 8) | (fracY & 0xFF);
                    curvatureAlpha[idx] = (byte)clamp((int)(alpha * 255), 0, 255);
                } else {
                    curvatureAlpha[idx] = 0;
                    curvatureMapX[idx] = 0;
                    curvatureMapY[idx] = 0;
                }
            }
        }
        
        // Store current parameters
        lastCurvature = curvature;
        lastCornerRadius = cornerRadiusFactor;
        lastCurvatureWidth = displayWidth;
        lastCurvatureHeight = displayHeight;
        curvatureMapValid = true;
    }
    
    /**
     * Ensures the curvature map is up to date.
     * Call this before applying curvature effect.
     */
    private void ensureCurvatureMap() {
        // Besides the explicit invalidation by the setters, a change of display size or of either
        // parameter also forces a rebuild. The last-used values are compared exactly, as floats.
        if (!curvatureMapValid || 
            curvature != lastCurvature || 
            cornerRadiusFactor != lastCornerRadius ||
            displayWidth != lastCurvatureWidth ||
            displayHeight != lastCurvatureHeight) {
            buildCurvatureMap();
        }
    }
    
    /**
     * Invalidates the curvature map, forcing regeneration on next use.
     */
    public void invalidateCurvatureMap() {
        curvatureMapValid = false;
    }

    /* ====================================================================
     * PHOSPHOR EFFECT CONTROL
     * ==================================================================== */
    
    /**
     * Sets the phosphor persistence mode.
     * This method configures the phosphor effect parameters based on the selected type.
     * 
     * @param mode The phosphor mode to set
     */
    public void setPhosphorMode(PhosphorMode mode) {
        this.phosphorMode = mode;
        
        switch (mode) {
            case OFF:
                // This assigns the field directly instead of calling setPhosphorEnabled, so
                // switching to OFF leaves the glow buffer as it is. Call clearPhosphor to empty
                // it.
                this.phosphorEnabled = false;
                this.phosphorDecay = 0.0f;
                this.phosphorMinimum = 0.0f;
                break;
            case FAST:
                this.phosphorEnabled = true;
                this.phosphorDecay = 0.5f;
                this.phosphorMinimum = 0.03f;
                break;
            case NORMAL:
                this.phosphorEnabled = true;
                this.phosphorDecay = 0.7f;
                this.phosphorMinimum = 0.02f;
                break;
            case SLOW:
                this.phosphorEnabled = true;
                this.phosphorDecay = 0.85f;
                this.phosphorMinimum = 0.015f;
                break;
            case VERY_SLOW:
                this.phosphorEnabled = true;
                this.phosphorDecay = 0.92f;
                this.phosphorMinimum = 0.01f;
                break;
        }
    }
    
    /**
     * Gets the current phosphor mode.
     * 
     * @return The current phosphor mode
     */
    public PhosphorMode getPhosphorMode() {
        return phosphorMode;
    }

    /**
     * Cycles to the next phosphor mode.
     */
    public void cyclePhosphorMode() {
        PhosphorMode[] modes = PhosphorMode.values();
        int index = 0;

        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == phosphorMode) {
                index = i;
                break;
            }
        }

        // The cycle wraps from VERY_SLOW back to OFF.
        setPhosphorMode(modes[(index + 1) % modes.length]);
    }
    
    /**
     * Enables or disables the phosphor persistence effect.
     */
    public void setPhosphorEnabled(boolean enabled) {
        this.phosphorEnabled = enabled;
        // Clearing the buffer on disable prevents old glow from reappearing when the effect is
        // turned back on.
        if (!enabled && phosphorBuffer != null) {
            Arrays.fill(phosphorBuffer, 0f);
        }
    }
    
    /**
     * Returns whether the phosphor persistence effect is enabled.
     */
    public boolean isPhosphorEnabled() {
        return phosphorEnabled;
    }
    
    /**
     * Sets the phosphor decay rate.
     * @param decay 0.0 = instant (no persistence), 1.0 = never fades
     */
    public void setPhosphorDecay(float decay) {
        this.phosphorDecay = Math.max(0f, Math.min(1f, decay));
    }
    
    /**
     * Gets the current phosphor decay rate.
     */
    public float getPhosphorDecay() {
        return phosphorDecay;
    }
    
    /**
     * Clears the phosphor buffer (call when resetting or changing modes).
     */
    public void clearPhosphor() {
        if (phosphorBuffer != null) {
            Arrays.fill(phosphorBuffer, 0f);
        }
        if (previousFrame != null) {
            Arrays.fill(previousFrame, 0xFF000000);
        }
    }

    /* ====================================================================
     * CONFIGURATION METHODS
     * ==================================================================== */
    
    /**
     * Enables or disables CRT frame skipping.
     * @param enabled true to enable frame skipping
     */
    public void setCRTFrameSkipEnabled(boolean enabled) {
        this.crtFrameSkipEnabled = enabled;
        if (!enabled) {
            frameSkipCounter = 0;
        }
    }
    
    /**
     * Checks if CRT frame skipping is enabled.
     * @return true if enabled
     */
    public boolean isCRTFrameSkipEnabled() {
        return crtFrameSkipEnabled;
    }

    public void setScanlineIntensity(float intensity) {
        this.scanlineIntensity = Math.max(0f, Math.min(1f, intensity));
        updateScanlineFactors();
    }

    public void setRGBMask(boolean enabled) {
        this.rgbMask = enabled;
    }

    public void setScanlines(boolean enabled) {
        this.scanlines = enabled;
        updateScanlineFactors();
    }

    public void setPALBlur(boolean enabled) {
        this.palBlurEnabled = enabled;
    }

    public void setBloom(boolean enabled) {
        this.bloomEnabled = enabled;
    }

    /**
     * Enables or disables the curvature effect (barrel distortion with rounded corners).
     */
    public void setCurvatureEnabled(boolean enabled) {
        this.curvatureEnabled = enabled;
        // Force the map to be rebuilt on next use
        invalidateCurvatureMap();
    }

    public void setCurvature(float curvature) {
        this.curvature = Math.max(0f, Math.min(0.1f, curvature));
        invalidateCurvatureMap();
    }

    public void setCornerRadius(float radius) {
        this.cornerRadiusFactor = Math.max(0f, Math.min(0.1f, radius));
        invalidateCurvatureMap();
    }

    /* ====================================================================
     * VHS EFFECT CONFIGURATION
     * ==================================================================== */
    
    /**
     * Resets VHS temporal effects (rolling bar position, frame counter).
     */
    public void resetVHS() {
        vhsFrameCounter = 0;
        vhsRollingBarY = 0;
    }
    
    public void setVHSRGBShift(boolean enabled) {
        this.vhsRGBShiftEnabled = enabled;
    }

    public void setVHSRGBShiftAmount(int amount) {
        this.vhsRGBShiftAmount = Math.max(0, Math.min(20, amount));
    }

    public void setVHSTracking(boolean enabled) {
        this.vhsTrackingEnabled = enabled;
    }

    public void setVHSTrackingIntensity(float intensity) {
        this.vhsTrackingIntensity = Math.max(0f, Math.min(1f, intensity));
    }

    public void setVHSJitter(boolean enabled) {
        this.vhsJitterEnabled = enabled;
    }

    public void setVHSJitterAmount(int amount) {
        this.vhsJitterAmount = Math.max(0, Math.min(20, amount));
    }

    public void setVHSNoise(boolean enabled) {
        this.vhsNoiseEnabled = enabled;
    }

    public void setVHSNoiseIntensity(float intensity) {
        this.vhsNoiseIntensity = Math.max(0f, Math.min(1f, intensity));
    }

    public void setVHSHeadSwitch(boolean enabled) {
        this.vhsHeadSwitchEnabled = enabled;
    }

    public void setVHSDesaturation(boolean enabled) {
        this.vhsDesatEnabled = enabled;
    }

    public void setVHSDesatAmount(float amount) {
        this.vhsDesaturation = Math.max(0f, Math.min(1f, amount));
    }

    public void setVHSFlicker(boolean enabled) {
        this.vhsFlickerEnabled = enabled;
    }

    public void setVHSRollingBar(boolean enabled) {
        this.vhsRollingBarEnabled = enabled;
    }

    /* ====================================================================
     * MAIN EFFECT APPLICATION METHODS
     * ==================================================================== */

    /**
     * Applies all enabled CRT filter effects to displayPixels.
     * This is the main entry point for CRT mode.
     * 
     * Optimized version using pre-calculated LUTs.
     * Call this method only if crtFilterEnabled is true.
     */
    public void applyCRTFilter() {
        // Apply phosphor persistence first (affects the base image)
        if (phosphorEnabled && phosphorBuffer != null) {
            // Persistence runs before the mask and scanline pass, so the glow buffer accumulates
            // values before those reductions and they are not fed back into the decay.
            applyPhosphorPersistence();
        }
        
        // Combined pass for RGB mask + scanlines + brightness/contrast (single loop for performance)
        applyPhosphorAndScanlines();

        if (palBlurEnabled) {
            applyPALBlur();
        }

        if (bloomEnabled) {
            applyBloomOptimized();
        }

        // Curvature must run last because it clears displayPixels and resamples the whole frame
        // from tempBuffer. Blur, bloom and curvature all reuse tempBuffer, and each copies the
        // frame into it before reading.
        if (curvatureEnabled && curvature > 0) {
            applyCurvatureFromMap();
        }
    }

    /**
     * Applies the optimized VHS effect using pre-calculated LUTs and line buffers.
     * 
     * Optimization strategy using two pre-allocated buffers:
     * - vhsTempLine: buffer for horizontal operations (shifts)
     * - vhsRGBShiftBuffer: buffer for RGB shift pass
     * 
     * VHS effects are driven by a per-call frame counter.
     */
    public void applyVHSEffectOptimized() {

        // Update temporal state
        vhsFrameCounter++;

        // Pre-calculate parameters used by the combined pass
        prepareVHSLineParameters();

        // Horizontal effects require full-width access and must be applied first
        if (vhsJitterEnabled && vhsJitterAmount > 0) {
            // Rows are moved before the combined colour pass, so noise, flicker and the bar are
            // applied to the shifted image and not dragged along by it. The line parameters were
            // prepared above because the combined pass reads them.
            applyVHSJitter();
        }
        if (vhsRGBShiftEnabled && vhsRGBShiftAmount > 0) {
            applyVHSRGBShift();
        }
        if (vhsTrackingEnabled) {
            applyVHSTracking();
        }

        // Combined pass: desaturation + head switching + rolling bar + flicker + noise
        applyVHSCombinedPass();
    }

    /* ====================================================================
     * VHS OPTIMIZED SUBMETHODS
     * ==================================================================== */

    /**
     * Prepares per-line parameters for the VHS combined pass.
     * Computes flicker and rolling bar intensity for each line.
     */
    private void prepareVHSLineParameters() {
        // Update rolling bar position
        if (vhsRollingBarEnabled) {
            // The bar moves down 2.5 rows per frame by default and wraps back to the top once it
            // passes displayHeight.
            vhsRollingBarY += vhsRollingBarSpeed;
            if (vhsRollingBarY >= displayHeight) {
                vhsRollingBarY -= displayHeight;
            }
        }
        
        int barStart = (int)vhsRollingBarY;
        int barEnd = barStart + vhsRollingBarHeight;
        // Example: 0.05 * 255 = 12.75, which truncates to a peak of +12 per channel.
        int barMaxAdd = (int)(vhsRollingBarIntensity * 255);
        
        // Simple LCG seeded from the frame counter, reproducible per frame
        long rngState = vhsFrameCounter * 7919L; // Seed based on frame counter
        
        for (int y = 0; y < displayHeight; y++) {
            
            // Flicker - use simple LCG for speed (recalculate every row)
            if (vhsFlickerEnabled) {
                // This uses the 64-bit LCG constants published by Knuth. The seed depends only on
                // the frame counter, so for a given frame the per-row flicker values are
                // reproducible.
                rngState = rngState * 6364136223846793005L + 1442695040888963407L;
                // Bits 33 to 48 give a value from 0 to 65535, which is mapped onto [-1, 1). With
                // an intensity of 0.02, the factor stays between 0.98 and 1.02, or about 250 to
                // 261 in fixed-point.
                float t = (((rngState >> 33) & 0xFFFF) / 65536f - 0.5f) * 2.0f;
                float flickerFactor = 1.0f + (t * vhsFlickerIntensity);
                vhsLineFlicker[y] = (int)(flickerFactor * 256);
            } else {
                vhsLineFlicker[y] = 256; // 1.0 in fixed-point
            }
            
            // Rolling bar add value
            if (vhsRollingBarEnabled) {
                int barAddVal = 0;
                int barRow = -1;
                
                // Determine if this row is in the bar
                if (barEnd <= displayHeight) {
                    if (y >= barStart && y < barEnd) {
                        barRow = y - barStart;
                    }
                } else {
                    // Bar wraps around
                    if (y >= barStart) {
                        barRow = y - barStart;
                    } else if (y < (barEnd % displayHeight)) {
                        barRow = y + (displayHeight - barStart);
                    }
                }
                
                if (barRow >= 0 && barRow < vhsRollingBarHeight) {
                    float barProgress = (float)barRow / vhsRollingBarHeight;
                    // The brightness follows a half sine across the bar height. It is 0 at the
                    // first row and peaks at the middle row: row 40 of 80 gives sin(pi/2) = 1,
                    // which adds the full barMaxAdd.
                    float barIntensityVal = (float)Math.sin(barProgress * Math.PI);
                    barAddVal = (int)(barMaxAdd * barIntensityVal);
                }
                vhsLineBarAdd[y] = barAddVal;
            } else {
                vhsLineBarAdd[y] = 0;
            }
        }
    }

    /**
     * Single combined pass for VHS: desaturation + head switching + rolling bar + flicker + noise.
     * Uses a single LCG state for the whole pass.
     */
    private void applyVHSCombinedPass() {
        final boolean desat = vhsDesatEnabled && vhsDesaturation > 0f;
        final boolean noise = vhsNoiseEnabled && vhsNoiseIntensity > 0f;
        final boolean head = vhsHeadSwitchEnabled;
        final boolean flick = vhsFlickerEnabled;
        final boolean roll = vhsRollingBarEnabled;

        if (!desat && !noise && !head && !flick && !roll) {
            return;
        }

        // Example: a desaturation of 0.025 gives 249 for the original colour and 6 for the gray.
        // The weights are truncated separately, so their sum can be one less than 256.
        final int desatValInt = (int)((1.0f - vhsDesaturation) * 256f); // lerp factor
        final int desatLerp = (int)(vhsDesaturation * 256f);
        // Example: an intensity of 0.025 gives a noise weight of 6/256 and keeps 250/256 of the
        // pixel.
        final int noiseAmtFixed = (int)(vhsNoiseIntensity * 256f);
        final int noiseOneMinusFixed = 256 - noiseAmtFixed;
        // The head-switch zone covers the bottom vhsHeadSwitchHeight rows. If that height is
        // larger than the display, headStart goes negative and the zone is turned off.
        final int headStart = displayHeight - vhsHeadSwitchHeight;
        // The sign and size of the shift swing with the frame counter, between -vhsHeadSwitchShift
        // and +vhsHeadSwitchShift.
        final int headMaxShift = (int)(Math.sin(vhsFrameCounter * 0.3) * vhsHeadSwitchShift);

        long rngState = vhsFrameCounter * 0x41C64E6DL + 0x3039L;

        for (int y = 0; y < displayHeight; y++) {
            int lineIdx = y * displayWidth;
            int flickerFixed = vhsLineFlicker[y];
            int barAdd = vhsLineBarAdd[y];

            // Head-switch horizontal shift first (modifies line)
            boolean inHeadZone = head && y >= headStart && headStart >= 0;
            float headProgress = 0f;
            if (inHeadZone) {
                headProgress = (y - headStart) / (float)vhsHeadSwitchHeight;
                // The shift grows quadratically down the zone. With a maximum of 4, a row halfway
                // through moves 4 * 0.25 = 1 pixel, and only the last rows approach the full 4.
                int headShift = (int)(headMaxShift * headProgress * headProgress);
                if (headShift != 0) {
                    System.arraycopy(displayPixels, lineIdx, vhsTempLine, 0, displayWidth);
                    for (int x = 0; x < displayWidth; x++) {
                        int srcX = x - headShift;
                        int color;
                        if (srcX >= 0 && srcX < displayWidth) {
                            color = vhsTempLine[srcX];
                        } else {
                            // Pixels exposed by the shift are filled with dark gray noise from 0
                            // to 63. This draws from the same LCG state as the per-pixel noise, so
                            // it also changes the noise that follows.
                            int n = (int)((rngState >> 16) & 0x3F);
                            rngState = rngState * 1103515245L + 12345L;
                            color = 0xFF000000 | (n << 16) | (n << 8) | n;
                        }
                        displayPixels[lineIdx + x] = color;
                    }
                }
            }

            // The pull toward gray rises from 0 at the top of the zone to 0.6 at its bottom row.
            float headIntensityY = inHeadZone ? headProgress * 0.6f : 0f;

            for (int x = 0; x < displayWidth; x++) {
                int idx = lineIdx + x;
                int pixel = displayPixels[idx];

                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;

                // Desaturation
                if (desat) {
                    // Compute gray
                    int gray = (r * 77 + g * 150 + b * 29) >> 8;
                    // Lerp channels toward gray
                    r = (r * desatValInt + gray * desatLerp) >> 8;
                    // The gray weights 77, 150 and 29 add up to 256 and match the Rec. 601 luma
                    // weights of 0.299, 0.587 and 0.114 scaled by 256.
                    g = (g * desatValInt + gray * desatLerp) >> 8;
                    b = (b * desatValInt + gray * desatLerp) >> 8;
                }

                // Head switching desaturation
                if (inHeadZone && headIntensityY > 0f) {
                    int gray2 = (r * 77 + g * 150 + b * 29) >> 8;
                    r += (int)((gray2 - r) * headIntensityY);
                    g += (int)((gray2 - g) * headIntensityY);
                    b += (int)((gray2 - b) * headIntensityY);
                }

                // Flicker
                if (flick) {
                    // Flicker factors can be above 256, so channels may go past 255 here. The
                    // clamp at the end of the loop handles that, along with the bar add.
                    r = (r * flickerFixed) >> 8;
                    g = (g * flickerFixed) >> 8;
                    b = (b * flickerFixed) >> 8;
                }

                // Rolling bar add
                if (barAdd > 0) {
                    r += barAdd;
                    g += barAdd;
                    b += barAdd;
                }

                // Noise (per-pixel)
                if (noise) {
                    // This is a 32-bit-style LCG step kept in a long. The state carries over from
                    // pixel to pixel and row to row, and it is seeded per frame so the pattern
                    // changes every frame.
                    rngState = rngState * 1103515245L + 12345L;
                    int n = (int)((rngState >> 16) & 0xFF);
                    r = (r * noiseOneMinusFixed + n * noiseAmtFixed) >> 8;
                    g = (g * noiseOneMinusFixed + n * noiseAmtFixed) >> 8;
                    b = (b * noiseOneMinusFixed + n * noiseAmtFixed) >> 8;
                }

                // The clamp is required because flicker, the bar add and head-switch noise can
                // each push a channel outside 0..255 before it is packed back into ARGB.
                if (r > 255) r = 255; else if (r < 0) r = 0;
                if (g > 255) g = 255; else if (g < 0) g = 0;
                if (b > 255) b = 255; else if (b < 0) b = 0;

                displayPixels[idx] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * Optimized RGB channel shift using pre-allocated buffer.
     */
    private void applyVHSRGBShift() {
        int baseShift = vhsRGBShiftAmount;
        // The truncated sine is -1, 0 or 1, so with the default base of 2 the effective shift
        // drifts between 1 and 3 pixels.
        int dynamicShift = (int)(Math.sin(vhsFrameCounter * 0.05) * 1.5);
        int finalShift = baseShift + dynamicShift;
        if (finalShift < 0) finalShift = 0;
        
        // Copy to reusable buffer to avoid allocation
        System.arraycopy(displayPixels, 0, vhsRGBShiftBuffer, 0, displayPixels.length);
        
        for (int y = 0; y < displayHeight; y++) {
            int lineIdx = y * displayWidth;
            
            for (int x = 0; x < displayWidth; x++) {
                int idx = lineIdx + x;
                int origPixel = vhsRGBShiftBuffer[idx];
                
                int g = (origPixel >> 8) & 0xFF;
                
                // Red is taken from the left and blue from the right, while green stays in place.
                // Where the offset leaves the row, the pixel keeps its own channel. All reads come
                // from the copy, so a shift never reads already-shifted values.
                int xMinus = x - finalShift;
                int r = (xMinus >= 0 && xMinus < displayWidth) ?
                        (vhsRGBShiftBuffer[lineIdx + xMinus] >> 16) & 0xFF :
                        (origPixel >> 16) & 0xFF;
                
                int xPlus = x + finalShift;
                int b = (xPlus >= 0 && xPlus < displayWidth) ?
                        vhsRGBShiftBuffer[lineIdx + xPlus] & 0xFF :
                        origPixel & 0xFF;
                
                displayPixels[idx] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * Optimized horizontal tracking using pre-allocated line buffer.
     */
    private void applyVHSTracking() {
        // Seeding with the counter divided by 3 keeps the same tracking bands for three frames in
        // a row before they move.
        Random rng = new Random(vhsFrameCounter / 3);
        // Example: 384 * 0.01 * 0.3 = 1.15, which truncates to 1, so bands shift by -1, 0 or +1
        // pixel. A narrower display or a lower intensity gives 0, and the method returns early.
        int maxShift = (int)(displayWidth * vhsTrackingIntensity * 0.3f);
        
        if (maxShift < 1) return;
        
        for (int i = 0; i < vhsTrackingLines; i++) {
            int startLine = rng.nextInt(displayHeight);
            int numLines = 1 + rng.nextInt(3);
            int shift = rng.nextInt(maxShift * 2 + 1) - maxShift;
            
            for (int j = 0; j < numLines; j++) {
                int y = startLine + j;
                // Bands start on a random row and are 1 to 3 rows tall. Rows that fall past the
                // bottom are skipped, and overlapping bands shift the same row again.
                if (y < 0 || y >= displayHeight) continue;
                
                int lineIdx = y * displayWidth;
                
                System.arraycopy(displayPixels, lineIdx, vhsTempLine, 0, displayWidth);
                
                for (int x = 0; x < displayWidth; x++) {
                    int srcX = x - shift;
                    
                    if (srcX >= 0 && srcX < displayWidth) {
                        displayPixels[lineIdx + x] = vhsTempLine[srcX];
                    } else {
                        displayPixels[lineIdx + x] = 0xFF000000;
                    }
                }
            }
        }
    }

    /**
     * Optimized jitter using pre-allocated buffer.
     */
    private void applyVHSJitter() {
        // The two weights, 0.7 and 0.3, add up to 1, so the offset never exceeds vhsJitterAmount
        // in either direction. The default of 2 gives -2 to 2.
        int offset = (int)(Math.sin(vhsFrameCounter * 0.15) * vhsJitterAmount * 0.7 +
                          Math.sin(vhsFrameCounter * 0.37) * vhsJitterAmount * 0.3);
        
        // tempBuffer is the same buffer the CRT passes use. It must hold at least
        // displayPixels.length entries.
        if (offset == 0) return;
        
        // Use tempBuffer as reusable buffer for vertical effects
        System.arraycopy(displayPixels, 0, tempBuffer, 0, displayPixels.length);
        
        // Whole rows are moved vertically by the offset, and rows with no source are filled with
        // opaque black.
        for (int y = 0; y < displayHeight; y++) {
            int srcY = y - offset;
            int lineIdx = y * displayWidth;
            
            if (srcY >= 0 && srcY < displayHeight) {
                System.arraycopy(tempBuffer, srcY * displayWidth, displayPixels, lineIdx, displayWidth);
            } else {
                Arrays.fill(displayPixels, lineIdx, lineIdx + displayWidth, 0xFF000000);
            }
        }
    }

    /* ====================================================================
     * CRT OPTIMIZED SUBMETHODS
     * ==================================================================== */

    /**
     * Applies phosphor persistence effect (optimized version).
     * Simulates the slow decay of phosphor glow on CRT screens.
     * New content appears instantly (like CRT electron beam refresh),
     * but old content fades gradually (like aging phosphors).
     */
    private void applyPhosphorPersistence() {
        // Decay compounds once per call. In NORMAL mode a channel that drops from 255 to 0 shows
        // 255 * 0.7^n: 178, 125, 87 and so on, reaching about 5.04 after 11 frames. That is below
        // the 5.1 cutoff, so it snaps to 0.
        final float decay = phosphorDecay;
        final float minVal = phosphorMinimum * 255f;
        final int len = displayPixels.length;

        // Each channel keeps the larger of its decayed glow and the new value, so bright new
        // content appears at full strength immediately and only darkening is delayed.
        for (int i = 0; i < len; i++) {
            int pixel = displayPixels[i];
            int r0 = (pixel >> 16) & 0xFF;
            int g0 = (pixel >> 8) & 0xFF;
            int b0 = pixel & 0xFF;

            // The buffer stores three floats per pixel in R, G, B order, which is why initBuffers
            // sizes it as width * height * 3.
            int phosIdx = i * 3;
            // Apply decay to existing phosphor values
            float pr = phosphorBuffer[phosIdx] * decay;
            float pg = phosphorBuffer[phosIdx + 1] * decay;
            float pb = phosphorBuffer[phosIdx + 2] * decay;

            // Clamp to minimum (ghost cutoff).
            if (pr < minVal) pr = 0f;
            if (pg < minVal) pg = 0f;
            if (pb < minVal) pb = 0f;

            // Electron beam adds new content on top.
            if (r0 > pr) pr = r0;
            if (g0 > pg) pg = g0;
            if (b0 > pb) pb = b0;

            // Store updated phosphor values.
            phosphorBuffer[phosIdx] = pr;
            phosphorBuffer[phosIdx + 1] = pg;
            phosphorBuffer[phosIdx + 2] = pb;

            // Write phosphor-blended result to display.
            int ir = (int)pr; if (ir > 255) ir = 255;
            int ig = (int)pg; if (ig > 255) ig = 255;
            int ib = (int)pb; if (ib > 255) ib = 255;
            displayPixels[i] = 0xFF000000 | (ir << 16) | (ig << 8) | ib;
        }

        // Store current frame for next comparison.
        System.arraycopy(displayPixels, 0, previousFrame, 0, len);
    }

    /**
     * Combined optimized pass: applies RGB mask + scanlines in single loop.
     * Uses pre-calculated fixed-point factor LUTs to eliminate floating-point
     * operations per pixel (both rgbMaskFactorsLUT and scanlineFactors).
     * 
     * Call this method only if crtFilterEnabled is true.
     */
    private void applyPhosphorAndScanlines() {

        final boolean doScanlines = scanlines;
        final boolean doRgbMask = rgbMask;

        final int[] scanlineFacts = scanlineFactors;
        final int[][] rgbMaskFactors = rgbMaskFactorsLUT;

        // Brightness and contrast are applied last, after the mask and scanlines, so they scale
        // the already darkened values.
        for (int y = 0; y < displayHeight; y++) {
            // Get scanline factor for this row (pre-calculated, no float division)
            final int scanlineFactor = doScanlines ? scanlineFacts[y] : 256;
            final int lineIndex = y * displayWidth;

            for (int x = 0; x < displayWidth; x++) {
                final int idx = lineIndex + x;
                final int pixel = displayPixels[idx];

                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;

                // Apply RGB mask using pre-calculated fixed-point factors
                // No float operations - just integer multiply and shift
                if (doRgbMask) {
                    // Column 0 emphasises red, 1 green and 2 blue, and the pattern repeats every
                    // three pixels.
                    final int maskCol = x % 3;
                    final int[] mf = rgbMaskFactors[maskCol];
                    r = (r * mf[0]) >> 8;
                    g = (g * mf[1]) >> 8;
                    b = (b * mf[2]) >> 8;
                }

                // Apply scanlines using pre-calculated fixed-point factor
                r = (r * scanlineFactor) >> 8;
                g = (g * scanlineFactor) >> 8;
                b = (b * scanlineFactor) >> 8;

                // Clamp and write
                if (r > 255) r = 255;
                // The mask and scanline factors never exceed 256, and this clamp keeps each
                // channel a valid index into the 256-entry brightness table.
                if (g > 255) g = 255;
                if (b > 255) b = 255;

                // Apply brightness/contrast via LUT
                r = brightnessLUT[r];
                g = brightnessLUT[g];
                b = brightnessLUT[b];

                displayPixels[idx] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * Optimized PAL blur with fixed-point arithmetic.
     */
    private void applyPALBlur() {
        System.arraycopy(displayPixels, 0, tempBuffer, 0, displayPixels.length);
        
        // Example: palBlur 0.4 gives 51 for each neighbour and 153 for the centre, a total of 255.
        int blurFixed = (int)(palBlur * 0.5f * 256);
        int centerFixed = (int)((1.0f - palBlur) * 256);
        
        for (int y = 0; y < displayHeight; y++) {
            int lineIdx = y * displayWidth;
            // The first and last columns have no neighbour on one side and are left unblurred. All
            // reads come from the copy, so the blur does not cascade along the row.
            for (int x = 1; x < displayWidth - 1; x++) {
                int idx = lineIdx + x;
                
                int left = tempBuffer[idx - 1];
                int center = tempBuffer[idx];
                int right = tempBuffer[idx + 1];
                
                int r = ((((left >> 16) & 0xFF) * blurFixed) + 
                         (((center >> 16) & 0xFF) * centerFixed) + 
                         (((right >> 16) & 0xFF) * blurFixed)) >> 8;
                int g = ((((left >> 8) & 0xFF) * blurFixed) + 
                         (((center >> 8) & 0xFF) * centerFixed) + 
                         (((right >> 8) & 0xFF) * blurFixed)) >> 8;
                int b = (((left & 0xFF) * blurFixed) + 
                         ((center & 0xFF) * centerFixed) + 
                         ((right & 0xFF) * blurFixed)) >> 8;
                
                if (r > 255) r = 255;
                if (g > 255) g = 255;
                if (b > 255) b = 255;
                
                displayPixels[idx] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * Bloom/glow effect over a 3x3 neighbourhood for bright pixels.
     */
    private void applyBloomOptimized() {
        System.arraycopy(displayPixels, 0, tempBuffer, 0, displayPixels.length);
        
        // The outermost rows and columns are skipped, so every 3x3 read stays inside the frame.
        for (int y = 1; y < displayHeight - 1; y++) {
            int lineIdx = y * displayWidth;
            int prevLine = (y - 1) * displayWidth;
            int nextLine = (y + 1) * displayWidth;
            
            for (int x = 1; x < displayWidth - 1; x++) {
                int idx = lineIdx + x;
                int pixel = tempBuffer[idx];
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                int brightness = r + g + b;
                
                // A channel sum above 384 means the average channel is above 128. Only those
                // pixels are changed.
                if (brightness > 384) {
                    // Optimized 3x3 average
                    int avgR = 0, avgG = 0, avgB = 0;
                    int sample;
                    
                    sample = tempBuffer[prevLine + x - 1];
                    avgR += (sample >> 16) & 0xFF; avgG += (sample >> 8) & 0xFF; avgB += sample & 0xFF;
                    sample = tempBuffer[prevLine + x];
                    avgR += (sample >> 16) & 0xFF; avgG += (sample >> 8) & 0xFF; avgB += sample & 0xFF;
                    sample = tempBuffer[prevLine + x + 1];
                    avgR += (sample >> 16) & 0xFF; avgG += (sample >> 8) & 0xFF; avgB += sample & 0xFF;
                    sample = tempBuffer[lineIdx + x - 1];
                    avgR += (sample >> 16) & 0xFF; avgG += (sample >> 8) & 0xFF; avgB += sample & 0xFF;
                    avgR += r; avgG += g; avgB += b;
                    sample = tempBuffer[lineIdx + x + 1];
                    avgR += (sample >> 16) & 0xFF; avgG += (sample >> 8) & 0xFF; avgB += sample & 0xFF;
                    sample = tempBuffer[nextLine + x - 1];
                    avgR += (sample >> 16) & 0xFF; avgG += (sample >> 8) & 0xFF; avgB += sample & 0xFF;
                    sample = tempBuffer[nextLine + x];
                    avgR += (sample >> 16) & 0xFF; avgG += (sample >> 8) & 0xFF; avgB += sample & 0xFF;
                    sample = tempBuffer[nextLine + x + 1];
                    avgR += (sample >> 16) & 0xFF; avgG += (sample >> 8) & 0xFF; avgB += sample & 0xFF;
                    
                    avgR /= 9;
                    avgG /= 9;
                    avgB /= 9;
                    
                    // Strength grows with brightness. An average of 255 gives 0.1, and an average
                    // of 192 gives about 0.05. The pixel is moved that fraction of the way toward
                    // its 3x3 neighbourhood average.
                    float bloomIntensity = 0.1f * ((brightness / 3) - 128) / 127f;
                    
                    r = r + (int)((avgR - r) * bloomIntensity);
                    g = g + (int)((avgG - g) * bloomIntensity);
                    b = b + (int)((avgB - b) * bloomIntensity);
                    
                    r = clamp(r, 0, 255);
                    g = clamp(g, 0, 255);
                    b = clamp(b, 0, 255);
                    
                    displayPixels[idx] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
        }
    }

    /**
     * Applies curvature using the pre-calculated curvature map.
     * This is the optimized version that avoids per-pixel distance calculations.
     * Uses fixed-point arithmetic for bilinear interpolation.
     */
    private void applyCurvatureFromMap() {
        // applyCRTFilter checks this too, but the guard keeps the map from being built when
        // curvature is 0.
        if (curvature <= 0) return;
        
        // Ensure curvature map is valid
        ensureCurvatureMap();
        
        // Copy current state to temp buffer
        System.arraycopy(displayPixels, 0, tempBuffer, 0, displayPixels.length);
        
        // Clear display buffer
        Arrays.fill(displayPixels, 0xFF000000);
        
        final int w = displayWidth;
        final int size = w * displayHeight;
        
        // Apply mapping using pre-calculated coordinates
        for (int idx = 0; idx < size; idx++) {
            // Pixels with alpha 0 are skipped and keep the black written by the fill above, which
            // produces the border and the rounded corners.
            int alpha = curvatureAlpha[idx] & 0xFF;
            if (alpha == 0) continue;
            
            // Decode fixed-point coordinates
            int packedX = curvatureMapX[idx];
            int packedY = curvatureMapY[idx];
            
            int srcXi = packedX >> 8;
            int srcYi = packedY >> 8;
            int fracX = packedX & 0xFF;
            int fracY = packedY & 0xFF;
            
            // Fixed-point bilinear interpolation
            int oneMinusFracX = 256 - fracX;
            int oneMinusFracY = 256 - fracY;
            
            // The four bilinear weights always sum to 256 * 256 = 65536, which is why each channel
            // sum below is shifted right by 16. For example, fracX = 64 and fracY = 128 give w00 =
            // 192*128 = 24576, w10 = 64*128 = 8192, w01 = 24576 and w11 = 8192, a total of 65536.
            int w00 = oneMinusFracX * oneMinusFracY;
            int w10 = fracX * oneMinusFracY;
            int w01 = oneMinusFracX * fracY;
            int w11 = fracX * fracY;
            
            int srcIdx00 = srcYi * w + srcXi;
            int srcIdx10 = srcIdx00 + 1;
            int srcIdx01 = srcIdx00 + w;
            int srcIdx11 = srcIdx01 + 1;
            
            int c00 = tempBuffer[srcIdx00];
            int c10 = tempBuffer[srcIdx10];
            int c01 = tempBuffer[srcIdx01];
            int c11 = tempBuffer[srcIdx11];
            
            int r = ((((c00 >> 16) & 0xFF) * w00) + (((c10 >> 16) & 0xFF) * w10) +
                    (((c01 >> 16) & 0xFF) * w01) + (((c11 >> 16) & 0xFF) * w11)) >> 16;
            int g = ((((c00 >> 8) & 0xFF) * w00) + (((c10 >> 8) & 0xFF) * w10) +
                    (((c01 >> 8) & 0xFF) * w01) + (((c11 >> 8) & 0xFF) * w11)) >> 16;
            int b = (((c00 & 0xFF) * w00) + ((c10 & 0xFF) * w10) +
                    ((c01 & 0xFF) * w01) + ((c11 & 0xFF) * w11)) >> 16;
            
            // Apply alpha for corners
            if (alpha < 255) {
                // Only partly transparent corner pixels are scaled. Alpha 255 leaves the pixel as
                // it is, while 128 roughly halves each channel.
                r = (r * alpha) >> 8;
                g = (g * alpha) >> 8;
                b = (b * alpha) >> 8;
            }
            
            // Clamp
            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;
            
            displayPixels[idx] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }

    /* ====================================================================
     * UTILITY METHODS
     * ==================================================================== */

    /**
     * Calculates corner alpha for softer rounded corners.
     * Returns 1 inside, 0 outside, and a one-pixel linear ramp at the corner arc.
     */
    private float getCornerAlpha(float x, float y, int width, int height, float radius) {
        float dx = 0;
        float dy = 0;
        
        // Only points inside one of the four radius-sized corner squares reach the distance test.
        // With a radius of 0, no in-bounds source point satisfies any branch, so every pixel gets
        // alpha 1.
        if (x < radius && y < radius) {
            dx = radius - x;
            dy = radius - y;
        } else if (x > width - radius - 1 && y < radius) {
            dx = x - (width - radius - 1);
            dy = radius - y;
        } else if (x < radius && y > height - radius - 1) {
            dx = radius - x;
            dy = y - (height - radius - 1);
        } else if (x > width - radius - 1 && y > height - radius - 1) {
            dx = x - (width - radius - 1);
            dy = y - (height - radius - 1);
        } else {
            return 1.0f;
        }
        
        float edgeDist = (float)Math.sqrt(dx * dx + dy * dy);
        
        // Alpha falls linearly over the last pixel before the arc. With radius 6, a distance of
        // 5.4 gives alpha 0.6, and anything at 6 or beyond gives 0.
        if (edgeDist <= radius - 1) {
            return 1.0f;
        }
        if (edgeDist >= radius) {
            return 0.0f;
        }
        return radius - edgeDist;
    }
    
    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
