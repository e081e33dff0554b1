/*
 * Turns key events into per-update key bit masks for polling. toAction maps a key code to a bit.
 * pressKeys and releaseKeys change the live mask and queue a snapshot of it. update then takes the
 * oldest snapshot and derives held keys, newly pressed keys and a repeat mask. Because of the
 * queue, a press and a release that both arrive between two update calls are each seen by a
 * separate update.
 */
package com.app.gfx;

import javax.microedition.lcdui.Canvas;
import dream.Game;

public final class KeyState
{
    private final static int MAX_HOLD_TIME = 4;
    private final static int MAX_QUEUE_SIZE = 4;
    /**
     * Ring buffer of mask snapshots. One slot is always kept free to tell full from empty, so at
     * most three can wait.
     */
    private int[] queue;
    private int queueHead;
    private int queueTail;
    /**
     * Updates since the press that started the current repeat cycle, compared with MAX_HOLD_TIME.
     */
    private int holdTicks;
    private int justPressed;
    private int heldKeys;
    private int lastPressed;
    /**
     * Key set pressed twice within MAX_HOLD_TIME updates. It is cleared by the next update that
     * has no new press.
     */
    private int repeatMask;
    private int currentKeys;
	private Canvas device;
	
    public KeyState(Canvas device) {
        this.queue = new int[MAX_QUEUE_SIZE];
		this.device = device;
    }
	
    /**
     * When the buffer is full, the snapshot is dropped and false is returned. Callers ignore this,
     * and currentKeys is already updated either way.
     */
    private final boolean enqueue(final int keys) {
        if ((this.queueHead + 1) % this.queue.length == this.queueTail) {
            return false;
        }
        this.queue[this.queueHead] = keys;
        this.queueHead = (this.queueHead + 1) % this.queue.length;
        return true;
    }

    public final void pressKeys(final int keys) {
        this.currentKeys |= keys;
        this.enqueue(this.currentKeys);
    }   

    public final int toAction(final int keyCode) {
		// Codes not listed below give -1. Code -5, and key 5 outside the flag or state case, keep
		// the default 32.
		int key = 32;
		
		if (keyCode == -6) {
            key = 4096;
		} else if (keyCode == -7) {
            key = 8192;
        } else {
			if (keyCode == 48) { 
                key = 1;
            } else if (keyCode == 49) {
                key = 2;
            } else if (keyCode == 51) {
                key = 8;
            } else if (keyCode == 53) { 
                // key 5 only maps while the flag is set or in state 39
                if (Game.centerKeyEnabled || Game.mode == 39) { 
                    key = 262144;
                }
            } else if (keyCode == 55) {
                key = 128;
            } else if (keyCode == 57) {
                key = 512;
            } else if (keyCode == 50) {
                key = 16384;
            } else if (keyCode == 52) {
                key = 32768;
            } else if (keyCode == 54) {
                key = 65536;
            } else if (keyCode == 56) {
                key = 131072;
            } else if (keyCode == 42) {
                key = 1024;
            } else if (keyCode == 35) {
                key = 2048;
            } else if (keyCode == -1) {
                key = 4;
            } else if (keyCode == -2) {
                key = 256;
            } else if (keyCode == -3) {
                key = 16;
            } else if (keyCode == -4) {
                key = 64;
            } else if (keyCode != -5) {
                key = -1;
            }
        }
        return key;
    }

    public final boolean isHeld(final int keys) {
        return (this.heldKeys & keys) != 0x0;
    }
	
    public final boolean isPressed(final int keys) {
        return (this.justPressed & keys) != 0x0;
    }
	
    public final void releaseKeys(final int keys) {
        this.currentKeys &= ~keys;
        this.enqueue(this.currentKeys);
    }
    
    public final void reset() {
        this.heldKeys = 0;
        this.justPressed = 0;
        this.repeatMask = 0;
        this.lastPressed = 0;
        this.holdTicks = 0;
        this.currentKeys = 0;
        for (int i = 0; i < this.queue.length; ++i) {
            this.queue[i] = 0;
        }
        this.queueTail = 0;
        this.queueHead = 0;
    }

    public final void update() {
        int currentKeys;
        // With nothing queued, the live mask is used, so a key held without new events stays held.
        if (this.queueHead == this.queueTail) {
            currentKeys = this.currentKeys;
        }
        else {
            currentKeys = this.queue[this.queueTail];
            this.queueTail = (this.queueTail + 1) % this.queue.length;
        }
        // Bits set now but not in the previous mask; for example, held 0x4 then 0x6 gives 0x2.
        this.justPressed = (~this.heldKeys & currentKeys);
        this.heldKeys = currentKeys;
        ++this.holdTicks;
        if (this.justPressed != 0) {
            // Suppose a key set is pressed at holdTicks 0, released, then pressed again at
            // holdTicks 2. Because 2 is below MAX_HOLD_TIME, repeatMask is set. Clearing
            // lastPressed makes a third press start a new cycle.
            if (this.lastPressed != 0 && this.holdTicks < MAX_HOLD_TIME && this.lastPressed == this.justPressed) {
                this.repeatMask = this.justPressed;
                this.lastPressed = 0;
                return;
            }
            this.repeatMask = 0;
            this.holdTicks = 0;
            this.lastPressed = this.justPressed;
        }
        else if (this.repeatMask != 0) {
            this.repeatMask = 0;
        }
    }
}
