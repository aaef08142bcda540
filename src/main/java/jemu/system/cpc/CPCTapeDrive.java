/*
 * Plays a loaded CDT tape image as a square wave that the emulator samples once per cycle() call,
 * exposing the level as 0x80 or 0 in getPortBBit() and cpc.tapeAudioLevel. load() checks the
 * signature and calls rewind(), which indexes the start offset of every block. While the motor
 * runs, cycle() asks ensurePulses() to keep the pulse ring buffer filled, and it decodes blocks
 * one at a time from currentBlock into (duration, level) pairs. Jump, loop and call blocks move
 * currentBlock instead of emitting pulses, and a zero-length pause queues a STOP_MARK pulse that
 * switches the motor off when cycle() reaches it. The floating control window is positioned
 * against the display and follows it as the main window moves or resizes.
 */
package jemu.system.cpc;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JFrame;

import jemu.ui.Display;

/**
 * Reproductor de cinta virtual para CPC.
 *
 * Decodifica ficheros CDT a pulsos; el nivel actual se expone como bit 7 (0x80)
 * en getPortBBit() y en cpc.tapeAudioLevel.
 *
 * Bloques CDT soportados:
 *   ID 0x10          — Standard Speed Data (header + data)
 *   ID 0x11          — Turbo Speed Data
 *   ID 0x12          — Pure Tone
 *   ID 0x13          — Pulse Sequence
 *   ID 0x14 / 0x15   — Pure Data / Direct Recording (Bit Stream)
 *   ID 0x19          — Generalized Data
 *   ID 0x20          — Pausa / Stop-the-tape
 *   ID 0x23          — Jump
 *   ID 0x24 / 0x25   — Loop Start / Loop End
 *   ID 0x26 / 0x27   — Call Sequence / Return
 *   ID 0x2A          — Stop the tape (48K)
 *   ID 0x21, 0x22, 0x30-0x35, 0x40, 0x5A — ignorados
 */
public class CPCTapeDrive {

    // ---- Constantes CDT ----
    private static final byte[] CDT_HEADER = {'Z','X','T','a','p','e','!',0x1A};

    /**
     * CDT pulse lengths are given in T-states of this 3.5 MHz clock.
     */
    private static final double ZX_FREQ = 3_500_000.0;
    /**
     * Pulse durations in the queue are counted in calls to cycle(), and the conversions treat
     * 1,000,000 of them as one second.
     */
    private static final long   CYCLES_PER_SECOND = 1_000_000L;
    /**
     * About 0.2857 queue cycles per T-state. For example, a 2168 T-state pilot pulse becomes 619
     * cycles.
     */
    private final double tStateToCycleRatio = (double)CYCLES_PER_SECOND / ZX_FREQ;

    /**
     * ensurePulses() decodes whole blocks until at least this many pulses are pending, so one
     * large block can push the count far above it.
     */
    private static final int PULSE_BUFFER_MIN  = 4096;
    // Pulse level that marks a stop-the-tape block in the queue
    private static final int STOP_MARK = -1;
    /**
     * Initial ring capacity of 131072 slots. addPulse() doubles it when full, so the buffer only
     * ever grows.
     */
    private static final int PULSE_BUFFER_SIZE = 128 * 1024;

    // ---- Estado del tape ----
    private byte[]  data;
    /**
     * Byte offset of each block's ID byte in data, filled by rewind() through countBlocks().
     */
    private int[]   blockStart;
    private int     numBlocks;
    private boolean motorOn = false;
    private boolean tapeLoaded = false;
    private boolean tapeEnded = false;
    /**
     * Holds 0x80 while the current pulse is at level 1, and 0 otherwise, including during
     * STOP_MARK pulses.
     */
    private int     portBBit = 0;
    /**
     * Polarity the next emitted pulse will take. Most emitters toggle it after each pulse, and
     * pauses reset it to low.
     */
    private boolean ampHigh = false;

    /**
     * Ring buffer of pending pulses, with pulseCycles and pulseLevel indexed in parallel. It is
     * empty when pulseHead equals pulseTail, so one slot always stays unused.
     */
    private long[] pulseCycles;
    private int[]  pulseLevel;
    private int    pulseHead;
    private int    pulseTail;
    private int    pulseCapacity;

    /**
     * Cycles still to run for the pulse taken most recently from the queue, with its level in
     * currentPulseLevel.
     */
    private long pulseCyclesLeft = 0;
    private int  currentPulseLevel = 0;
    /**
     * Next block to decode. This is also the index shown by the controls and the one set by
     * jumpToBlock().
     */
    private int  currentBlock = 0;

    // ---- Soporte Loop (ID 0x24/0x25) ----
    private int loopStartBlock = 0;
    /**
     * Loop state holds only one level. A nested Loop Start overwrites the outer loop's start and
     * count.
     */
    private int loopCount = 0;

    // ---- Soporte Call Sequence (ID 0x26/0x27) simplificado ----
    private int callPosBlock = 0;
    /**
     * Call state holds the index of the Call Sequence block, how many calls it lists, and how many
     * have returned. The offsets themselves are read back from the block on each return.
     */
    private int callNum = 0;
    private int callCur = 0;

    // ---- Panel de controles ----
    CPCTapeDriveControls control;
    CPC cpc;
    JFrame frame;

    /**
     * The ring buffer starts at its full initial size. The controls panel is built once here, but
     * its window is only created by openWindow().
     */
    public CPCTapeDrive(CPC cpc) {
        this.cpc = cpc;
        pulseCapacity = PULSE_BUFFER_SIZE;
        pulseCycles = new long[pulseCapacity];
        pulseLevel = new int[pulseCapacity];
        pulseHead = pulseTail = 0;
        control = new CPCTapeDriveControls(this);
    }

    /**
     * Does nothing if the window was never opened, so it can be called repeatedly.
     */
    public void remove() {
        if(frame != null) {
            // Remueve los ComponentListeners del display para que el Reset no falle
            Window win = cpc.getDisplay().getFrame(); // O el contenedor principal
            if (win != null) {
                // Removes every listener on the main window, not only the one openWindow() added,
                // so any other component listener registered there is dropped too.
                for (ComponentListener cl : win.getComponentListeners()) {
                    win.removeComponentListener(cl);
                }
            }
            
            frame.getContentPane().removeAll();
            frame.dispose();
            // Clearing frame lets a later openWindow() build a fresh window.
            frame = null;
        }
    }

    public void openWindow() {

        // The window is built only once. Later calls just make the existing frame visible again.
        if (frame == null) {
            frame = new JFrame( "Tape Controls" );
            frame.setLayout( new BorderLayout() );
            frame.add( control.getControls(), BorderLayout.CENTER);
            frame.setResizable( false );
            // setOpacity() below is only permitted on an undecorated frame, so this must come
            // first.
            frame.setUndecorated(true);

            // pack() gives the frame its size, which updatePos needs to align its bottom-right
            // corner.
            frame.pack();
            frame.setAlwaysOnTop(true);
            // The deck opens beside the display without taking its keyboard focus.
            frame.setAutoRequestFocus(false);

            // Opacidad/Transparencia: Un valor entre 0.0 (invisible) y 1.0 (opaco)
            frame.setOpacity(0.45f); // 45% de opacidad

            Display display = cpc.getDisplay();
            JFrame main = cpc.getDisplay().getFrame();

            if (display != null) {
                // Puts the frame's bottom-right corner on the display's bottom-right corner.
                // getLocationOnScreen() requires the display to be showing.
                Runnable updatePos = () -> {
                    Point locMonitor = display.getLocationOnScreen();
                    int anchoM = display.getWidth();

                    // Posición (BOTTOM RIGHT)        
                    frame.setLocation(locMonitor.x + anchoM - frame.getWidth() ,
                                        locMonitor.y + display.getHeight() - frame.getHeight() );
                };

                updatePos.run();

                // Mantener la posición cuando la ventana principal se mueva o redimensione
                main.addComponentListener(new ComponentAdapter() {
                    @Override public void componentMoved(ComponentEvent e) { updatePos.run(); }
                    @Override public void componentResized(ComponentEvent e) { updatePos.run(); }
                });
            }
        }
        frame.setVisible(true);
    }

    // =========================================================
    //  CARGA DE FICHERO CDT
    // =========================================================

    public boolean load(byte[] fileData, String description) {
        // Rejects null data, anything shorter than the 10-byte header, a wrong 8-byte signature,
        // or a major version of 0. In every rejected case the previously loaded tape and its state
        // are left untouched.
        if (fileData == null || fileData.length < 10) {
            return false;
        }
        for (int i = 0; i < CDT_HEADER.length; i++) {
            if (fileData[i] != CDT_HEADER[i]) {
                return false;
            }
        }
        // Byte 8 is the major version, and byte 9, the minor version, is not checked.
        int majorVer = fileData[8] & 0xFF;
        if (majorVer == 0) {
            return false;
        }

        this.data = fileData;
        tapeLoaded = true;
        tapeEnded = false;
        // rewind() needs data set first, because it rebuilds the block index from it.
        rewind();

        control.notifyTapeLoaded(description);

        System.out.println("[Tape] CDT loaded: " + numBlocks + " blocks");
        return true;
    }

    /**
     * Resets playback to block 0 and clears loop and call counts. It leaves the motor state and
     * tapeLoaded as they are.
     */
    public void rewind() {
        pulseHead = pulseTail = 0;
        pulseCyclesLeft = 0;
        currentPulseLevel = 0;
        currentBlock = 0;
        ampHigh = false;
        portBBit = 0;
        tapeEnded = false;
        loopCount = 0;
        callNum = 0;

        if (data != null) {
            // The first pass only counts blocks so the array can be sized. The second pass records
            // each block's start offset.
            numBlocks = countBlocks(null);
            blockStart = new int[numBlocks];
            countBlocks(blockStart);
        }
    }

    // =========================================================
    //  MOTOR CONTROL
    // =========================================================

    public void setMotor(boolean on) {
        // A repeated request for the current state returns early, so nothing is logged and the
        // level is left unchanged.
        if (on == motorOn) return;
        motorOn = on;

        System.out.println("[Tape] Motor " + ( on? "ON" : "OFF") );
        if (!on) {
            // Turning the motor off forces the signal low at once, without waiting for the next
            // cycle() call.
            portBBit    = 0;
            cpc.tapeAudioLevel = portBBit;
        }
    }

    // =========================================================
    //  API PÚBLICA
    // =========================================================

    public boolean isMotorOn()       { return motorOn; }
    public boolean isTapeLoaded()    { return tapeLoaded; }
    public boolean isTapeEnded()     { return tapeEnded; }
    public int getPortBBit()        { return portBBit; }
    public int getCurrentBlock()    { return currentBlock; }
    public int getNumBlocks()       { return numBlocks; }

    /**
     * Stops the motor directly without logging. numBlocks and currentBlock keep their old values,
     * but every use of them is guarded by tapeLoaded or blockStart.
     */
    public void unload() {
        tapeLoaded   = false;
        motorOn    = false;
        data         = null;
        blockStart   = null;
        pulseHead    = pulseTail = 0;
        pulseCyclesLeft = 0;
        currentPulseLevel = 0;
        portBBit    = 0;
        ampHigh      = false;
        tapeEnded    = false;
    }

    /**
     * Clamps the target into range. With 5 blocks, index 9 becomes 4 and index -3 becomes 0.
     * Queued pulses are discarded so playback restarts at the block boundary, while loop and call
     * state are kept.
     */
    public void jumpToBlock(int blockIndex) {
        if (!tapeLoaded) return;
        int blockToLoad = Math.max(0, Math.min(blockIndex, numBlocks - 1));

        pulseHead = pulseTail = 0;
        pulseCyclesLeft = 0;
        currentPulseLevel = 0;
        ampHigh          = false;
        tapeEnded        = false;
        currentBlock     = blockToLoad;

        System.out.println("[Tape] Jump to block " + blockToLoad);
    }

    // =========================================================
    //  cycle()
    // =========================================================

    public void cycle() {
        // Called once per emulated cycle. When stopped, unloaded or ended, it only reports a low
        // level and decodes nothing.
        if (!motorOn || !tapeLoaded || tapeEnded) {
            cpc.tapeAudioLevel = 0;
            return;
        }

        // Refills the queue before it is read, so the end-of-tape branch is only reached after
        // every remaining block has been decoded.
        ensurePulses();

        // While a pulse is still running, count down one cycle and keep its level.
        if (pulseCyclesLeft > 0) {
            pulseCyclesLeft--;
            portBBit = (currentPulseLevel == 1) ? 0x80 : 0x00;
        } else if (pulseHead != pulseTail) {
            // The current call uses the first cycle, hence the -1. A 619-cycle pulse lasts this
            // call plus 618 decrements.
            pulseCyclesLeft     = pulseCycles[pulseHead] - 1;
            currentPulseLevel   = pulseLevel[pulseHead];
            pulseHead           = (pulseHead + 1) % pulseCapacity;
            portBBit = (currentPulseLevel == 1) ? 0x80 : 0x00;
            // A stop-the-tape mark stops the motor once the pulses before it have played.
            if (currentPulseLevel == STOP_MARK) setMotor(false);
        } else if (currentBlock >= numBlocks) {
            tapeEnded = true;
            portBBit  = 0;
            System.out.println("[Tape] End of tape.");
        }
        cpc.tapeAudioLevel = portBBit;
    }

    // =========================================================
    //  BUFFER Y DECODIFICADOR DE PULSOS
    // =========================================================

    private void ensurePulses() {
        // A control block such as Loop Start, or a Jump with offset 0, leaves currentBlock
        // unchanged, and the check below then moves on to the next block. Blocks that set
        // currentBlock themselves are not advanced again.
        while (pulseCount() < PULSE_BUFFER_MIN && currentBlock < numBlocks) {
            int blockBefore = currentBlock;
            decodeBlock(currentBlock);
            // Control Flow fallback. Si decodeBlock no avanzó currentBlock, avanzamos él
            // (Esto protege de bucles infinitos si un bloque de Control se atasca)
            if (currentBlock == blockBefore) {
                currentBlock++;
            }
        }
    }

    /**
     * Adding pulseCapacity before the modulo keeps the result non-negative after the tail wraps.
     * With capacity 131072, head 131070 and tail 5, the count is 7.
     */
    private int pulseCount() {
        return (pulseTail - pulseHead + pulseCapacity) % pulseCapacity;
    }

    /**
     * Pulses of zero or negative length are dropped, while the caller's polarity toggle still
     * happens. A 1 T-state pulse rounds to 0 cycles and vanishes this way.
     */
    private void addPulse(long cycles, int level) {
        if (cycles <= 0) return;
        int next = (pulseTail + 1) % pulseCapacity;
        // The next slot would meet the head, which would make a full buffer look empty. The buffer
        // is grown first instead.
        if (next == pulseHead) {
            // Buffer lleno. Lo agrandamos dinámicamente para no perder pulsos
            long[] newCycles = new long[pulseCapacity * 2];
            int[] newLevels = new int[pulseCapacity * 2];
            int count = pulseCount();
            // Copies the pending pulses in playback order to the start of the new arrays, so the
            // wrap-around is undone.
            for (int i = 0; i < count; i++) {
                newCycles[i] = pulseCycles[(pulseHead + i) % pulseCapacity];
                newLevels[i] = pulseLevel[(pulseHead + i) % pulseCapacity];
            }
            pulseHead = 0;
            pulseTail = count;
            pulseCapacity *= 2;
            pulseCycles = newCycles;
            pulseLevel = newLevels;
            
            // The new capacity changes the wrap point, so the next index is recomputed.
            next = (pulseTail + 1) % pulseCapacity;
        }
        pulseCycles[pulseTail] = cycles;
        pulseLevel[pulseTail]  = level;
        pulseTail = next;
    }

    /**
     * Rounds to the nearest cycle. For example, 855 T-states gives 244.29, which becomes 244, and
     * 1710 gives 488.57, which becomes 489.
     */
    private long tstatesToCycles(int t) {
        if (t <= 0) return 0;
        return (long)(0.5 + tStateToCycleRatio * t);
    }

    /**
     * The long constant makes the multiplication 64-bit, so a 65535 ms pause does not overflow. 1
     * ms is 1000 cycles and 5000 ms is 5,000,000.
     */
    private long msToCycles(int ms) {
        return (long)((ms * CYCLES_PER_SECOND) / 1000.0);
    }

    private void toggleAndAdd(int tstates) {
        if (tstates <= 0) return;
        ampHigh = !ampHigh;
        addPulse(tstatesToCycles(tstates), ampHigh ? 1 : 0);
    }

    // =========================================================
    //  DECODIFICACIÓN DE BLOQUES CDT
    // =========================================================

    private void decodeBlock(int idx) {
        // Each decoder reads the block body, which starts just after the ID byte. Control-flow
        // decoders also get the block's own index, because their offsets are relative to it.
        if (idx < 0 || idx >= numBlocks) return;

        int start = blockStart[idx];
        int id = data[start] & 0xFF;
        int pos = start + 1;

        switch (id) {
            case 0x10: decodeID10(pos); break;            // Standard Speed Data
            case 0x11: decodeID11(pos); break;            // Turbo Speed Data
            case 0x12: decodeID12(pos); break;            // Pure Tone
            case 0x13: decodeID13(pos); break;            // Pulse Sequence
            case 0x14: decodeID14(pos); break;            // Pure Data
            case 0x15: decodeID15(pos); break;            // Direct Rec (Bit Stream)
            case 0x19: decodeID19(pos); break;            // Generalized Data
            case 0x20: decodeID20(pos); break;            // Pausa / Stop-the-tape
            case 0x23: decodeID23(pos, idx); break;       // Jump
            case 0x24: decodeID24(pos, idx); break;       // Loop Start
            case 0x25: decodeID25(idx); break;            // Loop End
            case 0x26: decodeID26(pos, idx); break;       // Call Sequence
            case 0x27: decodeID27(idx); break;            // Return from Call
            case 0x2A: decodeID2A(); break;               // Stop the tape (48K)
            
            // Bloques ignorados (no generan audio)
            case 0x21: case 0x22:                         // Group Start/End
            case 0x30: case 0x31:                         // Info texto (48, 49)
            case 0x32: case 0x33: case 0x34: case 0x35:   // Textos varios (50-53)
            case 0x40: case 0x5A:                         // Snapshot y Glue Header
                break; 

            default:
                System.out.println("[Tape] Unknown block: 0x" + Integer.toHexString(id));
                break;
        }
    }

    // ---- 0x10: Standard Speed Data (misma firma que ZX Spectrum) ----
    private void decodeID10(int pos) {
        // Layout after the ID byte: 2 bytes of pause in ms, then 2 bytes of data length. The data
        // begins with the flag byte, which selects the pilot length below.
        int pause   = get2(pos);
        int dataLen = get2(pos + 2);
        pos += 4;

        // Los bloques de cabecera (flag 0x00) llevan un pilot más largo
        boolean isHeader = (data[pos] & 0xFF) == 0x00;
        int pilotCount = isHeader ? 8064 : 3220;
        // Uses the fixed standard timings: 2168 T-state pilot pulses, sync pulses of 667 and 735,
        // and bit pulses of 855 or 1710 T-states, with all 8 bits of the last byte.
        emitPilot(2168, pilotCount);
        emitSync(667, 735);
        emitData(pos, dataLen, 855, 1710, 8);
        emitPause(pause);
    }

    // ---- 0x11: Turbo Speed Data (misma firma que ZX Spectrum) ----
    private void decodeID11(int pos) {
        // The 18-byte header places every timing at a fixed offset. The 3-byte data length at
        // offset 15 is the same field blockSize() uses to skip this block.
        int pilotPulse    = get2(pos);
        int sync1Pulse    = get2(pos + 2);
        int sync2Pulse    = get2(pos + 4);
        int bit0Pulse     = get2(pos + 6);
        int bit1Pulse     = get2(pos + 8);
        int pilotCount    = get2(pos + 10);
        int lastByteBits  = data[pos + 12] & 0xFF;
        int pause         = get2(pos + 13);
        int dataLen       = get3(pos + 15);
        pos += 18;

        emitPilot(pilotPulse, pilotCount);
        emitSync(sync1Pulse, sync2Pulse);
        emitData(pos, dataLen, bit0Pulse, bit1Pulse, lastByteBits);
        emitPause(pause);
    }

    // ---- 0x12: Pure Tone ----
    private void decodeID12(int pos) {
        // A pilot-like run of count equal pulses that alternate polarity. It does the same as
        // emitPilot() without a pause.
        int pulseLen = get2(pos);
        int count    = get2(pos + 2);

        long cycles = tstatesToCycles(pulseLen);
        for (int i = 0; i < count; i++) {
            addPulse(cycles, ampHigh ? 1 : 0);
            ampHigh = !ampHigh;
        }
    }

    // ---- 0x13: Pulse Sequence ----
    private void decodeID13(int pos) {
        // A 1-byte count followed by that many 2-byte pulse lengths, each pulse at the opposite
        // level of the previous one.
        int count = data[pos] & 0xFF;
        pos++;
        for (int i = 0; i < count; i++) {
            int t = get2(pos);
            addPulse(tstatesToCycles(t), ampHigh ? 1 : 0);
            ampHigh = !ampHigh;
            pos += 2;
        }
    }

    // ---- 0x14: Pure Data ----
    private void decodeID14(int pos) {
        // The same bit encoding as 0x11, but with no pilot or sync in front.
        int bit0Pulse    = get2(pos);
        int bit1Pulse    = get2(pos + 2);
        int lastByteBits = data[pos + 4] & 0xFF;
        int pause        = get2(pos + 5);
        int dataLen      = get3(pos + 7);
        pos += 10;

        emitData(pos, dataLen, bit0Pulse, bit1Pulse, lastByteBits);
        emitPause(pause);
    }

    // ---- 0x15: Direct Rec (Bit stream) ----
    private void decodeID15(int pos) {
        // 8-byte header: sample length in T-states, pause, used bits in the last byte, and a
        // 3-byte data length.
        int bitSampleLen = get2(pos);
        int pause        = get2(pos + 2);
        int lastByteBits = data[pos + 4] & 0xFF;
        int dataLen      = get3(pos + 5);
        pos += 8;

        long cycles = tstatesToCycles(bitSampleLen);
        if (cycles == 0) {
            cycles = 1; // Cada muestra dura al menos un ciclo
        }

        // Cada bit del flujo es directamente el nivel de la señal durante una muestra.
        int b, bit;
        for (int by = 0; by < dataLen; by++) {
            b = data[pos + by] & 0xFF;
            // Only lastByteBits samples are taken from the final byte, read from its most
            // significant bit downwards.
            int bitsToDecode = (by == dataLen - 1) ? lastByteBits : 8;
            
            for (bit = 0; bit < bitsToDecode; bit++) {
                ampHigh = (b & 0x80) != 0;
                addPulse(cycles, ampHigh ? 1 : 0);
                b <<= 1;
                b &= 0xFF;
            }
        }

        // Al finalizar el BitStream se invierte la polaridad
        ampHigh = !ampHigh;
        emitPause(pause);
    }

    // ---- 0x19: Generalized Data Block ----
    // Pilot/sync y datos codificados con un alfabeto de símbolos
    private void decodeID19(int pos) {
        // The first 4 bytes hold the block length, which only countBlocks() needs. Here a stored
        // alphabet size of 0 means 256 symbols.
        int pause    = get2(pos + 4);
        int totp     = get4(pos + 6);
        int npp      = data[pos + 10] & 0xFF;
        int ap       = data[pos + 11] & 0xFF; if (ap == 0) ap = 256;
        int totd     = get4(pos + 12);
        int npd      = data[pos + 16] & 0xFF;
        int ad       = data[pos + 17] & 0xFF; if (ad == 0) ad = 256;
        pos += 18;

        // Pilot/Sync Symbols
        if (totp > 0) {
            int[][] asp = readSymbolDefs(pos, ap, npp);
            // Each symbol definition takes 1 flag byte plus npp 2-byte pulse lengths. The pilot
            // stream then follows as 3-byte entries of symbol plus repeat count.
            pos += ap * (1 + npp * 2);
            int totpEmitted = 0;
            // Reads entries until the summed repeat counts reach totp. Each entry repeats one
            // symbol rep times.
            while (totpEmitted < totp) {
                int sym = data[pos] & 0xFF; pos++;
                int rep = get2(pos); pos += 2;
                for (int j = 0; j < rep; j++) { 
                    playGenSymbol(asp[sym], npp); 
                }
                totpEmitted += rep;
            }
        }
        // Data Symbols
        if (totd > 0) {
            int[][] asd = readSymbolDefs(pos, ad, npd);
            // Data bits are packed after the data symbol definitions, using bitsNeeded(ad) bits
            // per symbol.
            int base = pos + ad * (1 + npd * 2);
            int bitsPerCode = bitsNeeded(ad);
            int mask = (1 << bitsPerCode) - 1;
            int bitBuf = 0, bitsInBuf = 0, bytePos = base;
            
            for (int i = 0; i < totd; i++) {
                // Refills whole bytes at the low end of bitBuf and takes codes from its top, most
                // significant bit first. With 1 bit per code, byte 0xA0 gives symbols 1, 0, 1, 0
                // and so on.
                while (bitsInBuf < bitsPerCode && bytePos < data.length) {
                    bitBuf = (bitBuf << 8) | (data[bytePos] & 0xFF);
                    bytePos++; bitsInBuf += 8;
                }
                // If the file ends before a full code is available, the rest of the data stream is
                // skipped.
                if (bitsInBuf < bitsPerCode) break;
                int sym = (bitBuf >> (bitsInBuf - bitsPerCode)) & mask;
                bitsInBuf -= bitsPerCode;
                if (sym < ad) playGenSymbol(asd[sym], npd);
            }
        }
        
        // Pausa final
        if (pause > 0) {
            addPulse(msToCycles(1), ampHigh ? 1 : 0);
            ampHigh = false;
            long fc = msToCycles(pause - 1);
            if (fc > 0) addPulse(fc, 0);
        }
    }

    // ---- 0x20: Pausa / Stop-the-tape ----
    private void decodeID20(int pos) {
        // A pause of 0 means stop the tape. It queues 5 s of silence, then a 1-cycle STOP_MARK
        // that makes cycle() turn the motor off once everything before it has played.
        int pause = get2(pos);
        if (pause == 0) {
            long padding = msToCycles(5000);
            if (padding > 0) addPulse(padding, 0); // Bloque de silencio
            ampHigh = false;
            addPulse(1, STOP_MARK);
            System.out.println("[Tape] Stop-the-tape.");
        } else {
            // A non-zero pause is plain low silence, with no 1 ms tail at the old level as in
            // emitPause().
            long padPause = msToCycles(pause);
            if (padPause > 0) addPulse(padPause, 0); // Pause
            ampHigh = false;
        }
    }

    // ---- 0x23: Jump ----
    private void decodeID23(int pos, int currentIdx) {
        // The offset is a signed 16-bit value relative to this block. 0xFFFF becomes -1, which
        // goes back one block.
        int offset = (short) get2(pos); 
        currentBlock = currentIdx + offset;
    }

    // ---- 0x24: Loop Start ----
    private void decodeID24(int pos, int currentIdx) {
        // Only records where the loop body starts and how often it runs. ensurePulses() then moves
        // on to that first block.
        loopStartBlock = currentIdx + 1;
        loopCount = get2(pos);
    }

    // ---- 0x25: Loop End ----
    private void decodeID25(int idx) {
        // With a count of 3, the body plays three times: the count falls to 2 and 1, jumping back
        // each time, and at 0 playback falls through to the next block.
        loopCount--;
        if (loopCount > 0) {
            currentBlock = loopStartBlock;
        }
    }
    
    // ---- 0x26: Call Sequence ----
    private void decodeID26(int pos, int currentIdx) {
        // Keeps the call block's index so that Return can find both the offset list and the block
        // after it. Playback then jumps by the first offset.
        callPosBlock = currentIdx;
        callNum = get2(pos);
        callCur = 0;
        int offset = (short) get2(pos + 2);
        currentBlock = currentIdx + offset;
    }
    
    // ---- 0x27: Return from Sequence ----
    private void decodeID27(int idx) {
        // After the last listed call, playback resumes at the block following the Call Sequence.
        // Otherwise it jumps by the next offset in the list.
        callCur++;
        if (callCur == callNum) {
            currentBlock = callPosBlock + 1;
        } else {
            // Un Hack para poder saltar usando el offset actual sin guardar la struct de la lista.
            int offsetPos = blockStart[callPosBlock] + 1 + 2 + (callCur * 2);
            short offset = (short) get2(offsetPos);
            currentBlock = callPosBlock + offset;
        }
    }

    // ---- 0x2A: Stop the tape (48K) ----
    private void decodeID2A() {
        // Queues 5 s of low silence. No STOP_MARK is added, so the motor keeps running afterwards.
        long padding = msToCycles(5000);
        if (padding > 0) {
            addPulse(padding, 0); // Bloque de silencio
        }
        ampHigh = false;
    }

    // =========================================================
    //  HELPERS DE EMISIÓN DE PULSOS
    // =========================================================

    private void emitPilot(int pulse, int count) {
        // Each pilot pulse has the same length and flips the polarity, so count pulses form count
        // half-waves.
        long cycles = tstatesToCycles(pulse);
        for (int i = 0; i < count; i++) {
            addPulse(cycles, ampHigh ? 1 : 0);
            ampHigh = !ampHigh;
        }
    }

    /**
     * A sync length of 0 emits nothing and leaves the polarity unchanged.
     */
    private void emitSync(int s1, int s2) {
        if (s1 > 0) { addPulse(tstatesToCycles(s1), ampHigh ? 1 : 0); ampHigh = !ampHigh; }
        if (s2 > 0) { addPulse(tstatesToCycles(s2), ampHigh ? 1 : 0); ampHigh = !ampHigh; }
    }

    // Cada bit se codifica con dos pulsos de igual duración (Fase 1 + Fase 2)
    private void emitData(int pos, int dataLen, int bit0, int bit1, int lastByteBits) {
        // Bits are taken most significant first. In a standard block a 1 bit gives two 489-cycle
        // pulses and a 0 bit gives two 244-cycle pulses, each pair being one full wave.
        long cyclesBit0 = tstatesToCycles(bit0);
        long cyclesBit1 = tstatesToCycles(bit1);
        
        for (int b = 0; b < dataLen; b++) {
            int byteVal = data[pos + b] & 0xFF;
            // Only the final byte can be partial. Its lastByteBits come from its top bits.
            int bitsToDecode = (b == dataLen - 1) ? lastByteBits : 8;
            
            for (int bit = 0; bit < bitsToDecode; bit++) {
                boolean bitVal = (byteVal & 0x80) != 0;
                long cyc = bitVal ? cyclesBit1 : cyclesBit0;
                
                // Fase 1 del pulso
                addPulse(cyc, ampHigh ? 1 : 0);
                ampHigh = !ampHigh;
                // Fase 2 del pulso
                addPulse(cyc, ampHigh ? 1 : 0);
                ampHigh = !ampHigh;
                
                byteVal = (byteVal << 1) & 0xFF;
            }
        }
    }

    /**
     * A pause of 1000 ms becomes 1000 cycles at the current level followed by 999,000 low cycles.
     * A pause of 1 ms leaves no low part at all.
     */
    private void emitPause(int pause) {
        if (pause <= 0) return;

        // Último milisegundo al nivel actual antes del silencio
        addPulse(msToCycles(1), ampHigh ? 1 : 0);
        ampHigh = false;

        // Resto del silencio en nivel bajo
        long pausePadding = msToCycles(pause - 1);
        if (pausePadding > 0) {
            addPulse(pausePadding, 0);
        }
    }

    // ---- Leer definiciones de símbolos genéricos ----
    private int[][] readSymbolDefs(int pos, int totsyms, int maxp) {
        // Row layout is [flags, pulse 1 ... pulse maxp]. Every definition is read at full width,
        // even if it ends with zero entries.
        int[][] defs = new int[totsyms][maxp + 1];
        for (int s = 0; s < totsyms; s++) {
            int flags = data[pos] & 0xFF;
            defs[s][0] = flags; pos++;
            for (int p = 0; p < maxp; p++) {
                int t = get2(pos); pos += 2;
                defs[s][p + 1] = t;
            }
        }
        return defs;
    }

    /**
     * Only the low 2 bits of the flags are used. After each pulse ampHigh has already been
     * flipped, so flag 0 keeps alternating, flag 1 flips it back to repeat the previous level, and
     * flags 2 and 3 force the level.
     */
    private void playGenSymbol(int[] sym, int maxp) {
        int flags = sym[0] & 0x03;
        // 01 = mismo nivel que el pulso anterior, 10 = forzar bajo, 11 = forzar alto
        switch (flags) {
            case 1: ampHigh = !ampHigh; break;
            case 2: ampHigh = false; break;
            case 3: ampHigh = true; break;
        }

        for (int p = 1; p <= maxp; p++) {
            int t = sym[p];
            // Un cero termina la secuencia de pulsos del símbolo
            if (t == 0) break; 
            
            addPulse(tstatesToCycles(t), ampHigh ? 1 : 0);
            ampHigh = !ampHigh;
        }
    }

    /**
     * Minimum code width for an alphabet of this size. 2 symbols need 1 bit, 3 need 2, and 256
     * need 8. An alphabet of 1 still reads 1 bit per symbol.
     */
    private static int bitsNeeded(int alphasize) {
        if (alphasize <= 1) return 1;
        int bits = 0, v = alphasize - 1;
        while (v > 0) { bits++; v >>= 1; }
        return bits;
    }

    // =========================================================
    //  PARSING / UTILIDADES DE DATOS
    // =========================================================

    private int countBlocks(int[] offsets) {
        // Block scanning starts after the 10-byte signature and version. When offsets is non-null
        // it must have room for every block this pass counts.
        int pos = 10; // skip CDT header
        int count = 0;

        while (pos < data.length) {
            if (offsets != null) offsets[count] = pos;
            int id = data[pos] & 0xFF; pos++;
            int blockSize = blockSize(id, pos);
            // A negative size, which get4 can return for very large values, or a size past the end
            // of the data counts this as the last block and stops the scan.
            if (blockSize < 0 || blockSize > data.length - pos) {
                // Longitud fuera del fichero: último bloque
                count++;
                break;
            }
            pos += blockSize;
            count++;
        }
        return count;
    }

    /**
     * Returns the number of bytes after the ID byte. For 0x10 that is 2 bytes of pause, 2 bytes of
     * length, then the data.
     */
    private int blockSize(int id, int pos) {
        switch (id) {
            case 0x10: return 4 + get2(data, pos + 2);
            case 0x11: return 18 + get3(data, pos + 15);
            case 0x12: return 4;
            case 0x13: return 1 + (data[pos] & 0xFF) * 2;
            case 0x14: return 10 + get3(data, pos + 7);
            case 0x15: return 8 + get3(data, pos + 5);
            case 0x16: return 4 + get4(data, pos);
            case 0x17: return 4 + get4(data, pos);
            case 0x19: return 4 + get4(data, pos);
            case 0x20: return 2;
            case 0x21: return 1 + (data[pos] & 0xFF);
            case 0x22: return 0;
            case 0x23: return 2;
            case 0x24: return 2;
            case 0x25: return 0;
            case 0x26: return 2 + (get2(data, pos) * 2);
            case 0x27: return 0;
            case 0x28: return 2 + get2(data, pos);
            case 0x2A: return 4;
            case 0x2B: return 5;
            case 0x30: return 1 + (data[pos] & 0xFF);
            case 0x31: return 2 + (data[pos + 1] & 0xFF);
            case 0x32: return 2 + get2(data, pos);
            case 0x33: return 1 + (data[pos] & 0xFF) * 3;
            case 0x34: return 8;
            case 0x35: return 20 + get4(data, pos + 16);
            case 0x40: return 4 + get3(data, pos + 1);
            case 0x5A: return 9;
            default:
                System.out.println("[Tape] Unknown block 0x" + Integer.toHexString(id) + " at pos " + (pos-1));
                // Unknown IDs are treated as starting with a 4-byte length, which lets the scan
                // step over them. Near the end of the file the remaining bytes are taken as the
                // block.
                if (pos + 4 <= data.length) return 4 + get4(data, pos);
                return data.length - pos;
        }
    }

    private int get2(int pos) { return get2(data, pos); }
    private int get3(int pos) { return get3(data, pos); }
    private int get4(int pos) { return get4(data, pos); }

    /**
     * Multi-byte fields are little-endian. Bytes 0x34 and 0x12 give 0x1234.
     */
    private static int get2(byte[] d, int pos) {
        return (d[pos] & 0xFF) | ((d[pos + 1] & 0xFF) << 8);
    }

    private static int get3(byte[] d, int pos) {
        return (d[pos] & 0xFF) | ((d[pos + 1] & 0xFF) << 8) | ((d[pos + 2] & 0xFF) << 16);
    }

    /**
     * The fourth byte lands in the sign bit, so lengths of 2^31 or more come out negative.
     */
    private static int get4(byte[] d, int pos) {
        return (d[pos] & 0xFF) | ((d[pos + 1] & 0xFF) << 8) | ((d[pos + 2] & 0xFF) << 16) | ((d[pos+3] & 0xFF) << 24);
    }

    // =========================================================
    //  DESCRIPCIÓN DEL BLOQUE PARA EL PANEL DE CONTROLES
    // =========================================================

    /**
     * Descripción del bloque para mostrar en el panel de controles.
     */
    public String getBlockDescription(int idx) {
        // Used by the controls panel. Out-of-range indices, or a tape with no index, get a generic
        // label instead of being read.
        if (idx < 0 || idx >= numBlocks || blockStart == null) return "Block " + idx;
        int start = blockStart[idx];
        int id = data[start] & 0xFF;
        switch (id) {
            case 0x10: {
                // Skips the ID byte, the 2-byte pause and the 2-byte length, landing on the flag
                // byte, which is 0 for headers.
                int pos = start + 5;
                boolean isHeader = (data[pos] & 0xFF) == 0x00;
                if (isHeader) {
                    StringBuilder name = new StringBuilder();
                    // The ten name bytes follow the flag and type bytes.
                    for (int i = 2; i <= 11; i++) {
                        // Characters are cut to 7 bits and control characters are skipped, so
                        // stray bytes do not break the label.
                        char c = (char)(data[pos+i] & 0x7F);
                        if (c >= 32) name.append(c);
                    }
                    return "Header: " + name.toString().trim();
                }
                return "Data";
            }
            case 0x11: return "Turbo Data";
            case 0x12: return "Pure Tone";
            case 0x13: return "Pulse Sequence";
            case 0x14: return "Pure Data";
            case 0x15: return "Direct Rec.";
            case 0x19: return "Gen. Data";
            case 0x20: {
                int pause = get2(start + 1);
                return pause == 0 ? "Stop" : "Pause " + pause + " ms";
            }
            case 0x21: {
                int nameLen = data[start + 1] & 0xFF;
                StringBuilder gname = new StringBuilder();
                // The group name is as long as its length byte says. Characters are cut to 7 bits
                // but not otherwise filtered.
                for (int i = 0; i < nameLen; i++) gname.append((char)(data[start + 2 + i] & 0x7F));
                return "Group: " + gname.toString();
            }
            case 0x22: return "Group End";
            case 0x23: return "Jump";
            case 0x24: return "Loop Start x" + get2(start + 1);
            case 0x25: return "Loop End";
            case 0x26: return "Call Seq.";
            case 0x27: return "Return";
            case 0x2A: return "Stop (48K)";
            // Other IDs, including ones that decodeBlock() plays without a named label here, show
            // their hex code.
            default: return String.format("ID 0x%02X", id);
        }
    }
}
