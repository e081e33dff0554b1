/*
 * Gives map units their pose handling, drawing and per-tick animation, all through the animator
 * inherited from Unit. setPose works out the sequence number, playPose starts that sequence, and
 * render and onTurnEnd draw and advance it. Each step is skipped while there is no animator.
 */
package com.app.core.model;

import com.game.view.Camera;
import javax.microedition.lcdui.Graphics;

/**
 * A unit that stands on the map: a Hero or an ObjectRenderRequest. Its animation sequences are
 * numbered pose * 4 + facing (imageId 0 down, 1 left, 2 right, 3 up), so pose 0 facing up is
 * sequence 3; spriteId holds the current pose.
 */
public abstract class Actor extends Unit {
	/**
	 * The sequence started when the actor is placed, the Animation mode it is started with, and
	 * the pose it rests in.
	 */
	public int poseSequence;
	public byte poseMode;
	public int restPose;

	/**
	 * Puts the actor in a pose: spriteId becomes the pose and poseSequence its sequence for the
	 * current facing, to be started looping (poseMode 0).
	 */
	public final void setPose(int pose) {
		spriteId = pose;
		// Pose 1 (walk) facing left (imageId 1) gives 1 * 4 + 1 = 5.
		poseSequence = (pose << 2) + imageId;
		poseMode = 0;
	}

	/**
	 * On the map the int is the pose (0 stand, 1 walk, 12 talk, 16 push, 17 free move): the
	 * sequence of that pose for the current facing starts, unless it is already playing.
	 */
	public void playPose(int pose) {
		setPose(pose);
		// animIndex records the sequence even when there is no animator to start it on.
		animIndex = poseSequence;
		if (animator != null)
			animator.setSequence(animIndex, poseMode);
	}

	/**
	 * Draws the actor where it stands on the map, relative to the view origin.
	 */
	public void render(Graphics g) {
		if (animator != null)
			animator.draw(g, posX - Camera.x, posY - Camera.y);
	}

	/**
	 * One map tick: the animation moves on by one frame.
	 */
	public void onTurnEnd() {
		if (animator != null)
			animator.advance();
	}
}
