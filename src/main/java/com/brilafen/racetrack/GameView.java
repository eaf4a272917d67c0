/*
 * Runs a turn-based grid race between the player and a scripted computer car on a SurfaceView.
 * loadData derives every size from the screen width, renders the track into fullmap, places both
 * cars and registers surface callbacks that start and stop GameLoopThread. onDraw paints according
 * to gamePlay: 1 and 2 are timed intro screens, 3 waits for the player to pick a cell, and 4
 * animates the confirmed move and then the computer's scripted move from CurrentTrack.comPlayer.
 * onTouchEvent writes the scroll, selection and move state that offset and onDraw read on later
 * frames. Confirming a move updates positions, checkpoints and the turn counter, and drawValid
 * rebuilds the next-move overlays. quitGame saves a win to SharedPreferences and then restarts the
 * activity for the next track or closes it.
 */
package com.brilafen.racetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Cells become pixels as cell * 20 * mult, which equals cell * 4 * density, so the 44 by 44 grid
 * spans 880 * mult pixels. source is the viewport in that space, and scaleSource is the same
 * window in the 880-pixel fullmap.
 */
public class GameView extends SurfaceView {
	/**
	 * resumeThread replaces this object because a Thread that has been started cannot be started
	 * again. The surface callbacks and pauseThread only change its running flag.
	 */
	private GameLoopThread gameLoopThread;
	SurfaceHolder surfaceHolder;
	Context context;
	
	public GameView(Context context) {
		super(context);
		this.context = context;	
	}
	
	/**
	 * Side length of fullmap in pixels, holding 44 cells of 20 pixels each. offset multiplies it
	 * by mult to get the size of the scrolled map.
	 */
	final int mapsize = 880;
	Bitmap map, grid44, movemap, scalemap, fullmap, littlemap, load, validmap;
	Bitmap validLinemap;				
	Bitmap minixred, minixgreen, minixblue, xred, xgreen, xblue, arrow;
	Bitmap center;
	int width = CurrentTrack.screenWidth;
	int height = CurrentTrack.screenHeight;
	/**
	 * loadData sets density to width / 48, mult to density / 5 and divider to (880 * mult) / (20 *
	 * density), which always works out to 8.8. A 1080-pixel-wide screen gives density 22.5,
	 * densityR 23 and mult 4.5.
	 */
	float density;
	float mult;
	float divider;
	float histX, histY;
	int densityR;
	int i, j;
	/**
	 * Vertical offset of the shrinking map on the second intro screen. It starts at density.
	 */
	float position;
	long counter;
	/**
	 * Cells the player has occupied, in order, with yPoints holding the matching rows. comxPoints
	 * and comyPoints do the same for the computer, and drawPoints draws crosses and joining lines
	 * from them.
	 */
	ArrayList<Integer> xPoints = new ArrayList<Integer>();
	ArrayList<Integer> yPoints = new ArrayList<Integer>();
	ArrayList<Integer> comxPoints = new ArrayList<Integer>();
	ArrayList<Integer> comyPoints = new ArrayList<Integer>();
	/**
	 * Start of the current timed phase: either the first intro frame or the moment a move is
	 * confirmed. onDraw measures its animations from this time.
	 */
	long startTime = 0;
	long endTime = 0;
	long lastTime = System.currentTimeMillis();
	long nowTime = System.currentTimeMillis();
	long fps = 0;
	BitmapRegionDecoder decoder;
	BitmapFactory.Options purg = new BitmapFactory.Options();
	int lineStartX, lineStartY, lineEndX, lineEndY;
	int lineStartComX, lineStartComY, lineEndComX, lineEndComY;
	int bitmapSize;
	/**
	 * 1 and 2 are intro screens, 3 waits for the player's choice, and 4 animates the move just
	 * confirmed.
	 */
	int gamePlay = 1;
	/**
	 * Sub-step of the gamePlay 4 animation, from 1 to 6. lineCounter counts from 0 to 50 while a
	 * line is drawn out.
	 */
	int comCase = 1;
	int lineCounter = 0;
	int gridwidth;
	
	int x, y;
	int rectX, rectY;
	/**
	 * Cell under the last tap. lastX and lastY keep the selected target until the player confirms
	 * it.
	 */
	int fieldX, fieldY;
	int currentPosX, currentPosY;
	int lastPosX, lastPosY;
	int currentComPosX, currentComPosY;
	int lastComPosX, lastComPosY;
	/**
	 * Cell where the start arrows are drawn, set by setStartPosition.
	 */
	int xArrow, yArrow;
	int lastX, lastY;
	int absSpeedX, absSpeedY;
	/**
	 * Displacement of the player's last move in cells. The next move must land within one cell of
	 * the current position plus speed.
	 */
	int speedX, speedY;
	int sourceborder = 2;
	/**
	 * Highest track marker reached in order, from 3 to 6. A value of 6 means the finish was
	 * crossed after marker 5.
	 */
	int checkpoint;
	/**
	 * Set to 0, 1 or 2 at start. It picks the computer's starting row and its two rows in
	 * CurrentTrack.comPlayer: x at comIndex * 2 and y at comIndex * 2 + 1.
	 */
	int comIndex;
	
	int pressX, pressY;
	float moveX, moveY;
	/**
	 * 0 means no finger is on the map, 1 means a finger is down on the map, and 2 means a minimap
	 * jump is waiting for offset to apply it.
	 */
	int touched;
	
	boolean trans;
	boolean move;
	/**
	 * drawValid sets turnValid when at least one cell is reachable. It sets setGameOver when the 3
	 * by 3 block around the predicted position would leave the grid.
	 */
	boolean turnValid;
	boolean selectRound;
	boolean pressMove;
	boolean pressQuit;
	boolean pressNext;
	boolean gameOver;
	boolean setGameOver;
	boolean restart;
	/**
	 * cut records a finish crossed before marker 5 and selects the shortcut game-over text.
	 * comCrash records a crash in the computer's script: its car stays put, and reaching the
	 * finish counts as a win.
	 */
	boolean cut;
	boolean comCrash;
	
	/**
	 * source is the viewport in map pixels, and border is its outline on the minimap.
	 */
	Rect dest, valid, validLineRect, border, source, scaleSource, moveRect, littlemapRect;
	Rect turncard, turnButtonLeft, turnButtonRight, topBorder, gameOverRect;
	
	Paint fpsTextPaint = new Paint(), topborderPaint = new Paint(), borderPaint = new Paint(), dialogPaint = new Paint(),
			greyPaint = new Paint(), validPaint = new Paint(), invalidPaint = new Paint(), orangePaint = new Paint(),
			confirmPaint = new Paint(), giveUpPaint = new Paint(), winPaint = new Paint(), turnPaint = new Paint(),
			linePaint = new Paint(), comlinePaint = new Paint(), minilinePaint = new Paint(), minicomlinePaint = new Paint(),
			gameoverlinePaint = new Paint(), wintextPaint = new Paint(), trans100 = new Paint();
	
	Rect offsetRect;
	Rect cardBoundsFirst, cardBoundsBig, cardBoundsBigger, cardBoundsLeft, cardBoundsRight1, cardBoundsRight2;
	
	NinePatchDrawable card, cardedge, button_green, button_red;
	
	String textConfirm;
	String textComputer;
	String textTurn;
	String textGiveUp;
	String textGameOver;
	String textWin;
	String textQuit;
	String textNext;
	String textRestart;
	String wintext_1;
	String wintext_2;
	String waitPlayer;
	String gameovertext_1;
	String gameovertext_2;
	String gameovertext_3;
	int currentTurn = 0;
	
	/**
	 * Must run before the view is drawn or touched, because it creates every bitmap, rectangle and
	 * paint that the other methods use. setmap has to run before movemap is built, since movemap
	 * is scaled from fullmap. setStartPosition must come after littlemap and the small crosses
	 * exist, because its drawAllMissing call draws into and with them. The layout treats the
	 * screen as 48 density units wide, and dest, the map area, runs from unit 2 to unit 46.
	 */
	public void loadData() {			
		density = width / 48.0f;
		densityR= Math.round(density);
		mult = density / 5.0f;
		divider = ((mapsize * mult) / (density * 20));
		
		Log.i("Density:",String.valueOf(density));
		Log.i("DensityR:",String.valueOf(densityR));
		Log.i("Mult:",String.valueOf(mult));
		Log.i("Density * 2:",String.valueOf(density * 2));
		Log.i("Divider:",String.valueOf(divider));
		
		card = (NinePatchDrawable) getResources().getDrawable(R.drawable.card);
		cardedge = (NinePatchDrawable) getResources().getDrawable(R.drawable.cardedge);
		button_green = (NinePatchDrawable) getResources().getDrawable(R.drawable.btn_green);
		button_red = (NinePatchDrawable) getResources().getDrawable(R.drawable.btn_red);
		
		cardBoundsFirst = new Rect(0,0,(int) (width - density * 2.0f),(int) (density * 46.0f));
		cardBoundsBig = new Rect(densityR,densityR, width - densityR, width - densityR);
		cardBoundsBigger = new Rect(0, 0, width, width);
		cardBoundsLeft = new Rect(densityR, (int) (density * 47.0f), (int) (density * 23.0f), (int) (density * 69.0f));
		littlemapRect = new Rect((int) (density * 2.0f), (int) (density * 48.0f), (int) (density * 22.0f), (int) (density * 68.0f));
		cardBoundsRight1 = new Rect(width / 2 + densityR, (int) (density * 50.0f), width - densityR, (int) (density * 58.0f));
		cardBoundsRight2 = new Rect(width / 2 + densityR, (int) (density * 60.0f), width - densityR, (int) (density * 68.0f));
		turncard = new Rect((int) (density * 3.0f), (int) (density * 20.0f), (int) (width - (density * 3.0f)), (int) (density * 50.0f));
		turnButtonLeft = new Rect((int) (density * 5.0f), (int) (density * 40.0f), (int) (density * 23.0f), (int) (density * 48.0f));
		turnButtonRight = new Rect((int) (density * 25.0f), (int) (density * 40.0f), (int) (density * 43.0f), (int) (density * 48.0f));
		dest = new Rect((int) (density * 2.0f), (int) (density * 2.0f), (int) (density * 46.0f), (int) (density * 46.0f));
		// One overlay square, mult pixels smaller than the 4 * density cell pitch so that
		// neighbouring squares keep a gap. At density 22.5 it is 85 pixels wide on a 90-pixel
		// pitch.
		valid = new Rect(0, 0, (int)(density * 4.0f - mult), (int)(density * 4.0f - mult));
		validLineRect = new Rect();
		// Stroked 2 * density wide in grey around the map card. Together with the grey fill below
		// the card, it hides markers drawn past the map's edges.
		topBorder = new Rect(densityR, densityR, width - densityR, width - densityR);
		
		border = new Rect();
		source = new Rect();
		scaleSource = new Rect();
		offsetRect = new Rect();
		
		fpsTextPaint.setColor(Color.RED);
		
		topborderPaint.setColor(getResources().getColor(R.color.grey));
		topborderPaint.setStrokeWidth(density * 2);
		topborderPaint.setStyle(Style.STROKE);
		
		borderPaint.setColor(getResources().getColor(R.color.orange));
		borderPaint.setStrokeWidth(3);
		borderPaint.setStyle(Style.STROKE);
		
		dialogPaint.setARGB(150, 0, 0, 0);
		
		greyPaint.setColor(getResources().getColor(R.color.grey));
		
		validPaint.setColor(GameActivity.trackColorIdPri);
		
		orangePaint.setColor(getResources().getColor(R.color.orange));
		
		invalidPaint.setColor(GameActivity.trackColorIdSec);
		
		confirmPaint.setColor(getResources().getColor(R.color.white));
		confirmPaint.setTextAlign(Align.CENTER);
		confirmPaint.setAntiAlias(true);
		confirmPaint.setTextSize(getResources().getDimension(R.dimen.confirm));
		
		turnPaint.setColor(getResources().getColor(R.color.dark_grey));
		turnPaint.setTextAlign(Align.CENTER);
		turnPaint.setAntiAlias(true);
		turnPaint.setTextSize(getResources().getDimension(R.dimen.current_turn));
		
		winPaint.setColor(getResources().getColor(R.color.dark_grey));
		winPaint.setTextAlign(Align.CENTER);
		winPaint.setAntiAlias(true);
		winPaint.setTextSize(getResources().getDimension(R.dimen.turn));
		
		giveUpPaint.setColor(getResources().getColor(R.color.dark_grey));
		giveUpPaint.setTextAlign(Align.CENTER);
		giveUpPaint.setAntiAlias(true);
		giveUpPaint.setTextSize(getResources().getDimension(R.dimen.confirm));
		
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(mult * 3);
		linePaint.setColor(getResources().getColor(R.color.blue));
		
		comlinePaint.setAntiAlias(true);
		comlinePaint.setStrokeWidth(mult * 3);
		comlinePaint.setColor(getResources().getColor(R.color.green));
		
		minilinePaint.setAntiAlias(true);
		minilinePaint.setColor(getResources().getColor(R.color.blue));
		
		minicomlinePaint.setAntiAlias(true);
		minicomlinePaint.setColor(getResources().getColor(R.color.green));
		
		gameoverlinePaint.setColor(getResources().getColor(R.color.grey));
		gameoverlinePaint.setStrokeWidth(mult);
		
		wintextPaint.setColor(getResources().getColor(R.color.middle_grey));
		wintextPaint.setTextAlign(Align.CENTER);
		wintextPaint.setAntiAlias(true);
		wintextPaint.setTextSize(getResources().getDimension(R.dimen.winText));

		trans100.setAlpha(80);
		
		textConfirm = getResources().getString(R.string.confirm);
		textComputer = getResources().getString(R.string.computer);
		textTurn = getResources().getString(R.string.turn);
		textGiveUp = getResources().getString(R.string.giveUp);
		textGameOver = getResources().getString(R.string.gameover);
		textWin = getResources().getString(R.string.win);
		textQuit = getResources().getString(R.string.quit);
		textNext = getResources().getString(R.string.next);
		textRestart = getResources().getString(R.string.restart);
		wintext_1 = getResources().getString(R.string.wintext_1);
		wintext_2 = getResources().getString(R.string.wintext_2);
		waitPlayer = getResources().getString(R.string.please_wait);
		gameovertext_1= getResources().getString(R.string.gameovertext_1);
		gameovertext_2 = getResources().getString(R.string.gameovertext_2);
		gameovertext_3 = getResources().getString(R.string.gameovertext_1_cut);
		
		// The confirm button starts dimmed until a target cell is selected.
		setConfirm(false);
		
		map = Bitmap.createBitmap(CurrentTrack.width, CurrentTrack.height, Config.ARGB_8888);
		grid44 = BitmapFactory.decodeResource(getResources(), R.drawable.grid44);
		
		setmap();
		
		xred = BitmapFactory.decodeResource(getResources(), R.drawable.xred);
		xgreen = BitmapFactory.decodeResource(getResources(), R.drawable.xgreen);
		xblue = BitmapFactory.decodeResource(getResources(), R.drawable.xblue);
		// Crosses for the minimap are shrunk by divider, the same factor that maps scrolled-map
		// pixels to minimap pixels.
		minixred = Bitmap.createScaledBitmap(xred, (int) (xred.getWidth() / divider), (int) (xred.getHeight() / divider), true);
		minixgreen = Bitmap.createScaledBitmap(xgreen, (int) (xgreen.getWidth() / divider), (int) (xgreen.getHeight() / divider), true);
		minixblue = Bitmap.createScaledBitmap(xblue, (int) (xblue.getWidth() / divider), (int) (xblue.getHeight() / divider), true);
		
		center = BitmapFactory.decodeResource(getResources(), R.drawable.center);
		// Re-centre button, shown after the view has been scrolled. Tapping it calls
		// setRightPosition.
		moveRect = new Rect((int) (density * 40.0f), (int) (density * 40.0f), (int) (density * 40.0f) + center.getWidth(), (int) (density * 40.0f) + center.getHeight());
		
		movemap = Bitmap.createScaledBitmap(fullmap, (int) (density * 44.0f), (int) (density * 44.0f), true);
		littlemap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(CurrentTrack.trackName, "drawable", context.getPackageName())), 
											littlemapRect.width(), littlemapRect.height(),true);
		// Holds the 3 by 3 overlay of next-move cells, three cell pitches minus mult on each side.
		// drawValid repaints it every turn.
		validmap = Bitmap.createBitmap((int) (density * 12.0f - mult), (int) (density * 12.0f - mult), Bitmap.Config.ARGB_4444);
		validLinemap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		
		load = BitmapFactory.decodeResource(getResources(), R.drawable.spinner);
		
		// The slide on intro screen 2 starts one density unit down.
		position = density;
		setStartPosition();
		drawValid();
		
		gameLoopThread = new GameLoopThread(this);
		surfaceHolder = this.getHolder();
		// surfaceCreated starts the thread only while it is in state NEW, so a running thread made
		// by resumeThread is not started twice. surfaceDestroyed stops the loop and blocks until
		// the thread ends, repeating the join if it is interrupted.
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				boolean retry = true;
				gameLoopThread.setRunning(false);
				// join the thread with this thread
				while (retry) {
					try {
						gameLoopThread.interrupt();
						gameLoopThread.join();

						retry = false;
					} catch (InterruptedException e) {
						// we will try it again and again...
					}
				}
			}
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				gameLoopThread.setRunning(true);
				if (gameLoopThread.getState() == Thread.State.NEW) {
					gameLoopThread.start();
				}
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int w,
					int h) {
			}
		});
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		switch (gamePlay) {
		// The spinner turns one degree per 3 ms elapsed. The screen holds for 4000 ms from the
		// first frame, whose time is recorded below.
		case 1:
			//Loading
			canvas.drawColor(getResources().getColor(R.color.grey));
			canvas.drawBitmap(movemap, density * 2.0f, density * 2.0f, null);
			cardedge.setBounds(cardBoundsBig);
			cardedge.draw(canvas);
			
			canvas.save();
				canvas.rotate((System.currentTimeMillis() - startTime) / 3, width / 2, 
						(cardBoundsBig.bottom + (density * 7.0f) + load.getHeight() / 2));
				canvas.drawBitmap(load, width / 2 -  load.getWidth() / 2, cardBoundsBig.bottom + (density * 7.0f) , null);
			canvas.restore();
			
			canvas.drawText(waitPlayer, width / 2, cardBoundsBig.bottom + (density * 18.0f), turnPaint);
			
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
				endTime = startTime + 4000;
			}
			
			if(System.currentTimeMillis() > endTime) {
				gamePlay = 2;
			}
			
			break;
		// Each frame moves the map down by 4 * density and rescales movemap from its previous copy
		// to 46 * density minus half the offset. Starting at position = density, the 12th frame
		// reaches 49 * density, which passes the 45 * density limit and starts the game.
		case 2:
			//Loading2
			canvas.drawColor(getResources().getColor(R.color.grey));
			card.setBounds(cardBoundsBig);
			card.draw(canvas);
			position = position + density * 4.0f;
			bitmapSize= (int) ((density * 46.0f) - position / 2);
			scalemap = Bitmap.createScaledBitmap(movemap, bitmapSize, bitmapSize, true);
			movemap = scalemap;
			canvas.drawBitmap(movemap, density, position, null);
			card.setBounds(cardBoundsRight2);
			card.draw(canvas);
			button_green.setBounds(cardBoundsRight1);
			button_green.draw(canvas);
			
			if (position > (density * 45.0f)) {
				gamePlay = 3;
			}
			break;

		case 3:
			// offset runs first so that scrolling and snapping are applied before anything is
			// placed relative to source.
			offset();
			canvas.drawBitmap(fullmap, scaleSource, dest, null);
			//Possible
			canvas.drawBitmap(validmap, ((currentPosX + speedX - 1) * mult * 20 + (mult * 11) - source.left), (currentPosY + speedY - 1) * mult * 20 + (mult * 11) - source.top, null);
			//Possible Line
			if (speedX <= 0 && speedY <= 0){
				canvas.drawBitmap(validLinemap, ((currentPosX + 1) * mult * 20 + (mult * 11) - validLinemap.getWidth() - source.left), (currentPosY + 1) * mult * 20 + (mult * 11) - validLinemap.getHeight() - source.top, trans100);
			} else if (speedX > 0 && speedY <= 0){
				canvas.drawBitmap(validLinemap, ((currentPosX) * mult * 20 + (mult * 11) - source.left), (currentPosY + 1) * mult * 20 + (mult * 11) - validLinemap.getHeight() - source.top, trans100);
			} else if (speedX <= 0 && speedY > 0){
				canvas.drawBitmap(validLinemap, ((currentPosX + 1) * mult * 20 + (mult * 11) - validLinemap.getWidth() - source.left), (currentPosY) * mult * 20 + (mult * 11) - source.top, trans100);
			} else {
				canvas.drawBitmap(validLinemap, ((currentPosX) * mult * 20 + (mult * 11) - source.left), (currentPosY) * mult * 20 + (mult * 11) - source.top, trans100);
			}
			drawPoints(canvas);
			canvas.drawRect(topBorder, topborderPaint);
			//Background after scroll
			canvas.drawRect(0, cardBoundsBig.bottom, width, height, greyPaint);
			cardedge.setBounds(cardBoundsBig);
			cardedge.draw(canvas);
			
			// Marks the chosen target that has not been confirmed yet.
			if (selectRound == true) {
				canvas.drawBitmap(xblue, ((lastX * mult * 20) + (mult * 11) - source.left), (lastY * mult * 20) + (mult * 11) - source.top, null);
			}
			
			if (move == true) {
				canvas.drawBitmap(center, null, moveRect, null);
			}
			card.setBounds(cardBoundsLeft);
			card.draw(canvas);
			//LittleMap 
			canvas.drawBitmap(littlemap, null, littlemapRect, null);
			canvas.drawRect(border, borderPaint);
			
			button_green.setBounds(cardBoundsRight1);
			button_green.draw(canvas);
			// The label is centred vertically by subtracting half of ascent plus descent from the
			// button's centre.
			canvas.drawText(textConfirm, cardBoundsRight1.centerX(),
					cardBoundsRight1.centerY() - ((confirmPaint.descent() + confirmPaint.ascent()) / 2), confirmPaint);
			card.setBounds(cardBoundsRight2);
			card.draw(canvas);
			canvas.drawText(textTurn + ": " + String.valueOf(currentTurn + 1), cardBoundsRight2.centerX(),
					cardBoundsRight2.centerY() - ((confirmPaint.descent() + confirmPaint.ascent()) / 2), turnPaint);
			
			break;
		case 4:
			// counter is the number of milliseconds since the move was confirmed, and each comCase
			// moves on once counter passes its threshold. With a comSpeed of 500, the player's
			// line grows until about 510 ms, the computer's cross appears at 1000 ms, its line
			// grows from 1500 ms, and the turn ends at 2500 ms.
			offset();
			endTime = System.currentTimeMillis();
			counter = endTime - startTime;
			
			canvas.drawBitmap(fullmap, scaleSource, dest, null);
			
			//Animation Line
			switch (comCase) {
			case 1:
				// The line uses the lineCounter from the previous frame and grows in 50 steps of
				// 10 ms. The integer arithmetic multiplies before it divides by 50.
				canvas.drawLine(lineStartX, lineStartY, lineStartX + ((lineEndX - lineStartX) * lineCounter / 50), lineStartY + ((lineEndY - lineStartY) * lineCounter / 50), linePaint);
				lineCounter = (int) counter / 10;
				if (lineCounter > 50){
					comCase = 2;
					lineCounter = 0;
				}
			break;
			case 2:
				canvas.drawLine(lineStartX, lineStartY,  lineEndX, lineEndY, linePaint);
				if (counter > GameActivity.comSpeed * 2) {
					comCase = 3;
				}
			break;
			case 3:
				canvas.drawLine(lineStartX, lineStartY,  lineEndX, lineEndY, linePaint);
				canvas.drawBitmap(xgreen, ((currentComPosX * 20 * mult) + (mult * 11) - source.left), (currentComPosY * 20 * mult) + (mult * 11) - source.top, null);
				if (counter > GameActivity.comSpeed * 3) {
					comCase = 4;
				}
			break;
			case 4:
				canvas.drawLine(lineStartX, lineStartY,  lineEndX, lineEndY, linePaint);
				canvas.drawBitmap(xgreen, ((currentComPosX * 20 * mult) + (mult * 11) - source.left), (currentComPosY * 20 * mult) + (mult * 11) - source.top, null);
				canvas.drawLine(lineStartComX, lineStartComY,  lineStartComX + ((lineEndComX - lineStartComX) * lineCounter / 50), lineStartComY + ((lineEndComY - lineStartComY) * lineCounter / 50), comlinePaint);
				lineCounter = (int) (counter -  (GameActivity.comSpeed * 3)) / 10;
				if (lineCounter > 50){
					comCase = 5;
					lineCounter = 0;
				}
				
			break;
			case 5:
				canvas.drawLine(lineStartX, lineStartY,  lineEndX, lineEndY, linePaint);
				canvas.drawBitmap(xgreen, ((currentComPosX * 20 * mult) + (mult * 11) - source.left), (currentComPosY * 20 * mult) + (mult * 11) - source.top, null);
				canvas.drawLine(lineStartComX, lineStartComY,  lineEndComX, lineEndComY, comlinePaint);
				if (counter > GameActivity.comSpeed * 5) {
					// Another turn is played only if drawValid found a reachable cell and the
					// predicted block stays on the grid. Otherwise case 6 shows the dead-end
					// overlay before the game-over dialog appears.
					if (turnValid == true && setGameOver == false) {
						gamePlay = 3;
						comCase = 1;
					} else {
						comCase = 6;
					}
					// drawAllMissing runs once per turn here, because comCase leaves 5 on the same
					// frame. It records both moves in the histories and on the minimap.
					setConfirm(false);
					drawAllMissing();
				}
			break;
			case 6:
				canvas.drawBitmap(validmap, ((currentPosX + speedX - 1) * mult * 20 + (mult * 11) - source.left), (currentPosY + speedY - 1) * mult * 20 + (mult * 11) - source.top, null);
				if (speedX <= 0 && speedY <= 0){
					canvas.drawBitmap(validLinemap, ((currentPosX + 1) * mult * 20 + (mult * 11) - validLinemap.getWidth() - source.left), (currentPosY + 1) * mult * 20 + (mult * 11) - validLinemap.getHeight() - source.top, trans100);
				} else if (speedX > 0 && speedY <= 0){
					canvas.drawBitmap(validLinemap, ((currentPosX) * mult * 20 + (mult * 11) - source.left), (currentPosY + 1) * mult * 20 + (mult * 11) - validLinemap.getHeight() - source.top, trans100);
				} else if (speedX <= 0 && speedY > 0){
					canvas.drawBitmap(validLinemap, ((currentPosX + 1) * mult * 20 + (mult * 11) - validLinemap.getWidth() - source.left), (currentPosY) * mult * 20 + (mult * 11) - source.top, trans100);
				} else {
					canvas.drawBitmap(validLinemap, ((currentPosX) * mult * 20 + (mult * 11) - source.left), (currentPosY) * mult * 20 + (mult * 11) - source.top, trans100);
				}
				// The game-over dialog appears comSpeed * 7 + 2000 ms after the move was
				// confirmed.
				if (counter > GameActivity.comSpeed * 7 + 2000) {
					gamePlay = 3;
					comCase = 1;
					setTrans(true);
					gameOver = true;
				}
			break;
			}
			// The player's cross stays at the confirmed cell for the whole animation.
			canvas.drawBitmap(xblue, ((currentPosX * 20 * mult) + (mult * 11) - source.left), (currentPosY * 20 * mult) + (mult * 11) - source.top, null);
			drawPoints(canvas);
			//Top border
			canvas.drawRect(topBorder, topborderPaint);
			//Background after scroll
			canvas.drawRect(0, cardBoundsBig.bottom, width, height, greyPaint);
			cardedge.setBounds(cardBoundsBig);
			cardedge.draw(canvas);
			
			if (move == true) {
				canvas.drawBitmap(center, null, moveRect, null);
			}
			card.setBounds(cardBoundsLeft);
			card.draw(canvas);
			//LittleMap
			canvas.drawBitmap(littlemap, null, littlemapRect, null);
			canvas.drawRect(border, borderPaint);
			
			button_green.setBounds(cardBoundsRight1);
			button_green.draw(canvas);
			canvas.drawText(textConfirm, cardBoundsRight1.centerX(),
					(cardBoundsRight1.centerY() - ((confirmPaint.descent() + confirmPaint.ascent()) / 2)), confirmPaint);
			card.setBounds(cardBoundsRight2);
			card.draw(canvas);
			canvas.drawText(textTurn + ": " + String.valueOf(currentTurn + 1), cardBoundsRight2.centerX(),
					cardBoundsRight2.centerY() - ((confirmPaint.descent() + confirmPaint.ascent()) / 2), turnPaint);		
			break;
		}
		
		// trans dims the whole screen, and with gameOver it also shows the result card.
		// setConfirm(true) restores full alpha on confirmPaint, which the button labels below
		// share.
		if (trans == true) {
			canvas.drawRect(0, 0, width, height, dialogPaint);
			if(gameOver == true) {
				setConfirm(true);
				card.setBounds(turncard);
				card.draw(canvas);
				// Separator between the result text and the two buttons.
				canvas.drawLine(turncard.left + densityR, (int) (density * 39.0f), turncard.right - densityR, (int) (density * 39.0f), gameoverlinePaint);
				
				if (pressQuit == true) {
					button_red.setBounds(turnButtonLeft);
					button_red.draw(canvas);
				} else {
					button_red.setBounds(turnButtonLeft);
					button_red.draw(canvas);
				}
				// Without premium, the next button is not drawn after finishing track 9, or when the
				// track list locks the next track.
				if (MainActivity.premium == false && checkpoint == 6 && (CurrentTrack.track == 9 || MainActivity.locked(CurrentTrack.track + 1))) {
					// no next button
				} else {
					if (pressNext == true) {
						button_green.setBounds(turnButtonRight);
						button_green.draw(canvas);
					} else {
						button_green.setBounds(turnButtonRight);
						button_green.draw(canvas);
					}
				}
				// currentTurn has already been incremented past the move just played, so
				// currentTurn - 1 indexes the computer's entry for that move. An x other than 0 there
				// means the computer had not yet finished. After a computer crash the player has won
				// and the entry is not read, as the race may outlast the computer's 45 turns.
				if(checkpoint == 6 && (comCrash || CurrentTrack.comPlayer[comIndex * 2][currentTurn - 1] != 0) ) {
					canvas.drawText(textWin, width / 2, density * 30.0f, winPaint);
					canvas.drawText(wintext_1, width / 2, density * 34.0f, wintextPaint);
					canvas.drawText(wintext_2, width / 2, density * 37.0f, wintextPaint);
					canvas.drawText(textQuit, turnButtonLeft.centerX(),
							turnButtonLeft.centerY() - ((confirmPaint.descent() + confirmPaint.ascent()) / 2), confirmPaint);
					canvas.drawText(textNext, turnButtonRight.centerX(),
							(turnButtonRight.centerY() - ((confirmPaint.descent() + confirmPaint.ascent()) / 2)), confirmPaint);
				} else {
					canvas.drawText(textGameOver, width / 2, density * 30.0f, winPaint);
					if(cut) {
						canvas.drawText(gameovertext_3, width / 2, density * 34.0f, wintextPaint);
					} else {
						canvas.drawText(gameovertext_1, width / 2, density * 34.0f, wintextPaint);
					}
					canvas.drawText(gameovertext_2, width / 2, density * 37.0f, wintextPaint);
					canvas.drawText(textQuit, turnButtonLeft.centerX(),
							turnButtonLeft.centerY() - ((confirmPaint.descent() + confirmPaint.ascent()) / 2), confirmPaint);
					canvas.drawText(textRestart, turnButtonRight.centerX(),
							turnButtonRight.centerY() - ((confirmPaint.descent() + confirmPaint.ascent()) / 2), confirmPaint);
				}
			}
		}
	}
	
	/**
	 * Draws the two start arrows six rows apart, then a cross on every recorded cell of both cars
	 * and a line between each consecutive pair. Crosses are offset by 11 * mult, while line ends
	 * use the cell + 1 corner. Both subtract source to turn map pixels into screen pixels.
	 */
	private void drawPoints(Canvas canvas) {
		canvas.drawBitmap(arrow, ((xArrow * 20 * mult) + (mult * 11) - source.left), (yArrow * 20 * mult) + (mult * 11) - source.top, null);
		canvas.drawBitmap(arrow, ((xArrow * 20 * mult) + (mult * 11) - source.left), ((yArrow + 6) * 20 * mult) + (mult * 11) - source.top, null);
		for (i=0;i<xPoints.size();i++) {
			canvas.drawBitmap(xblue, ((xPoints.get(i) * 20 * mult) + (mult * 11) - source.left), (yPoints.get(i) * 20 * mult) + (mult * 11) - source.top, null);
		}
		for (i=0;i<comxPoints.size();i++) {
			canvas.drawBitmap(xgreen, ((comxPoints.get(i) * 20 * mult) + (mult * 11) - source.left), (comyPoints.get(i) * 20 * mult) + (mult * 11) - source.top, null);
		}
		if(xPoints.size() > 0) {
			for(i=0;i<xPoints.size()-1;i++) {
				canvas.drawLine((xPoints.get(i) + 1) * 20 * mult - source.left, (yPoints.get(i) + 1) * 20 * mult - source.top, (xPoints.get(i + 1) +1) * 20 * mult - source.left, (yPoints.get(i + 1) +1) * 20 * mult - source.top, linePaint);
			}
		}
		if(comxPoints.size() > 0) {
			for(i=0;i<comxPoints.size()-1;i++) {
				canvas.drawLine((comxPoints.get(i) + 1) * 20 * mult - source.left, (comyPoints.get(i) + 1) * 20 * mult - source.top, (comxPoints.get(i + 1) +1) * 20 * mult - source.left, (comyPoints.get(i + 1) +1) * 20 * mult - source.top, comlinePaint);
			}
		}
	}
	
	/**
	 * Moves the viewport by the current scroll delta, keeps it inside the map and snaps it to
	 * whole fullmap pixels. onDraw calls it once per gameplay frame, and setRightPosition also
	 * calls it.
	 */
	private void offset() {
		// With no finger down, the delta shrinks by one pixel per frame, so the view coasts: a
		// last delta of 12 scrolls 11 + 10 + … + 0 = 66 more pixels over 12 frames. While touched
		// is 1 the delta is kept, so the view moves by it on every frame until the next move
		// event.
		if(touched == 0) {
			if (moveX > 0) {
				moveX--;
			} else if (moveX < 0) {
				moveX++;
			}
			if (moveY > 0) {
				moveY--;
			} else if (moveY < 0) {
				moveY++;
			}
		}
		// The offset is negated so the content follows the finger: dragging right lowers
		// source.left.
		source.offset((int)-moveX, (int)-moveY);
		// End Move
		if(touched == 2) {
			moveY = 0;
			moveX = 0;
			touched = 0;
		}
		//Check Borders
		if (source.left < 0) {
			source.offset(-source.left, 0);
			moveX = 0;
		}
		if (source.top < 0) {
			source.offset(0, -source.top);
			moveY = 0;
		}
		if (source.right > (mapsize * mult)) {
			source.offset((int)((mapsize * mult) - source.right), 0);
			moveX = 0;
		}
		if (source.bottom > (mapsize * mult)) {
			source.offset(0, (int)((mapsize  * mult) - source.bottom));
			moveY = 0;
		}
		// The minimap outline is source scaled down by divider and placed at littlemapRect's
		// origin, which is (2, 48) in density units.
		border.set(Math.round(density * 2 + (source.left / divider)), Math.round(density * 48 + (source.top / divider))
				, Math.round(density * 2 + (source.right / divider)), Math.round(density * 48 + (source.bottom / divider)));
		
		// Snapping: source is trimmed by its remainder modulo mult so that it stays a whole
		// multiple of scaleSource. With mult 4.5 and a left edge of 100, the remainder is 1,
		// scaleSource.left is 22 and source.left becomes 99 = 22 * 4.5.
		offsetRect.left = (int) (source.left % mult);
		offsetRect.top = (int) (source.top % mult);
		offsetRect.right = (int) (source.right % mult);
		offsetRect.bottom = (int) (source.bottom % mult);
		
		
		scaleSource.left = (int) (source.left / mult);
		scaleSource.top = (int) (source.top / mult);
		scaleSource.right = (int) (source.right / mult);
		scaleSource.bottom = (int) (source.bottom / mult);

		
		source.left = source.left - offsetRect.left;
		source.top = source.top - offsetRect.top;
		source.right = source.right - offsetRect.right;
		source.bottom = source.bottom - offsetRect.bottom;

		// During the move animation, the line end points are recomputed from cells on every frame,
		// so the animated lines follow any scrolling.
		if (gamePlay == 4) {
			lineStartX = (int) (((lastPosX + 1) * 20 * mult) - source.left);
			lineStartY = (int) (((lastPosY + 1) * 20 * mult) - source.top);
			lineEndX = (int) (((currentPosX + 1) * 20 * mult) - source.left);
			lineEndY = (int) (((currentPosY + 1) * 20 * mult) - source.top);
			lineStartComX = (int) (((lastComPosX + 1) * 20 * mult) - source.left);
			lineStartComY = (int) (((lastComPosY + 1) * 20 * mult) - source.top);
			lineEndComX = (int) (((currentComPosX + 1) * 20 * mult) - source.left);
			lineEndComY = (int) (((currentComPosY + 1) * 20 * mult) - source.top);
		}
	}

	/**
	 * Holds the holder's monitor while it changes fields that onDraw reads. It always returns
	 * true, so the view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		synchronized (getHolder()) {
			pressX = (int) event.getX();
			pressY = (int) event.getY();
			
			if (gameOver == true) {
				// On game over only the two dialog buttons respond. A press flag set on the down
				// event lets the matching up event act.
				if (turnButtonLeft.contains(pressX, pressY)) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						pressQuit = true;
						break;
					case MotionEvent.ACTION_UP:
						if (pressQuit == true) {
							quitGame();
						}
						break;
					}		
				} else if (turnButtonRight.contains(pressX, pressY)) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						pressNext = true;
						break;
					case MotionEvent.ACTION_UP:
						if (pressNext == true) {
							// After a win, a track other than 9 goes on to the next track through
							// quitGame, unless the track list locks it. A loss restarts the same track.
							if (checkpoint == 6 && CurrentTrack.track != 9 && !MainActivity.locked(CurrentTrack.track + 1)) {
								restart = true;
								quitGame();
							} else if (checkpoint != 6) {
								pauseThread();
								((GameActivity) context).restart();
							}
						}
						break;
					}
				}
			} else if (gamePlay > 2) {
				// Map input is handled only when gamePlay is 3 or 4.
				if (cardBoundsBig.contains(pressX, pressY)) {
	
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						if(move == true) {
							if(moveRect.contains(pressX, pressY)) {
								pressMove = true;
							}
						}
						touched = 1;
						break;
					case MotionEvent.ACTION_UP:
						if (move == true && moveRect.contains(pressX, pressY) && pressMove == true) {
							setRightPosition();
							move = false;
						//Selecting new Position
						} else if (pressX == histX && pressY == histY) {
							// dest starts 2 * density in from the edge and a cell is 4 * density
							// wide, so adding 2 * density and subtracting one cell is the same as
							// removing the inset. With density 22.5, source.left 900 and a tap at
							// x 500, (900 + 45 + 500) / 90 gives 16, so the column is 15.
							fieldX = (int) ((source.left + (density * 2) + pressX) / (20 * mult)) - 1;
							fieldY = (int) ((source.top + (density * 2) + pressY) / (20 * mult)) - 1;
							if (// Checks if position is possible
								((currentPosX - fieldX + speedX >= -1 && currentPosX - fieldX + speedX <= 1)
								&& (currentPosY - fieldY + speedY >= -1 && currentPosY - fieldY + speedY <= 1)
								//First Round
								&& ((currentTurn == 0 && CurrentTrack.list[fieldX][fieldY] > 2)
								//All other Rounds
								|| (currentTurn > 0 && CurrentTrack.list[fieldX][fieldY] > 0)))) {
									lastX = fieldX; 
									lastY = fieldY; 
									selectRound = true;
									setConfirm(true);
							}
						}
						touched = 0;
						break;
					case MotionEvent.ACTION_MOVE:
						// The delta since the previous event, which offset applies on every frame.
						moveX = pressX - histX;
						moveY = pressY -histY;
						move = true;
					default:
						break;
	
					}
				} else if (cardBoundsLeft.contains(pressX, pressY)) {
					if(touched == 0) {
						// The tap's distance from the outline centre is scaled up by divider into
						// map pixels: a tap 10 pixels right of centre gives moveX -88 and moves
						// the viewport 88 pixels right. It is taken only while no other scroll is
						// active.
						moveX = Math.round((border.centerX() - pressX) * divider);
						moveY = Math.round((border.centerY() - pressY) * divider);
						move = true;
						touched = 2;
					}
				} else if (cardBoundsRight1.contains(pressX, pressY) && event.getActionMasked() == MotionEvent.ACTION_DOWN && selectRound == true) {
					selectRound = false;
					gamePlay = 4;
					setConfirm(false);
					lastPosX = currentPosX;
					lastPosY = currentPosY;
					currentPosX = lastX;
					currentPosY = lastY;
					// The new speed is the move just made. drawValid below builds the next overlay
					// from it.
					speedX = (currentPosX - lastPosX);
					speedY = (currentPosY - lastPosY);
					lastComPosX = currentComPosX;
					lastComPosY = currentComPosY;
					
					Log.i("Com Position:","x: " + String.valueOf(currentComPosX) + " y: " + String.valueOf(currentComPosY));
					//Set new computer position
					if (!comCrash && currentTurn < 45) {
						currentComPosX = CurrentTrack.comPlayer[comIndex * 2][currentTurn];
						currentComPosY = CurrentTrack.comPlayer[comIndex * 2 + 1][currentTurn];
					}
					if (currentComPosX == 0) {
						//Set Game over
						setTrans(true);
						gameOver = true;
						currentComPosX = lastComPosX;
						currentComPosY = lastComPosY;
					} else if (currentComPosX == 1) {
						//Com crash
						comCrash = true;
						currentComPosX = lastComPosX;
						currentComPosY = lastComPosY;
					}
					Log.i("Com Position:","x: " + String.valueOf(currentComPosX) + " y: " + String.valueOf(currentComPosY));
					// Markers must be reached in order: a 3 cell restarts the sequence, 4 counts
					// only after 3, and 5 only after 4. Reaching 6 after 5 wins, while reaching 6
					// from 3 or 4 ends the game as a cut. A 6 cell has no effect while checkpoint
					// is below 3.
					if (CurrentTrack.list[currentPosX][currentPosY] == 3) {
						checkpoint = 3;
					} else if (CurrentTrack.list[currentPosX][currentPosY] == 4 && checkpoint == 3) {
						checkpoint = 4;
					} else if (CurrentTrack.list[currentPosX][currentPosY] == 5 && checkpoint == 4) {
						checkpoint = 5;
					} else if (CurrentTrack.list[currentPosX][currentPosY] == 6 && checkpoint == 5) {
						checkpoint = 6;
						setTrans(true);
						gameOver = true;
					} else if (CurrentTrack.list[currentPosX][currentPosY] == 6 && checkpoint < 5 && checkpoint > 2) {
						setTrans(true);
						gameOver = true;
						cut = true;
					}
					
					Log.i("Checkpoint:",String.valueOf(checkpoint));

					lineStartX = (int) ((lastPosX * 20 * mult) + (mult * 10) - source.left);
					lineStartY = (int) (lastPosY * 20 * mult + (mult * 10) - source.top);
					lineEndX = (int) ((currentPosX * 20 * mult) + (mult * 10) - source.left);
					lineEndY = (int) (currentPosY * 20 * mult + (mult * 10) - source.top);
					lineStartComX = (int) ((lastComPosX * 20 * mult) + (mult * 10) - source.left);
					lineStartComY = (int) (lastComPosY * 20 * mult + (mult * 10) - source.top);
					lineEndComX = (int) ((currentComPosX * 20 * mult) + (mult * 10) - source.left);
					lineEndComY = (int) (currentComPosY * 20 * mult + (mult * 10) - source.top);
					
					// Incremented before drawValid so the overlay follows the later-turn rules,
					// and before the timer restart that drives comCase.
					currentTurn++;
					drawValid();
					startTime = System.currentTimeMillis();
					
				}
				// Saved after every event in states 3 and 4, for the tap test and the drag deltas.
				histX = pressX;
				histY = pressY;
			}
			// The press flags are cleared on every up event, so a button acts only when down and
			// up both land on it. A minimap jump (touched 2) is left for offset to apply and clear.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				pressMove = false;
				pressNext = false; 
				pressQuit = false;
				if (touched != 2) {
					touched = 0;
				}
			}
			return true;
		}
	}
	
	/**
	 * Appends both cars' cells to the histories and draws them permanently onto littlemap, so the
	 * minimap keeps the whole race without being redrawn. A cell maps to minimap pixels as cell *
	 * 20 * mult / divider, and the + 0.5 puts line ends at cell centres.
	 */
	private void drawAllMissing() {
		xPoints.add(currentPosX);
		yPoints.add(currentPosY);
		comxPoints.add(currentComPosX);
		comyPoints.add(currentComPosY);
		
		Canvas miniCanvas = new Canvas(littlemap);
		miniCanvas.drawBitmap(minixblue, ((currentPosX * 20 * mult) / (divider)), 
				(currentPosY * 20 * mult) / (divider), null);
		miniCanvas.drawLine((float) (((lastPosX + 0.5) * 20 * mult) / (divider)), (float) (((lastPosY + 0.5) * 20 * mult) / (divider)), 
						(float) (((currentPosX + 0.5) * 20 * mult)/(divider)), (float) (((currentPosY + 0.5) * 20 * mult) / (divider)), minilinePaint);
		miniCanvas.drawBitmap(minixgreen, ((currentComPosX* 20 * mult) / (divider)), (currentComPosY * 20 * mult) / (divider), null);
		miniCanvas.drawLine((float) (((lastComPosX + 0.5) * 20 * mult) / (divider)), (float) (((lastComPosY + 0.5) * 20 * mult) / (divider)), 
				(float) (((currentComPosX + 0.5) * 20 * mult) / (divider)), (float) (((currentComPosY + 0.5) * 20 * mult) / (divider)), minicomlinePaint);
	}
	
	/**
	 * Centres an 11-cell-wide viewport on the current position plus speed, five cells on either
	 * side, then runs offset to clamp and snap it. It is used at the start and by the re-centre
	 * button.
	 */
	private void setRightPosition() {
		source.set((int)(((currentPosX - 5 + speedX) * (density * 4)) - 25), (int) (((currentPosY - 5 + speedY) * (density * 4)) - 25)
					, (int)(((currentPosX + 6 + speedX) * (density * 4)) - 25), (int)(((currentPosY + 6 + speedY) * (density * 4)) - 25));
		offset();
	}
	
	/**
	 * Scans rows from top to bottom, and each row from left to right, for the first start cell
	 * (value 1). It places both cars below that cell and returns. The arrow faces right when the
	 * cell to its right is 6. If there is no start cell, nothing is set.
	 */
	private void setStartPosition() {
		Random rand = new Random();
		for (y=0;y<CurrentTrack.height;y++) {
			for (x=0;x<CurrentTrack.width;x++) {
				if (CurrentTrack.list[x][y] == 1) {
					if (CurrentTrack.list[x + 1][y] == 6) {
						arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right);
					} else {
						arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left);
					}
					xArrow = x - 1;
					yArrow = y - 1;
					// The computer goes to row y + 1 + comIndex, and the player takes one of the
					// other two rows. comIndex 0 puts the player at y + 2 or y + 3, comIndex 1 at
					// y + 1 or y + 3, and comIndex 2 at y + 1 or y + 2.
					comIndex = rand.nextInt(3);
					currentComPosX = x;
					currentComPosY = y + 1+ comIndex;
					
					int laneChoice = rand.nextInt(2);
					switch (comIndex) {
					case 0:
						currentPosY = y + 2 + laneChoice;
						break;
					case 1:
						currentPosY = y + 1 + 2* laneChoice;
						break;
					case 2:
						currentPosY = y + 1 + laneChoice;
						break;
					}
					currentPosX = x;
					xPoints.add(currentPosX);
					yPoints.add(currentPosY);
					comxPoints.add(x);
					comyPoints.add(y + 1 + comIndex);
					
					
					// Speed is still 0, so the view centres on the start cell. The last positions
					// equal the current ones, so drawAllMissing draws crosses and zero-length
					// lines on the minimap.
					setRightPosition();
					lastPosX = lastX = currentPosX; 
					lastPosY = lastY = currentPosY;
					lastComPosX = currentComPosX;
					lastComPosY = currentComPosY;
					drawAllMissing();
					
					Log.i("Source Start:","Left:" + String.valueOf(source.left) + " Top:" + String.valueOf(source.top) + 
							" Right:" + String.valueOf(source.right) + " Buttom:" + String.valueOf(source.bottom));
					Log.i("Player Position:","x: " + String.valueOf(currentPosX) + " y: " + String.valueOf(currentPosY));
					Log.i("Com Position:","x: " + String.valueOf(currentComPosX) + " y: " + String.valueOf(currentComPosY));
					Log.i("Arrow:","x: " + String.valueOf(xArrow) + " y: " + String.valueOf(yArrow));
					return;
				}
			}
		}
	}
	
	/**
	 * The parameter only sets alpha: 255 enabled, 100 dimmed.
	 */
	private void setConfirm(boolean enabled) {
		if (enabled == true) {
			button_green.setAlpha(255);
			confirmPaint.setAlpha(255);
		} else {
			button_green.setAlpha(100);
			confirmPaint.setAlpha(100);
		}
	}
	
	/**
	 * Rebuilds validmap for the 3 by 3 cells around the current position plus speed, and
	 * validLinemap for the path to that cell. It sets turnValid when any cell is reachable, and
	 * setGameOver when the block would leave the 44 by 44 grid, whose indices run from 0 to 43.
	 * Its result depends on currentTurn, so call it after the turn counter changes.
	 */
	public void drawValid() {
		
		turnValid = false;
		Canvas validCanvas = new Canvas(validmap);
		// Clears the squares left from the previous turn.
		validCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		if((currentPosX + speedX - 1 >= 0 && currentPosX + speedX + 1 <= 43	&& currentPosY + speedY - 1 >= 0 && currentPosY + speedY + 1 <= 43)) {

			for (int i=0;i<3;i++) {
				for (int j=0;j<3;j++) {
					// Squares are placed 4 * density apart, the same as one cell on the map.
					valid.offsetTo((int) (density * 4.0f * i), (int) (density * 4.0f * j));
					// On the first turn a cell is reachable only if its value is 6. On later turns
					// any value above 1 is reachable.
					if ((currentTurn == 0 && CurrentTrack.list[currentPosX - 1 + i][currentPosY - 1 + j] == 6) || (currentTurn > 0 && CurrentTrack.list[currentPosX - 1 + i + speedX][currentPosY - 1+ j + speedY] > 1)) {
						validCanvas.drawRect(valid, validPaint);
						turnValid = true;
					} else if ((currentTurn == 0 && CurrentTrack.list[currentPosX - 1 + i][currentPosY - 1 + j] < 6) 
							|| (currentTurn > 0 && CurrentTrack.list[currentPosX - 1 + i + speedX][currentPosY - 1+ j + speedY] == 1)) {
						// nothing drawn for this field
					} else {
						if (CurrentTrack.list[currentPosX - 1 + i][currentPosY - 1 + j] == 1) {
							validCanvas.drawRect(valid, orangePaint);
						} else {
							validCanvas.drawRect(valid, invalidPaint);
						}
					}
				}
			}
		} else {
			setGameOver = true;
		}
		
		absSpeedX = Math.abs(speedX);
		absSpeedY = Math.abs(speedY);
		
		// Recreated every turn to fit the speed: one cell plus the absolute speed in cells on each
		// axis.
		validLinemap = Bitmap.createBitmap((int) ((absSpeedX + 1) * mult * 20), (int) ((absSpeedY + 1) * mult * 20), Bitmap.Config.ARGB_8888);
		Canvas validLineCanvas = new Canvas(validLinemap);
		validLineCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		
		// In every branch the line runs from the current cell's centre to the centre of the
		// predicted cell, and the blue cross sits on the predicted cell.
		if (speedX <= 0 && speedY <= 0){
			validLineCanvas.drawLine(mult * 10, mult * 10, (absSpeedX * mult * 20) + (mult * 10), (absSpeedY * mult * 20) + (mult * 10), linePaint);
			validLineCanvas.drawBitmap(xblue, 0, 0, null);
		} else if (speedX > 0 && speedY <= 0){
			validLineCanvas.drawLine(mult * 10, (absSpeedY * mult * 20) + (mult * 10), (absSpeedX * mult * 20) + (mult * 10), mult * 10, linePaint);
			validLineCanvas.drawBitmap(xblue, speedX * mult * 20, 0, null);
		} else if (speedX <= 0 && speedY > 0){
			validLineCanvas.drawLine((absSpeedX * mult * 20) + (mult * 10), mult * 10, mult * 10, (absSpeedY * mult * 20) + (mult * 10), linePaint);
			validLineCanvas.drawBitmap(xblue, 0, speedY * mult * 20, null);
		} else {
			validLineCanvas.drawLine(mult * 10, mult * 10, (absSpeedX * mult * 20) + (mult * 10), (absSpeedY * mult * 20) + (mult * 10), linePaint);
			validLineCanvas.drawBitmap(xblue, speedX * mult * 20, speedY * mult * 20, null);
		}
	}
	
	/**
	 * Stops the loop, saves progress on a win, and then either restarts the activity for the next
	 * track or closes it. restart is set only by the dialog's next button.
	 */
	public void quitGame() {
		SharedPreferences save;
		
		//Game Save
		pauseThread();
		// Progress is saved only for a finish where the computer had not already ended the game.
		// The record is written when the track is done for the first time or in fewer turns than
		// the stored best; the level's count grows only the first time.
		if (checkpoint == 6 && (comCrash || CurrentTrack.comPlayer[comIndex * 2][currentTurn - 1] != 0)) {
			save = context.getSharedPreferences("Game", Context.MODE_MULTI_PROCESS);
			Editor editor = save.edit();
			switch(CurrentTrack.level) {
			case 0:
				if(!save.getBoolean("Easy_" + CurrentTrack.track, false) || save.getInt("Best_Easy_" + CurrentTrack.track, 0) > currentTurn) {
					editor.putBoolean("Easy_" + CurrentTrack.track, true);
					editor.putInt("Best_Easy_" + CurrentTrack.track, currentTurn);
					// save still returns the stored values until commit, so this reads the flag as
					// it was before the put above. A level is therefore counted only the first
					// time.
					if(!save.getBoolean("Easy_" + CurrentTrack.track, false))
						MainActivity.easy ++;
					editor.putInt("Easy", MainActivity.easy);
				}
				break;
			case 1:
				if(!save.getBoolean("Medium_" + CurrentTrack.track, false) || save.getInt("Best_Medium_" + CurrentTrack.track, 0) > currentTurn) {
					editor.putBoolean("Medium_" + CurrentTrack.track, true);
					editor.putInt("Best_Medium_" + CurrentTrack.track, currentTurn);
					if(!save.getBoolean("Medium_" + CurrentTrack.track, false))
						MainActivity.medium ++;
					editor.putInt("Medium", MainActivity.medium);
				}
				break;
			case 2:
				if(!save.getBoolean("Hard_" + CurrentTrack.track, false) || save.getInt("Best_Hard_" + CurrentTrack.track, 0) > currentTurn) {
					editor.putBoolean("Hard_" + CurrentTrack.track, true);
					editor.putInt("Best_Hard_" + CurrentTrack.track, currentTurn);
					if(!save.getBoolean("Hard_" + CurrentTrack.track, false))
						MainActivity.hard ++;
					editor.putInt("Hard", MainActivity.hard);
				}
			break;
			case 3:
				if(!save.getBoolean("Expert_" + CurrentTrack.track, false) || save.getInt("Best_Expert_" + CurrentTrack.track, 0) > currentTurn) {
					editor.putBoolean("Expert_" + CurrentTrack.track, true);
					editor.putInt("Best_Expert_" + CurrentTrack.track, currentTurn);
					if(!save.getBoolean("Expert_" + CurrentTrack.track, false))
						MainActivity.expert ++;
					editor.putInt("Expert", MainActivity.expert);
				}
			break;
			}
			// commit writes synchronously, before the activity restarts or finishes.
			editor.commit();
			Log.i("Save:","Success");
		}
		if (restart == true) {
			// Going to the next track increments CurrentTrack.track before GameActivity.restart
			// runs.
			CurrentTrack.track++;
			((GameActivity) context).restart();
		} else {
			((GameActivity) context).finish();
		}
	}
	
	/**
	 * Only clears the running flag and does not wait for the thread to end.
	 */
	public void pauseThread() {
		gameLoopThread.setRunning(false);
	}
	
	/**
	 * Creates a new thread each time, because a thread that has been started cannot be started
	 * again.
	 */
	public void resumeThread() {
		gameLoopThread = new GameLoopThread(this);
		gameLoopThread.setRunning(true);
		gameLoopThread.start();
	}
	
	public void setTrans(boolean trans) {
		this.trans = trans;
	}
	
	/**
	 * Writes one pixel per track cell: orange for start cells, trackColorId for other cells above
	 * 1, and white for the rest. The result is scaled to 880 pixels without filtering, so each
	 * cell becomes a sharp block (20 pixels when the track is 44 cells wide), and grid44 is drawn
	 * on top.
	 */
	public void setmap() {
		for (y=0;y<CurrentTrack.height;y++) {
			for (x=0;x<CurrentTrack.width;x++) {
				if (CurrentTrack.list[x][y] == 1) {
					//Start
					map.setPixel(x, y, getResources().getColor(R.color.orange));
				} else if (CurrentTrack.list[x][y] > 1) {
					//Valid
					map.setPixel(x, y, GameActivity.trackColorId);
				} else {
					//Invalid
					map.setPixel(x, y, getResources().getColor(R.color.white));
				}
			}
	     }
		fullmap = Bitmap.createScaledBitmap(map, mapsize, mapsize, false);
		Canvas fullmapCanvas = new Canvas(fullmap);
		fullmapCanvas.drawBitmap(grid44, 0, 0, null);

		
		// The overlay paints re-read the track colours, so the next drawValid call uses the
		// current ones.
		validPaint.setColor(GameActivity.trackColorIdPri);
		invalidPaint.setColor(GameActivity.trackColorIdSec);
	}

}
