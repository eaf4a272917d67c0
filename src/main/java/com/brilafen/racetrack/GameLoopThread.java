package com.brilafen.racetrack;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws a race view on its surface while running. The view builds it, starts it in
 * surfaceCreated and stops it with setRunning(false), interrupt and join.
 */
public class GameLoopThread extends Thread {
	// About 30 frames per second.
	static final long FRAME_TIME = 33;
	protected final SurfaceView view;
	private volatile boolean running = false;

	public GameLoopThread(SurfaceView view) {
		this.view = view;
	}

	public void setRunning(boolean run) {
		running = run;
	}

	@Override
	public void run() {
		SurfaceHolder holder = view.getHolder();
		while (running) {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					// The views change their state under the same lock.
					synchronized (holder) {
						drawFrame(canvas);
					}
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			try {
				sleep(FRAME_TIME);
			} catch (InterruptedException e) {
				// woken to stop: running is checked again
			}
		}
	}

	protected void drawFrame(Canvas canvas) {
		((GameView) view).onDraw(canvas);
	}
}
