/*
 * Plays the frames of one sequence of a SpriteSheet. It keeps the sequence, the frame, a mode and
 * a tick countdown that the sheet's per-frame delay refills. start or setSequence picks the
 * sequence and loads its first delay, and each advance call counts down and steps the frame. draw
 * and drawFrameClipped hand the chosen frame to the sheet. The mode controls both stepping and
 * drawing: 0 loops, 1 and 2 stop on the last frame, and 2 also stops drawing soon after it
 * finishes.
 */
package com.app.gfx;

import com.game.battle.BattleController;
import javax.microedition.lcdui.Graphics;

public class Animation
{
    public static boolean debug;
	
    private SpriteSheet source;
    
    /**
     * Calls to advance left before the frame steps. It is reloaded from the sheet on every frame
     * change, and on the last frame of modes 1 and 2 it keeps falling to zero or below, which
     * isFinished reads.
     */
    private short ticks;
    
    private int sequence;
    
    private int frame;
    
    /**
     * Set by start and setSequence. In mode 2 it allows exactly one more draw after the animation
     * has finished, then drawFrame clears it.
     */
    private boolean started;
    
    /**
     * 0 loops, 1 and 2 play once and hold the last frame, and 3 is drawn but never stepped by
     * advance. Any other value is neither drawn nor stepped.
     */
    private byte mode;
    
    public Animation(final SpriteSheet source) {
        this.source = source;
    }
    
    /**
     * Delay of the current frame, read from field 5 of its offset record, so sequence and frame
     * must be set before this is called.
     */
    private short nextDelay() {
        return this.source.getOffsetField(this.sequence, this.frame, (byte)5);
    }
    
    public final short valueAt(final int point, final byte field) {
        return this.source.getPoint(this.sequence, this.frame, point, field);
    }
    
    /**
     * Unlike setSequence, this restarts even when the sequence is unchanged, and it can begin on
     * any frame.
     */
    public final void start(final int sequence, final int frame, final byte mode) {
        this.sequence = sequence;
        this.frame = frame;
        this.ticks = this.nextDelay();
        this.mode = mode;
        this.started = true;
    }
    
    public final void draw(final Graphics graphics, final int x, final int y) {
        this.drawFrame(graphics, x, y, this.sequence, this.frame);
    }
    
    public final void drawFrame(final Graphics graphics, final int x, final int y, final int sequence, final int frame) {
        switch (this.mode) {
            case 0:
            case 1:
            case 3: {
                this.source.drawSprite(graphics, x, y, sequence, frame, 0, 0, 0, 0);
                break;
            }
            // While the animation is unfinished, every call draws. Once it has finished, a call
            // draws only while started is still set and then clears it, so later calls draw
            // nothing until start or setSequence.
            case 2: {
                if (!this.isFinished()) {
                    this.source.drawSprite(graphics, x, y, sequence, frame, 0, 0, 0, 0);
                    break;
                }
                if (this.started) {
                    this.source.drawSprite(graphics, x, y, sequence, frame, 0, 0, 0, 0);
                    this.started = false;
                    break;
                }
                break;
            }
        }
    }
    
    public final void drawFrameClipped(final Graphics graphics, final int x, final int y, final int sequence, final int frame, final int shiftX, final int shiftY, final int growWidth, final int growHeight) {
        // Same rule as drawFrame; only shiftY and growHeight are passed on to drawSprite, and shiftX
        // and growWidth are ignored.
        switch (this.mode) {
            case 0:
            case 1:
            case 3: {
                this.source.drawSprite(graphics, x, y, sequence, frame, 0, shiftY, 0, growHeight);
                break;
            }
            case 2: {
                if (!this.isFinished()) {
                    this.source.drawSprite(graphics, x, y, sequence, frame, 0, shiftY, 0, growHeight);
                    break;
                }
                if (this.started) {
                    this.source.drawSprite(graphics, x, y, sequence, frame, 0, shiftY, 0, growHeight);
                    this.started = false;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * A sequence with no frames gives -1.
     */
    public final int lastFrameIndex(final int sequence) {
        return this.source.getSequenceCount(sequence) - 1;
    }
    
    /**
     * Asking for the sequence already set changes nothing, not even the mode, so repeated calls do
     * not restart the animation. A new sequence always starts at frame 0.
     */
    public final void setSequence(final int sequence, final byte mode) {
        if (sequence != this.sequence) {
            this.sequence = sequence;
            this.frame = 0;
            this.ticks = this.nextDelay();
            this.mode = mode;
            this.started = true;
        }
    }
    
    /**
     * The countdown is not reloaded, so the new frame keeps whatever was left of the previous
     * frame's delay.
     */
    public final void setFrame(final int frame) {
        this.frame = frame;
    }
    
    /**
     * Width and height come from fields 3 and 4 of frame 0 of the given sequence; other frames are
     * not consulted.
     */
    public final int frameWidth(final int sequence) {
        return this.source.getOffsetField(sequence, 0, (byte)3);
    }
    
    public final void setMode(final byte mode) {
        this.mode = mode;
    }
    
    public final int frameHeight(final int sequence) {
        return this.source.getOffsetField(sequence, 0, (byte)4);
    }
    
    public final SpriteSheet getSource() {
        return this.source;
    }
    
    /**
     * A second player over the same SpriteSheet, at the same sequence, frame and mode.
     */
    public final Animation copy() {
        final Animation animation = new Animation(this.source);
        animation.sequence = this.sequence;
        animation.frame = this.frame;
        animation.ticks = this.ticks;
        animation.mode = this.mode;
        animation.started = this.started;
        return animation;
    }
    
    public final byte getMode() {
        return this.mode;
    }
    
    public final short getPointCount() {
        return this.source.getPointCount(this.sequence, this.frame);
    }
    
    public final int getSequence() {
         return this.sequence;
    }
    
    public final int getFrame() {
        return this.frame;
     }
    
    public final void advance() {
        final short sequenceCount = this.source.getSequenceCount(this.sequence);
        // A count of -1 or 0 means no stepping, which also keeps the modulo below from dividing by
        // zero.
        if (sequenceCount == -1 || sequenceCount == 0) {
            return;
        }
        switch (this.mode) {
            // Loops: with 4 frames, when frame 3's delay runs out the frame wraps to 0 and frame
            // 0's delay is loaded.
            case 0: {
                if (Animation.debug) {
                    final long frameTick = BattleController.frameTick;
                }
                --this.ticks;
                if (this.ticks <= 0) {
                    this.frame = (++this.frame % sequenceCount);
                    this.ticks = this.nextDelay();
                    break;
                }
                break;
            }
            // Plays once: the frame stops on the last one, but ticks keep falling there, which is
            // what makes isFinished true. With debug set, ticks fall only on even frameTick
            // values, so playback runs at half speed.
            case 1:
            case 2: {
                if (!Animation.debug || BattleController.frameTick % 2L == 0L) {
                    --this.ticks;
                }
                if (!this.isOnLastFrame() && this.ticks <= 0) {
                    this.frame = (++this.frame % sequenceCount);
                    this.ticks = this.nextDelay();
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * True only on the last frame after its delay has run out, whereas isOnLastFrame is true as
     * soon as that frame is reached.
     */
    public final boolean isFinished() {
        return this.frame == this.source.getSequenceCount(this.sequence) - 1 && this.ticks <= 0;
    }
    
    public final boolean isOnLastFrame() {
        return this.frame == this.source.getSequenceCount(this.sequence) - 1;
    }
}
