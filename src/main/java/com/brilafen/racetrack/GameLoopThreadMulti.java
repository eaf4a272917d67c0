package com.brilafen.racetrack;

import android.graphics.Canvas;

/**
 * The game loop of the multiplayer race.
 */
public class GameLoopThreadMulti extends GameLoopThread {

	public GameLoopThreadMulti(GameViewMulti view) {
		super(view);
	}

	@Override
	protected void drawFrame(Canvas canvas) {
		((GameViewMulti) view).onDraw(canvas);
	}
}
