package com.brilafen.racetrack;

import android.graphics.Canvas;

/**
 * The game loop of the two-player race.
 */
public class GameLoopThreadTwo extends GameLoopThread {

	public GameLoopThreadTwo(GameViewTwo view) {
		super(view);
	}

	@Override
	protected void drawFrame(Canvas canvas) {
		((GameViewTwo) view).onDraw(canvas);
	}
}
