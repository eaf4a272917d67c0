/*
 * Runs a two-sided, turn-based race on a grid track drawn on a SurfaceView. The blue side uses the
 * fields without a prefix and the green side uses the Com fields; both sides move by touch, and
 * the green controls are drawn turned 180 degrees so they face the far end of the device. loadData
 * must run after construction: it builds the layout from the screen width, renders the track into
 * bitmaps, places both racers and registers the surface callback that starts GameLoopThreadTwo.
 * onDraw steps through gamePlay states (intro, picking a cell, move animation), and onTouchEvent
 * scrolls, picks, confirms and scores moves. offset, drawValid and drawAllMissing keep the
 * viewport, the move hints and the minimap in step with that shared state.
 */
package com.brilafen.racetrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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

public class GameViewTwo extends SurfaceView {

	/**
	 * Replaced by resumeThread with a fresh instance, because a Java thread can be started only
	 * once; surfaceCreated starts it only while it is still in the NEW state.
	 */
	private GameLoopThreadTwo gameLoopThread;
	SurfaceHolder surfaceHolder;
	BitmapRegionDecoder decoder;
	Paint fpsTextPaint;
	Paint borderPaint;
	Paint dialogPaint;
	Paint greyPaint;
	Paint bluePaint;
	Paint greenPaint;
	Paint topborderPaint;
	Paint validPaint;
	Paint orangePaint;
	Paint invalidPaint;
	Paint confirmPaint;
	Paint confirmPaintCom;
	Paint giveUpPaint;
	Paint winPaint;
	Paint turnPaint;
	Paint linePaint;
	Paint comlinePaint;
	Paint minilinePaint;
	Paint minicomlinePaint;
	Paint gameoverlinePaint;
	Paint wintextPaint;
	Paint trans100;
	long startTime;
	long endTime;
	long counter;
	/**
	 * Screen pixels per fullmap pixel, density/5. A grid cell of 20 fullmap pixels is therefore
	 * 20*mult = 4*density on screen; at width 1080, mult is 4.5 and a cell is 90 px.
	 */
	float mult;
	/**
	 * Ratio of scrolled-map screen pixels to minimap pixels. It always comes out at 880/100 = 8.8
	 * because density cancels, so the 3960 px map at mult 4.5 fits the 450 px minimap, which is
	 * 20*density wide.
	 */
	float divider;
	float density;
	int densityR;
	int gridwidth;
	/**
	 * Loop counters shared by setStartPosition, setmap and drawPoints; drawValid declares its own
	 * i and j instead.
	 */
	int x;
	int y;
	int i;
	int j;
	int rectX;
	int rectY;
	/**
	 * Scroll velocity in screen pixels per frame, which offset subtracts from source. Drags and
	 * minimap taps set it, and offset decays it by 1 per frame while touched is 0.
	 */
	float moveX;
	float moveY;
	float histX;
	float histY;
	/**
	 * 0 when idle, so scrolling coasts to a stop; 1 while a finger is down on the map, which
	 * suspends the decay; 2 for a one-frame minimap jump that offset applies and then clears.
	 */
	int touched;
	int comCase;
	/**
	 * Remainders of source modulo mult; offset removes them so that source and scaleSource cover
	 * exactly the same area.
	 */
	Rect offsetRect;
	/**
	 * Visible window in screen pixels of the whole scaled map, kept between 0 and mapsize*mult.
	 * scaleSource is the same window in fullmap bitmap pixels.
	 */
	Rect source;
	Rect scaleSource;
	Rect dest;
	Rect destTop;
	Rect destBottom;
	Rect cardBoundsTop;
	Rect cardBoundsBottom;
	Rect cardBoundsBig;
	Rect cardBoundsBigger;
	Rect cardBoundsTopRight;
	Rect cardBoundsTopLeft;
	Rect cardBoundsBottomRight;
	Rect cardBoundsBottomRight2;
	Rect cardBoundsBottomLeft;
	Rect littlemapRectTop;
	Rect littlemapRectBottom;
	Rect border;
	Rect turncard;
	NinePatchDrawable card;
	NinePatchDrawable cardedge;
	NinePatchDrawable button_green;
	NinePatchDrawable button_red;
	NinePatchDrawable button_blue;
	int sourceborder = 2;
	Rect validLineRect;
	Rect lineBounds;
	Rect gameOverRect;
	Rect turnButtonLeft;
	Rect turnButtonRight;
	Rect topBorder;
	Rect valid;
	boolean pressNext;
	boolean pressQuit;
	boolean turnValid;
	boolean setGameOver;
	String textGiveUp;
	String textGameOver;
	String textWin;
	String textLose;
	String textQuit;
	String textNext;
	String textOk;
	String textRestart;
	String wintext_1;
	String wintext_2;
	String gameovertext_1;
	String gameovertext_2;
	String textTurn;
	String textConfirm;
	String textComputer;
	String textYou;
	String textBegin;
	Bitmap fullmap;
	Bitmap grid44;
	Bitmap minixred;
	Bitmap minixgreen;
	Bitmap minixblue;
	Bitmap xred;
	Bitmap xgreen;
	Bitmap xblue;
	Bitmap map;
	Bitmap movemap;
	Bitmap validmap;
	Bitmap validLinemap;
	Bitmap load;
	Bitmap littlemap;
	Bitmap scalemap;
	Bitmap arrow;
	/**
	 * Taken from CurrentTrack when the view is constructed, not from the view's measured size.
	 */
	int width = CurrentTrack.screenWidth;
	int height = CurrentTrack.screenHeight;
	/**
	 * Screen state read by onDraw: 1 is the intro, 3 is picking a cell, 4 is the move animation.
	 * onTouchEvent reacts on the map only above 2.
	 */
	int gamePlay = 1;
	int lastPosX;
	int lastPosY;
	int currentPosX;
	int currentPosY;
	/**
	 * Cell picked by the blue side but not yet confirmed; lastComX and lastComY hold the same for
	 * green.
	 */
	int lastX;
	int lastY;
	/**
	 * Count of confirmed moves; 0 marks the first move, where onTouchEvent and drawValid apply
	 * stricter cell rules.
	 */
	int currentTurn;
	int currentComTurn;
	int lastComPosX;
	int lastComPosY;
	int currentComPosX;
	int currentComPosY;
	int lastComX;
	int lastComY;
	/**
	 * Last move vector in cells, set when a move is confirmed. The next move must land within one
	 * cell of position plus this vector; it stays 0 until the first confirm.
	 */
	int speedX;
	int speedY;
	int absSpeedX;
	int absSpeedY;
	int speedComX;
	int speedComY;
	int comIndex;
	int pressX;
	int pressY;
	int fieldX;
	int fieldY;
	int lineStartX;
	int lineStartY;
	int lineEndX;
	int lineEndY;
	int lineStartComX;
	int lineStartComY;
	int lineEndComX;
	int lineEndComY;
	/**
	 * Progress of the move line in fiftieths, from 0 to 50.
	 */
	int lineCounter = 0;
	int bitmapSize;
	/**
	 * Lap progress: stepping on cells valued 4, 5 and 6 advances it only in that order after a 3.
	 * Reaching 6 ends the game, and any cell valued 3 sets it back to 3.
	 */
	int checkpoint;
	int checkpointCom;
	int xArrow;
	int yArrow;
	/**
	 * Cells visited by the blue side, held as parallel x and y lists; the com lists hold green's.
	 * drawPoints joins consecutive entries with lines.
	 */
	ArrayList<Integer> xPoints = new ArrayList<Integer>();
	ArrayList<Integer> yPoints = new ArrayList<Integer>();
	ArrayList<Integer> comxPoints = new ArrayList<Integer>();
	ArrayList<Integer> comyPoints = new ArrayList<Integer>();
	/**
	 * True between picking a cell and confirming it; the confirm button does nothing while it is
	 * false.
	 */
	boolean selectRound;
	/**
	 * While set, onDraw darkens the whole screen after the state drawing.
	 */
	boolean trans;
	/**
	 * Switches onDraw to the result card and onTouchEvent to the quit and restart buttons.
	 */
	boolean gameOver;
	/**
	 * True while the blue side is to move. setStartPosition chooses it at random, and it flips
	 * each time a move animation ends.
	 */
	boolean player = true;
	/**
	 * Set only by the restart button after a blue win, so that quitGame advances to the next track
	 * instead of finishing the activity.
	 */
	boolean restart;
	long lastTime = System.currentTimeMillis();
	long nowTime = System.currentTimeMillis();
	long fps = 0;
	/**
	 * Side of fullmap in pixels. With the 0 to 43 index range that drawValid checks, each cell is
	 * 20 pixels, which matches the factor 20 in every cell-to-pixel formula.
	 */
	final int mapsize = 880;
	BitmapFactory.Options option = new BitmapFactory.Options();
	BitmapFactory.Options purg = new BitmapFactory.Options();
	Context context;

	/**
	 * Creates the Paint objects only. Sizes, colours, bitmaps and the surface callback come later
	 * in loadData, which must run before the view is drawn or touched.
	 */
	public GameViewTwo(Context context) {
		super(context);
		this.context = context;
		fpsTextPaint = new Paint();
		topborderPaint = new Paint();
		borderPaint = new Paint();
		dialogPaint = new Paint();
		greyPaint = new Paint();
		bluePaint = new Paint();
		greenPaint = new Paint();
		validPaint = new Paint();
		orangePaint = new Paint();
		invalidPaint = new Paint();
		confirmPaint = new Paint();
		// Left null here; loadData copies it from confirmPaint once that paint is configured, so
		// setConfirm for the green side needs loadData to have run.
		confirmPaintCom = null;
		giveUpPaint = new Paint();
		winPaint = new Paint();
		turnPaint = new Paint();
		linePaint = new Paint();
		comlinePaint = new Paint();
		minilinePaint = new Paint();
		minicomlinePaint = new Paint();
		gameoverlinePaint = new Paint();
		wintextPaint = new Paint();
		trans100 = new Paint();
	}

	/**
	 * The order inside matters. setConfirm needs confirmPaintCom, movemap needs the fullmap that
	 * setmap builds, drawValid and drawAllMissing need the positions from setStartPosition, and
	 * the thread is created last.
	 */
	public void loadData() {
		// The screen width is split into 48 units. At 1080 px, density is 22.5, densityR rounds to
		// 23 and mult is 4.5.
		density = width/48f;
		densityR = Math.round(density);
		mult = density/5f;
		divider = mapsize*mult/(density*20f);
		card = (NinePatchDrawable) getResources().getDrawable(R.drawable.card);
		cardedge = (NinePatchDrawable) getResources().getDrawable(
				R.drawable.cardedge);
		button_green = (NinePatchDrawable) getResources().getDrawable(
				R.drawable.btn_green);
		button_red = (NinePatchDrawable) getResources().getDrawable(
				R.drawable.btn_red);
		button_blue = (NinePatchDrawable) getResources().getDrawable(
				R.drawable.btn_blue);
		// The blue map card spans 46 units around the middle, 30 above and 16 below. The green
		// card is the same rectangle moved 14 units down, which leaves room for each side's
		// controls at its own end.
		cardBoundsTop = new Rect(densityR, (int)(height/2-density*30), width-densityR,
				(int)(height/2+density*16));
		cardBoundsBottom = new Rect(cardBoundsTop);
		cardBoundsBottom.offset(0, (int)(density*14));
		cardBoundsBig = new Rect(densityR ,(int)(height/2-density*23), width-densityR,
				(int)(height/2+density*23));
		cardBoundsBigger = new Rect(0,(int)(height/2-density*24),width,
				(int)(height/2+density*24));
		// Screen-space mirror of cardBoundsBottomRight under a 180 degree turn. It is used to
		// hit-test green's confirm button, because touches arrive unrotated.
		cardBoundsTopLeft = new Rect(densityR, (int)(height/2-density*38), width/2-densityR,
				(int)(height/2-density*30));
		// Roughly the 180 degree mirror of cardBoundsBottomLeft, used to hit-test green's minimap.
		cardBoundsTopRight = new Rect(width/2+densityR ,(int)(cardBoundsBottom.top-density*23), width-densityR,
				cardBoundsBottom.top);
		cardBoundsBottomLeft = new Rect(densityR, cardBoundsTop.bottom,(int)(density*23),
				(int)(cardBoundsTop.bottom+density*22));
		cardBoundsBottomRight = new Rect(width/2+densityR ,(int)(height/2+density*30), width-densityR,
				(int)(height/2+density*38));
		cardBoundsBottomRight2 = new Rect(width/2+densityR ,(int)(height/2+density*19), width-densityR,
				(int)(height/2+density*27));
		turncard = new Rect(
				(int) (density * 3), (int)(height / 2 - density * 22), (int)(width -density*3), (int)(height / 2
						+ density * 22));
		turnButtonLeft = new Rect((int)(density*5),(int)(height/2+density*12), (int)(density*23),
				(int)(height/2+density*20));
		turnButtonRight = new Rect((int)(density*25),(int)(height/2+density*12), (int)(density*43),
				(int)(height/2+density*20));
		littlemapRectBottom = new Rect((int)(density*2), cardBoundsTop.bottom+densityR,
				(int)(density*22), (int)(cardBoundsTop.bottom+density*21));
		littlemapRectTop = new Rect((int)(width/2+density*2), (int)(cardBoundsBottom.top-density*21),
				width-densityR, cardBoundsBottom.top - densityR);
		destTop = new Rect((int)(density*2), (int)(height/2-density*29), (int)(density*46),
				(int)(height/2+density*15));
		destBottom = new Rect(destTop);
		destBottom.offset(0, (int)(density*14));
		dest = new Rect((int)(density*2), (int)(height/2-density*22), (int)(density*46),
				(int)(height/2+density*22));
		// One hint square: a cell (4*density) minus mult, so that neighbouring squares in validmap
		// keep a gap between them.
		valid = new Rect(0,0,(int) (density * 4-mult),(int) (density * 4-mult));
		validLineRect = new Rect();
		lineBounds = new Rect(0, 0, width, densityR);
		border = new Rect();
		source = new Rect();
		scaleSource = new Rect();
		offsetRect = new Rect();
		fpsTextPaint.setColor(Color.RED);
		topborderPaint.setColor(getResources().getColor(R.color.grey));
		topborderPaint.setStrokeWidth(2*density);
		topborderPaint.setStyle(Style.STROKE);
		borderPaint.setColor(getResources().getColor(R.color.orange));
		borderPaint.setStrokeWidth(3);
		borderPaint.setStyle(Style.STROKE);
		dialogPaint.setARGB(150, 0, 0, 0);
		greyPaint.setColor(getResources().getColor(R.color.grey));
		orangePaint.setColor(getResources().getColor(R.color.orange));
		validPaint.setColor(GameActivityTwo.trackColorIdPri);
		invalidPaint.setColor(GameActivityTwo.trackColorIdSec);
		bluePaint.setColor(getResources().getColor(R.color.blue));
		greenPaint.setColor(getResources().getColor(R.color.green));
		confirmPaint.setColor(getResources().getColor(R.color.white));
		confirmPaint.setTextAlign(Align.CENTER);
		confirmPaint.setAntiAlias(true);
		confirmPaint.setTextSize(
				getResources().getDimension(R.dimen.confirm));
		// Copied only after confirmPaint is configured, so both confirm labels share size and
		// alignment while setConfirm can still dim each one on its own.
		confirmPaintCom = new Paint(confirmPaint);
		turnPaint.setColor(getResources().getColor(R.color.dark_grey));
		turnPaint.setTextAlign(Align.CENTER);
		turnPaint.setAntiAlias(true);
		turnPaint.setTextSize(
				getResources().getDimension(R.dimen.current_turn));
		winPaint.setColor(getResources().getColor(R.color.dark_grey));
		winPaint.setTextAlign(Align.CENTER);
		winPaint.setAntiAlias(true);
		winPaint.setTextSize(
				getResources().getDimension(R.dimen.turn));
		giveUpPaint.setColor(getResources().getColor(R.color.dark_grey));
		giveUpPaint.setTextAlign(Align.CENTER);
		giveUpPaint.setAntiAlias(true);
		giveUpPaint.setTextSize(
				getResources().getDimension(R.dimen.confirm));
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(3*mult);
		linePaint.setColor(getResources().getColor(R.color.blue));
		comlinePaint.setAntiAlias(true);
		comlinePaint.setStrokeWidth(3*mult);
		comlinePaint.setColor(getResources().getColor(R.color.green));
		minilinePaint.setAntiAlias(true);
		minilinePaint.setColor(getResources().getColor(R.color.blue));
		minicomlinePaint.setAntiAlias(true);
		minicomlinePaint.setColor(getResources().getColor(R.color.green));
		comlinePaint.setAntiAlias(true);
		comlinePaint.setStrokeWidth(3*mult);
		comlinePaint.setColor(getResources().getColor(R.color.green));
		gameoverlinePaint.setColor(getResources().getColor(R.color.grey));
		gameoverlinePaint.setStrokeWidth(3*mult);
		wintextPaint.setColor(getResources().getColor(R.color.middle_grey));
		wintextPaint.setTextAlign(Align.CENTER);
		wintextPaint.setAntiAlias(true);
		wintextPaint.setTextSize(
				getResources().getDimension(R.dimen.winText));
		trans100.setAlpha(80);
		
		textConfirm = getResources().getString(R.string.confirm);
		textComputer = getResources().getString(R.string.computer);
		textTurn = getResources().getString(R.string.turn);
		textGiveUp = getResources().getString(R.string.giveUp);
		textGameOver = getResources().getString(R.string.gameover);
		textWin = getResources().getString(R.string.win);
		textLose = getResources().getString(R.string.lose);
		textQuit = getResources().getString(R.string.quit);
		textNext = getResources().getString(R.string.next);
		textRestart = getResources().getString(R.string.restart);
		wintext_1 = getResources().getString(R.string.wintext_1);
		wintext_2 = getResources().getString(R.string.wintext_2);
		gameovertext_1 = getResources().getString(R.string.gameovertext_1);
		gameovertext_2 = getResources().getString(R.string.gameovertext_2);
		textYou = getResources().getString(R.string.yourTurn);
		textBegin = getResources().getString(R.string.begin);

		// Both confirm buttons start dimmed until a cell is picked.
		setConfirm(false, false);
		setConfirm(true, false);

		// One pixel per track cell; setmap colours these pixels and scales them up into fullmap.
		map = Bitmap.createBitmap(CurrentTrack.width,
				CurrentTrack.height, Bitmap.Config.ARGB_8888);
		grid44 = BitmapFactory
				.decodeResource(getResources(), R.drawable.grid44);
		setmap();
		xred = BitmapFactory.decodeResource(getResources(), R.drawable.xred);
		xgreen = BitmapFactory.decodeResource(getResources(),
				R.drawable.xgreen);
		xblue = BitmapFactory.decodeResource(getResources(), R.drawable.xblue);
		minixred = Bitmap.createScaledBitmap(xred,
				(int) (xred.getWidth() / divider), (int) (xred.getHeight() / divider), true);
		minixgreen = Bitmap.createScaledBitmap(xgreen,
				(int) (xgreen.getWidth() / divider), (int) (xgreen.getHeight() / divider),
				true);
		minixblue = Bitmap.createScaledBitmap(xblue,
				(int) (xblue.getWidth() / divider), (int) (xblue.getHeight() / divider),
				true);
		// The whole track scaled to the 44-unit square shown in the intro state; this needs the
		// fullmap that setmap produces.
		movemap = Bitmap.createScaledBitmap(fullmap, (int)(density*44), (int)(density*44), true);
		// Three hint squares across and down, redrawn by drawValid before each turn.
		validmap = Bitmap.createBitmap((int) (density * 12-mult),(int) (density * 12-mult),
				Bitmap.Config.ARGB_4444);
		validLinemap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		load = BitmapFactory.decodeResource(getResources(), R.drawable.spinner);
		// The minimap is the track's drawable, looked up by CurrentTrack.trackName and scaled to
		// the minimap rectangle. drawAllMissing paints traces onto it permanently.
		littlemap = Bitmap
				.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier(
								CurrentTrack.trackName, "drawable",
								context.getPackageName())),
						littlemapRectBottom.width(), littlemapRectBottom.height(), true);

		// Positions must exist before drawValid builds the first hints and before drawAllMissing
		// marks the start cells on the minimap.
		setStartPosition();
		drawValid();
		drawAllMissing();

		// The thread is created here but started only once the surface exists.
		gameLoopThread = new GameLoopThreadTwo(this);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Stops the loop, then keeps retrying join until it returns without being
				// interrupted, so the loop thread has ended before this callback returns.
				gameLoopThread.setRunning(false);
				boolean retry = true;
				while (retry) {
					try {
						gameLoopThread.interrupt();
						gameLoopThread.join();
						retry = false;
					} catch (InterruptedException e) {
						// try again shutting down the thread
					}
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Starts the thread only if it has never been started, because a Java thread
				// cannot be started twice.
				gameLoopThread.setRunning(true);
				if (gameLoopThread.getState() == Thread.State.NEW)
					gameLoopThread.start();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int w, int h) {
			}
		});
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(getResources().getColor(R.color.grey));
		switch (gamePlay) {
		case 1:
			canvas.drawBitmap(movemap, dest.left,
					dest.top, null);
			cardedge.setBounds(cardBoundsBig);
			cardedge.draw(canvas);
			// The intro line faces whichever side moves first: upright for blue, turned 180
			// degrees for green.
			if (player) {
				canvas.drawText(textBegin,width / 2,
				dest.bottom + 10*density, winPaint);
			} else {
				canvas.save();
				canvas.rotate(180, width / 2, height / 2);
				canvas.drawText(textBegin,width / 2,
				dest.bottom + 10*density, winPaint);
				canvas.restore();
			}
			canvas.save();
			// The spinner turns one degree per 3 ms since startTime. On the very first frame
			// startTime is still 0, so the angle comes from the raw clock until startTime is set
			// below.
			canvas.rotate(
					((System.currentTimeMillis() - startTime) / 3), width / 2, height / 2);
			canvas.drawBitmap(load, width / 2 - load.getWidth() / 2,
					height / 2 - load.getHeight() / 2, null);
			canvas.restore();
			// The intro lasts 2500 ms from its first frame and then hands over to picking a cell.
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
				endTime = startTime + 2500;
			}
			if (System.currentTimeMillis() > endTime) {
				startTime = System.currentTimeMillis();
				endTime = startTime + 1000;
				gamePlay = 3;
			}
			break;
		case 3:
			// Runs every frame so that drag momentum and clamping update source and scaleSource
			// before the map is drawn.
			offset();
			if (player) {
				// Only the moving side's map is drawn, blue in destTop and green in destBottom.
				// The hints and traces go on next, then grey rectangles cover everything outside
				// the card, which hides hints that spill past it.
				canvas.drawBitmap(fullmap, scaleSource, destTop, null);
				drawValidMap(canvas);
				drawValidLineMap(canvas);
				drawPoints(canvas);
				// Marks the picked cell until it is confirmed.
				if (selectRound)
					canvas.drawBitmap(xblue, lastX * mult * 20 + mult
							- source.left+destTop.left, lastY
							* mult * 20 + mult - source.top+
							destTop.top, null);
				canvas.drawRect(cardBoundsTop, topborderPaint);
				canvas.drawRect(0,cardBoundsTop.bottom,width,
						height, greyPaint);
				canvas.drawRect(0, 0, width,
						cardBoundsTop.top, greyPaint);
				cardedge.setBounds(cardBoundsTop);
			} else {
				canvas.drawBitmap(fullmap, scaleSource, destBottom, null);
				drawValidMap(canvas);
				drawValidLineMap(canvas);
				drawPoints(canvas);
				if (selectRound)
					canvas.drawBitmap(xgreen, lastComX * mult * 20 + mult
							- source.left+destBottom.left, lastComY
							* mult * 20 + mult - source.top+
							destBottom.top, null);
				canvas.drawRect(cardBoundsBottom, topborderPaint);
				canvas.drawRect(0,cardBoundsBottom.bottom,width,
						height, greyPaint);
				canvas.drawRect(0, 0, width,
						cardBoundsBottom.top, greyPaint);
				cardedge.setBounds(cardBoundsBottom);
			}
			cardedge.draw(canvas);
			// Blue's card, turn counter and minimap with its viewport frame are drawn upright
			// below its map. The blue confirm button is always drawn, at the alpha setConfirm last
			// set.
			if (player) {
				card.setBounds(cardBoundsBottomLeft);
				card.draw(canvas);
				card.setBounds(cardBoundsBottomRight2);
				card.draw(canvas);
				// The label is centred vertically by subtracting half of descent plus ascent. For
				// example, ascent -30 and descent 8 put the baseline 11 px below centerY.
				canvas.drawText(textTurn + ": " + String.valueOf(currentTurn+1),
						cardBoundsBottomRight2.centerX(),cardBoundsBottomRight2.centerY()
						-(confirmPaint.descent()+confirmPaint.ascent())/2f,
						turnPaint);
				canvas.drawBitmap(littlemap, null, littlemapRectBottom, null);
				canvas.drawRect(border, borderPaint);
			}
			button_blue.setBounds(cardBoundsBottomRight);
			button_blue.draw(canvas);
			canvas.drawText(textConfirm, cardBoundsBottomRight.centerX(),
					cardBoundsBottomRight.centerY()
					-(confirmPaint.descent()+confirmPaint.ascent())/2f,
					confirmPaint);
			// Everything up to restore is turned 180 degrees about the screen centre, so the same
			// rectangles land mirrored for green. onTouchEvent tests cardBoundsTopLeft and
			// cardBoundsTopRight to match these positions.
			canvas.save();
			canvas.rotate(180, width
					/ 2, height / 2);
			if (player==false) {
				card.setBounds(cardBoundsBottomLeft);
				card.draw(canvas);
				card.setBounds(cardBoundsBottomRight2);
				card.draw(canvas);
				canvas.drawText(textTurn + ": " + String.valueOf(currentComTurn+1),
						cardBoundsBottomRight2.centerX(),cardBoundsBottomRight2.centerY()
						-(confirmPaint.descent()+confirmPaint.ascent())/2f,
						turnPaint);
				canvas.drawBitmap(littlemap, null, littlemapRectBottom, null);
				canvas.drawRect(border, borderPaint);
			}
			
			button_green.setBounds(cardBoundsBottomRight);
			button_green.draw(canvas);
			canvas.drawText(textConfirm, cardBoundsBottomRight.centerX(),
					cardBoundsBottomRight.centerY()
					-(confirmPaint.descent()+confirmPaint.ascent())/2f,
					confirmPaintCom);
			canvas.restore();
			break;
		case 4:
			offset();
			// counter is the time since the confirm press, because onTouchEvent sets startTime
			// when it switches to this state.
			endTime = System.currentTimeMillis();
			counter = endTime - startTime;
			if (player) {
				canvas.drawBitmap(fullmap, scaleSource, destTop, null);
				// The marker sits at the new position, while the line grows from the old position
				// toward it.
				canvas.drawBitmap(xblue, currentPosX*20 * mult + mult * 11
						- source.left, currentPosY*20 * mult + mult * 11
						- source.top+destTop.top-2*density, null);
				drawPoints(canvas);
				linePaint.setColor(getResources().getColor(R.color.blue));
				canvas.drawLine(lineStartX, lineStartY, lineStartX
						+ (lineEndX - lineStartX) * lineCounter/50, lineStartY
						+ (lineEndY - lineStartY) * lineCounter/50,
						linePaint);
				canvas.drawRect(cardBoundsTop, topborderPaint);
				canvas.drawRect(0,cardBoundsTop.bottom,width,
						height, greyPaint);
				canvas.drawRect(0, 0, width,
						cardBoundsTop.top, greyPaint);
				cardedge.setBounds(cardBoundsTop);
			} else {
				canvas.drawBitmap(fullmap, scaleSource, destBottom, null);
				canvas.drawBitmap(xgreen, currentComPosX * 20 * mult + mult * 11
						- source.left, currentComPosY * 20 * mult + mult * 11
						- source.top+destBottom.top-2*density, null);
				drawPoints(canvas);
				linePaint.setColor(getResources().getColor(R.color.green));
				canvas.drawLine(lineStartComX, lineStartComY, lineStartComX
						+ (lineEndComX - lineStartComX) * lineCounter/50, lineStartComY
						+ (lineEndComY - lineStartComY) * lineCounter/50,
						linePaint);
				canvas.drawRect(cardBoundsBottom, topborderPaint);
				canvas.drawRect(0,cardBoundsBottom.bottom,width,
						height, greyPaint);
				canvas.drawRect(0, 0, width,
						cardBoundsBottom.top, greyPaint);
				cardedge.setBounds(cardBoundsBottom);
			}
			cardedge.draw(canvas);


			// The line grows one fiftieth per 10 ms: at 250 ms it is half drawn, and from 500 ms
			// it is full. At 1300 ms the turn ends. drawAllMissing runs before player flips, so it
			// records the side that just moved, and drawValid after the flip prepares the next
			// side's hints and turnValid.
			lineCounter = (int) counter / 10;
			if (counter >= 500) {
				lineCounter = 50;
			
				if (counter >= 1300) {
					gamePlay = 3;
					lineCounter = 0;
					drawAllMissing();
					player = !player;
					drawValid();
				}
			}

			if (player) {
				card.setBounds(cardBoundsBottomLeft);
				card.draw(canvas);
				card.setBounds(cardBoundsBottomRight2);
				card.draw(canvas);
				canvas.drawText(textTurn + ": " + String.valueOf(currentTurn+1),
						cardBoundsBottomRight2.centerX(),cardBoundsBottomRight2.centerY()
						-(confirmPaint.descent()+confirmPaint.ascent())/2f,
						turnPaint);
				canvas.drawBitmap(littlemap, null, littlemapRectBottom, null);
				canvas.drawRect(border, borderPaint);
			}
			button_blue.setBounds(cardBoundsBottomRight);
			button_blue.draw(canvas);
			canvas.drawText(textConfirm, cardBoundsBottomRight.centerX(),
					cardBoundsBottomRight.centerY()
					-(confirmPaint.descent()+confirmPaint.ascent())/2f,
					confirmPaint);
			canvas.save();
			canvas.rotate(180, width
					/ 2, height / 2);
			if (player==false) {
				card.setBounds(cardBoundsBottomLeft);
				card.draw(canvas);
				card.setBounds(cardBoundsBottomRight2);
				card.draw(canvas);
				canvas.drawText(textTurn + ": " + String.valueOf(currentComTurn+1),
						cardBoundsBottomRight2.centerX(),cardBoundsBottomRight2.centerY()
						-(confirmPaint.descent()+confirmPaint.ascent())/2f,
						turnPaint);
				canvas.drawBitmap(littlemap, null, littlemapRectBottom, null);
				canvas.drawRect(border, borderPaint);
			}
					
			button_green.setBounds(cardBoundsBottomRight);
			button_green.draw(canvas);
			canvas.drawText(textConfirm, cardBoundsBottomRight.centerX(),
					cardBoundsBottomRight.centerY()
							-(confirmPaint.descent()+confirmPaint.ascent())/2f,
					confirmPaintCom);
			canvas.restore();
			// Each frame of this state ends here. If the side now to move has no valid cell, or
			// its 3x3 area left the grid, the overlay and game-over mode are switched on.
			if (turnValid && setGameOver == false)
				break;
			setTrans(true);
			gameOver = true;
		}

		// In any state, while trans is set, a translucent black layer covers the screen. In
		// game-over mode the result card and the quit and restart buttons are drawn for both
		// sides, the second set turned 180 degrees.
		if (trans) {
			canvas.drawRect(0, 0, width, height, dialogPaint);
			if (gameOver) {
				// Full alpha is restored on both paints because the quit and restart labels are
				// drawn with confirmPaint, whose alpha setConfirm changes.
				setConfirm(false, true);
				setConfirm(true, true);
				card.setBounds(turncard);
				card.draw(canvas);
				canvas.drawLine(turncard.left+densityR, (int)(39*density), turncard.right-densityR,
						(int)(39*density), gameoverlinePaint);
				if (pressQuit) {
					button_red.setBounds(turnButtonLeft);
					button_red.draw(canvas);
				} else {
					button_red.setBounds(turnButtonLeft);
					button_red.draw(canvas);
				}
				if (pressNext) {
					button_green.setBounds(turnButtonRight);
					button_green.draw(canvas);
				} else {
					button_green.setBounds(turnButtonRight);
					button_green.draw(canvas);
				}
				canvas.drawText(textQuit, turnButtonLeft.centerX(),
						turnButtonLeft.centerY() 
						-(confirmPaint.descent()+confirmPaint.ascent())/2f, confirmPaint);
				canvas.drawText(textRestart, turnButtonRight.centerX(),
						turnButtonRight.centerY() 
						-(confirmPaint.descent()+confirmPaint.ascent())/2f, confirmPaint);
				canvas.save();
				canvas.rotate(180,width / 2, height/2);
				if (pressQuit) {
					button_red.setBounds(turnButtonLeft);
					button_red.draw(canvas);
				} else {
					button_red.setBounds(turnButtonLeft);
					button_red.draw(canvas);
				}
				if (pressNext) {
					button_green.setBounds(turnButtonRight);
					button_green.draw(canvas);
				} else {
					button_green.setBounds(turnButtonRight);
					button_green.draw(canvas);
				}
				canvas.drawText(textQuit, turnButtonLeft.centerX(),
						turnButtonLeft.centerY() 
						-(confirmPaint.descent()+confirmPaint.ascent())/2f, confirmPaint);
				canvas.drawText(textRestart, turnButtonRight.centerX(),
						turnButtonRight.centerY() 
						-(confirmPaint.descent()+confirmPaint.ascent())/2f, confirmPaint);
				canvas.restore();
				// The upright text, on blue's side, shows the win text when player is true with
				// checkpoint 6, or when player is false and checkpointCom is not 6. The turned
				// copy for green always gets the other text.
				if ((player==true && checkpoint == 6) || (player==false && checkpointCom != 6)) {
				
					canvas.drawText(textWin, width / 2,
							height / 2 +7*density, winPaint);
					canvas.save();
					canvas.rotate(180, width / 2,
							height / 2);
					canvas.drawText(textLose, width / 2,
							height / 2 +7*density, winPaint);
					canvas.restore();
				} else {
					canvas.drawText(textLose, width / 2,
							height / 2 +7*density, winPaint);
					canvas.save();
					canvas.rotate(180, width / 2,
							height / 2);
					canvas.drawText(textWin, width / 2,
							height / 2 +7*density, winPaint);
					canvas.restore();
				}
			}
		}
	}

	/**
	 * Draws two start arrows (the second six rows below the first), every recorded cell of both
	 * sides and the lines joining consecutive cells. Everything is shifted by the scroll window
	 * into the moving side's map rectangle; markers sit at cell*20*mult + 11*mult and line ends at
	 * (cell+1)*20*mult.
	 */
	private void drawPoints(Canvas canvas) {
		if (player) {
			canvas.drawBitmap(arrow, xArrow*20 * mult + mult * 11
					- source.left, yArrow*20 * mult + mult * 11
					- source.top+destTop.top-2*density, null);
			canvas.drawBitmap(arrow, xArrow*20 * mult + mult * 11
					- source.left, (yArrow+6)*20 * mult + mult * 11
					- source.top+destTop.top-2*density, null);
			for (i = 0; i < xPoints.size(); i++) {
				canvas.drawBitmap(xblue, xPoints.get(i) * 20 * mult + mult * 11
						- source.left, yPoints.get(i) * 20 * mult + mult * 11
						- source.top+destTop.top-2*density, null);
			}
			for (i = 0; i < comxPoints.size(); i++) {
				canvas.drawBitmap(xgreen, comxPoints.get(i) * 20 * mult + mult
						* 11 - source.left, comyPoints.get(i) * 20 * mult
						+ mult * 11 - source.top+destTop.top-2*density, null);
			}
			// linePaint is shared with drawValid and state 4, which recolour it, so blue is set
			// again before the blue trace is drawn.
			linePaint.setColor(getResources().getColor(R.color.blue));
			if (xPoints.size() > 0) {
				for (i = 0; i < xPoints.size() - 1; i++) {
					canvas.drawLine((xPoints.get(i) + 1) * 20 * mult
							- source.left, (yPoints.get(i) + 1) * 20
							* mult - source.top+destTop.top-2*density, (xPoints
							.get(i + 1) + 1) * 20 * mult - source.left,
							(yPoints.get(i + 1) + 1) * 20 * mult
									- source.top+destTop.top-2*density, linePaint);
				}
			}
			linePaint.setColor(getResources().getColor(R.color.green));
			if (comxPoints.size() > 0)
				for (i = 0; i < comxPoints.size() - 1; i++) {
					canvas.drawLine((comxPoints.get(i) + 1) * 20 * mult
							- source.left, (comyPoints.get(i) + 1) * 20
							* mult - source.top+destTop.top-2*density,
							(comxPoints.get(i + 1) + 1) * 20 * mult
									- source.left, (comyPoints.get(i + 1) + 1)
									* 20 * mult - source.top+destTop.top-2*density,
							comlinePaint);
				}
		} else {
			// Same drawing as above, placed in destBottom for the green side's view.
			canvas.drawBitmap(arrow, xArrow*20 * mult + mult * 11
					- source.left, yArrow*20 * mult + mult * 11
					- source.top+destBottom.top-2*density, null);
			canvas.drawBitmap(arrow, xArrow*20 * mult + mult * 11
					- source.left, (yArrow+6)*20 * mult + mult * 11
					- source.top+destBottom.top-2*density, null);
			for (i = 0; i < xPoints.size(); i++) {
				canvas.drawBitmap(xblue, xPoints.get(i) * 20 * mult + mult * 11
						- source.left, yPoints.get(i) * 20 * mult + mult * 11
						- source.top+destBottom.top-2*density, null);
			}
			for (i = 0; i < comxPoints.size(); i++) {
				canvas.drawBitmap(xgreen, comxPoints.get(i) * 20 * mult + mult
						* 11 - source.left, comyPoints.get(i) * 20 * mult
						+ mult * 11 - source.top+destBottom.top-2*density, null);
			}
			linePaint.setColor(getResources().getColor(R.color.blue));
			if (xPoints.size() > 0) {
				for (i = 0; i < xPoints.size() - 1; i++) {
					canvas.drawLine((xPoints.get(i) + 1) * 20 * mult
							- source.left, (yPoints.get(i) + 1) * 20
							* mult - source.top+destBottom.top-2*density, (xPoints
							.get(i + 1) + 1) * 20 * mult - source.left,
							(yPoints.get(i + 1) + 1) * 20 * mult
									- source.top+destBottom.top-2*density, linePaint);
				}
			}
			linePaint.setColor(getResources().getColor(R.color.green));
			if (comxPoints.size() > 0)
				for (i = 0; i < comxPoints.size() - 1; i++) {
					canvas.drawLine((comxPoints.get(i) + 1) * 20 * mult
							- source.left, (comyPoints.get(i) + 1) * 20
							* mult - source.top+destBottom.top-2*density,
							(comxPoints.get(i + 1) + 1) * 20 * mult
									- source.left, (comyPoints.get(i + 1) + 1)
									* 20 * mult - source.top+destBottom.top-2*density,
							comlinePaint);
				}
		}
	}

	/**
	 * Places the validLinemap built by drawValid so that its corner cell lines up with the mover's
	 * cell. For negative speed components the bitmap extends left or up, so its right or bottom
	 * edge is anchored one cell past the current cell. For speed (-2, 1), its left edge lands on
	 * column current-2. Drawn at alpha 80.
	 */
	private void drawValidLineMap(Canvas canvas) {
		// case player
		if (player) {
			// case 1 -
			if (speedX <= 0 && speedY <= 0)
				canvas.drawBitmap(validLinemap, ((currentPosX + 1) * mult * 20
						+ mult * 11 - validLinemap.getWidth() - source.left),
						((currentPosY + 1) * mult * 20
								+ mult * 11 - validLinemap.getHeight() - source.top+destTop.top-2*density),
						trans100);
			// case 2 +
			else if (speedX > 0 && speedY <= 0)
				canvas.drawBitmap(
						validLinemap,
						(currentPosX * mult * 20
								+ mult * 11 - source.left),
						((currentPosY + 1) * mult * 20
								+ mult * 11 - validLinemap.getHeight() - source.top+destTop.top-2*density),
						trans100);
			// case 3 -/+
			else if (speedX <= 0 && speedY > 0)
				canvas.drawBitmap(
						validLinemap,
						((currentPosX + 1) * mult * 20
								+ mult * 11 - validLinemap.getWidth() - source.left),
						(currentPosY * mult * 20
								+ mult * 11 - source.top+destTop.top-2*density),
						trans100);
			// case 4 +
			else
				canvas.drawBitmap(
						validLinemap,
						(currentPosX * mult * 20
								+ mult * 11 - source.left),
						(currentPosY * mult * 20
								+ mult * 11 - source.top+destTop.top-2*density),
						trans100);
		} else {
			// case 1 -
			if (speedComX <= 0 && speedComY <= 0)
				canvas.drawBitmap(validLinemap, ((currentComPosX + 1) * mult
						* 20 + mult * 11 - validLinemap.getWidth() - source.left),
						((currentComPosY + 1) * mult * 20 + mult * 11
								- validLinemap.getHeight() - source.top+destBottom.top-2*density), trans100);
			// case 2 +
			else if (speedComX > 0 && speedComY <= 0)
				canvas.drawBitmap(
						validLinemap,
						(currentComPosX * mult * 20 + mult * 11 - source.left),
						((currentComPosY + 1) * mult * 20
								+ mult * 11 - validLinemap.getHeight() - source.top+destBottom.top-2*density),
						trans100);
			// case 3 -/+
			else if (speedComX <= 0 && speedComY > 0)
				canvas.drawBitmap(
						validLinemap,
						((currentComPosX + 1) * mult * 20
								+ mult * 11 - validLinemap.getWidth() - source.left),
						(currentComPosY * mult * 20
								+ mult * 11 - source.top+destBottom.top-2*density),
						trans100);
			// case 4 +
			else
				canvas.drawBitmap(
						validLinemap,
						(currentComPosX * mult * 20
								+ mult * 11 - source.left),
						(currentComPosY * mult * 20
								+ mult * 11 - source.top+destBottom.top-2*density),
						trans100);
		}
	}

	/**
	 * Puts the top-left of the 3x3 hint bitmap at cell position+speed-1, centring it on the point
	 * the current speed leads to. For example, position 10 with speed 2 covers cells 11 to 13.
	 */
	private void drawValidMap(Canvas canvas) {
		if (player) {
			canvas.drawBitmap(validmap,
					(currentPosX + speedX - 1) * mult * 20 + mult - source.left
							+ destTop.left,
					(currentPosY + speedY - 1) * mult * 20 + mult - source.top
							+ destTop.top, null);
		} else {
			canvas.drawBitmap(validmap,
					(currentComPosX + speedComX - 1) * mult * 20 + mult - source.left
							+ destBottom.left,
					(currentComPosY + speedComY - 1) * mult * 20 + mult - source.top
							+ destBottom.top, null);
		}
	}

	/**
	 * Updates the scroll window once per frame. It applies and decays momentum, clamps the window
	 * to the map, sizes the minimap frame, snaps the window to whole fullmap pixels and, during a
	 * move, recomputes the line end points.
	 */
	private void offset() {
		// With no finger down, the velocity shrinks by one pixel per frame toward zero, which
		// makes a released drag coast to a stop.
		if (touched == 0) {
			if (moveX > 0) {
				moveX -= 1;
			} else if (moveX < 0) {
				moveX += 1;
			}
			if (moveY > 0) {
				moveY -= 1;
			} else if (moveY < 0) {
				moveY += 1;
			}
		}
		source.offset((int) -moveX, (int) -moveY);

		// A minimap jump is applied for exactly one frame and then cleared.
		if (touched == 2) {
			touched = 0;
			moveX = moveY = 0;
		}

		// Clamping also zeroes the velocity on that axis, so momentum does not keep pushing
		// against the edge.
		if (source.left < 0) {
			source.offset(-source.left, 0);
			moveX = 0;
		}
		if (source.top < 0) {
			source.offset(0, -source.top);
			moveY = 0;
		}
		if (source.right > mapsize * mult) {
			source.offset((int) (mapsize * mult - source.right), 0);
			moveX = 0;
		}
		if (source.bottom > mapsize * mult) {
			source.offset(0, (int) (mapsize * mult - source.bottom));
			moveY = 0;
		}
		
		// The minimap frame is the window divided by divider. For example, source.left 900 gives
		// 900/8.8 ≈ 102 px right of the minimap's left edge.
		border.set(Math.round(littlemapRectBottom.left + source.left/divider),
					Math.round(littlemapRectBottom.top + source.top/divider),
					Math.round(littlemapRectBottom.left + source.right/divider),
					Math.round(littlemapRectBottom.top + source.bottom/divider));

		// Snapping keeps markers, which are placed with source, aligned with the map bitmap, which
		// is drawn with scaleSource. For example, at mult 4.5, left 100 has remainder 1, so
		// scaleSource.left is 22 and source.left becomes 99 = 22*4.5.
		offsetRect.left = (int) (source.left %mult);
		offsetRect.top = (int) (source.top %mult);
		offsetRect.right = (int) (source.right %mult);
		offsetRect.bottom = (int) (source.bottom %mult);
		scaleSource.left = (int) (source.left/mult);
		scaleSource.top = (int) (source.top/mult);
		scaleSource.right = (int) (source.right/mult);
		scaleSource.bottom = (int) (source.bottom/mult);
		source.left -= offsetRect.left;
		source.top -= offsetRect.top;
		source.right -= offsetRect.right;
		source.bottom -= offsetRect.bottom;

		// During the animation the end points are recomputed each frame so the growing line
		// follows any scrolling. mult*10 is half of a 20*mult cell.
		if (gamePlay == 4) {
			if (player) {
				lineStartX = (int) ((lastPosX * 20 * mult + mult*10) - source.left+destTop.left);
				lineStartY = (int) ((lastPosY * 20 * mult + mult*10) - source.top+destTop.top);
				lineEndX = (int) ((currentPosX * 20 * mult + mult*10) - source.left+destTop.left);
				lineEndY = (int) ((currentPosY * 20 * mult + mult*10) - source.top+destTop.top);
				lineStartComX = (int) ((lastComPosX * 20 * mult + mult*10) - source.left+destTop.left);
				lineStartComY = (int) ((lastComPosY * 20 * mult + mult*10) - source.top+destTop.top);
				lineEndComX = (int) ((currentComPosX * 20 * mult + mult*10) - source.left+destTop.left);
				lineEndComY = (int) ((currentComPosY * 20 * mult + mult*10) - source.top+destTop.top);
			} else {
				lineStartX = (int) ((lastPosX * 20 * mult + mult*10) - source.left+destBottom.left);
				lineStartY = (int) ((lastPosY * 20 * mult + mult*10) - source.top+destBottom.top);
				lineEndX = (int) ((currentPosX * 20 * mult + mult*10) - source.left+destBottom.left);
				lineEndY = (int) ((currentPosY * 20 * mult + mult*10) - source.top+destBottom.top);
				lineStartComX = (int) ((lastComPosX * 20 * mult + mult*10) - source.left+destBottom.left);
				lineStartComY = (int) ((lastComPosY * 20 * mult + mult*10) - source.top+destBottom.top);
				lineEndComX = (int) ((currentComPosX * 20 * mult + mult*10) - source.left+destBottom.left);
				lineEndComY = (int) ((currentComPosY * 20 * mult + mult*10) - source.top+destBottom.top);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Takes the same monitor that quitGame locks.
		synchronized (getHolder()) {
			pressX = (int) event.getX();
			pressY = (int) event.getY();
			// Reassigns cardBoundsBig and dest on every touch, so afterwards they refer to the
			// moving side's card and map rectangles.
			if (player) {
				cardBoundsBig = cardBoundsTop;
				dest=destTop;
			} else {
				cardBoundsBig = cardBoundsBottom;
				dest=destBottom;
			}
			if (!gameOver) {
				if (gamePlay > 2) {
					if (cardBoundsBig.contains(pressX, pressY)) {
						switch (event.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
							// A finger down stops the momentum decay in offset.
							touched = 1;
							break;
						case MotionEvent.ACTION_UP:
							// Converts the touch to a grid cell: the screen point is turned into
							// map coordinates via source and dest, then divided by the cell size
							// 20*mult. Every ACTION_UP inside the card takes this path, so a drag
							// ending here also picks the cell under the finger. While a move is
							// drawn (state 4) no cell is picked, so the mover cannot move again.
							fieldX = (int) ((source.left - dest.left + pressX) / (20f * mult));
							fieldY = (int) ((source.top - dest.top + pressY) / (20f * mult));
							Log.i("field:",  "x: "+String.valueOf(fieldX)+" y: "+String.valueOf(fieldY));
							if (player) {
								// The pick must lie within one cell of position plus speed on each
								// axis; for example, position 10 with speed 2 accepts fieldX 11,
								// 12 or 13. On the first move the cell value must be above 2, and
								// afterwards above 0.
								if (gamePlay == 3 && (currentPosX - fieldX + speedX) >= -1
										&& (currentPosX - fieldX + speedX) <= 1
										&& (currentPosY - fieldY + speedY) >= -1
										&& (currentPosY - fieldY + speedY) <= 1
										&& ((currentTurn == 0 && CurrentTrack.list[fieldX][fieldY] > 2 || currentTurn > 0
												&& CurrentTrack.list[fieldX][fieldY] > 0))) {
									lastX = fieldX;
									lastY = fieldY;
									selectRound = true;
									setConfirm(player, true);
								}
							} else {
								if (gamePlay == 3 && (currentComPosX - fieldX + speedComX) >= -1
										&& (currentComPosX - fieldX + speedComX) <= 1
										&& (currentComPosY - fieldY + speedComY) >= -1
										&& (currentComPosY - fieldY + speedComY) <= 1
										&& ((currentComTurn == 0 && CurrentTrack.list[fieldX][fieldY] > 2 || currentComTurn > 0
												&& CurrentTrack.list[fieldX][fieldY] > 0))) {
									lastComX = fieldX;
									lastComY = fieldY;
									selectRound = true;
									setConfirm(player, true);
								}
							}

							touched = 0;
							break;
						case MotionEvent.ACTION_MOVE:
							// The drag delta is measured from the previous event's position, which
							// is saved after every event handled while gamePlay is above 2.
							moveX = (pressX - histX);
							moveY = (pressY - histY);
							break;
						}
					} else if ((cardBoundsBottomLeft.contains(pressX, pressY) && player)
							|| (cardBoundsTopRight.contains(pressX,pressY) && player==false)) {
						// Recentres the view on the tapped minimap point. For example, with the
						// frame centre at 100 and a tap at 150, moveX is round(-50*8.8) = -440,
						// and offset shifts source right by 440 px, which is 50 minimap px.
						if (touched ==0) {
							if (player) {
								moveX = Math.round((border.centerX() - pressX)*divider);
								moveY = Math.round((border.centerY() - pressY)*divider);
							} else {
								// Green's minimap is drawn turned 180 degrees, so the tap is
								// mirrored through the screen size before the same calculation.
								moveX = Math.round((border.centerX() + pressX - width)*divider);
								moveY = Math.round((border.centerY() + pressY - height)*divider);
							}
							touched=2;
						}
					} else if ((cardBoundsBottomRight.contains(pressX, pressY) && player) || (cardBoundsTopLeft.contains(pressX,pressY) && player==false)) {
						// Confirming commits the picked cell: the old position becomes last, the
						// speed becomes the difference, checkpoints advance, and the animation
						// state starts.
						if (selectRound) {
							selectRound = false;
							gamePlay = 4;
							setConfirm(player, false);
							if (player) {
								lastPosX = currentPosX;
								lastPosY = currentPosY;
								currentPosX = lastX;
								currentPosY = lastY;
								speedX = currentPosX - lastPosX;
								speedY = currentPosY - lastPosY;
								// The checkpoint chain advances only in order 3, 4, 5, 6; any cell
								// valued 3 resets it to 3. Reaching 6 after 5 turns on the
								// game-over overlay at once.
								if (CurrentTrack.list[currentPosX][currentPosY] == 3)
									checkpoint = 3;
								else if (CurrentTrack.list[currentPosX][currentPosY] == 4
										&& checkpoint == 3)
									checkpoint = 4;
								else if (CurrentTrack.list[currentPosX][currentPosY] == 5
										&& checkpoint == 4)
									checkpoint = 5;
								else if (CurrentTrack.list[currentPosX][currentPosY] == 6
										&& checkpoint == 5) {
									checkpoint = 6;
									setTrans(true);
									gameOver = true;
								}
								// These values are replaced on the next frame, because offset
								// recomputes the line end points whenever gamePlay is 4.
								lineStartX = (int) (lastPosX * 20 * mult + mult
										- source.left + dest.left);
								lineStartY = (int) (lastPosY * 20 * mult + mult
										- source.top + dest.top);
								lineEndX = (int) (currentPosX * 20 * mult
										+ mult - source.left + dest.left);
								lineEndY = (int) (currentPosY * 20 * mult
										+ mult - source.top + dest.top);
								currentTurn++;
							} else {
								lastComPosX = currentComPosX;
								lastComPosY = currentComPosY;
								currentComPosX = lastComX;
								currentComPosY = lastComY;
								speedComX = currentComPosX - lastComPosX;
								speedComY = currentComPosY - lastComPosY;
								if (CurrentTrack.list[currentComPosX][currentComPosY] == 3)
									checkpointCom = 3;
								else if (CurrentTrack.list[currentComPosX][currentComPosY] == 4
										&& checkpointCom == 3)
									checkpointCom = 4;
								else if (CurrentTrack.list[currentComPosX][currentComPosY] == 5
										&& checkpointCom == 4)
									checkpointCom = 5;
								else if (CurrentTrack.list[currentComPosX][currentComPosY] == 6
										&& checkpointCom == 5) {
									checkpointCom = 6;
									setTrans(true);
									gameOver = true;
								}
								lineStartComX = (int) (lastComPosX* 20* mult + mult- source.left + dest.left);
								lineStartComY = (int) (lastComPosY* 20* mult + mult- source.top + dest.top);
								lineEndComX = (int) (currentComPosX* 20* mult + mult- source.left + dest.left);
								lineEndComY = (int) (currentComPosY* 20
										* mult + mult - source.top + dest.top);
								currentComTurn++;
							}
							Log.i("Com Position:",
									"x: " + String.valueOf(currentComPosX)
											+ " y: "
											+ String.valueOf(currentComPosY));
							// Starts the clock for the state 4 animation.
							startTime = System.currentTimeMillis();
						}
					}
					histX = pressX;
					histY = pressY;
				}
			} else {
				// In game-over mode a button fires only when ACTION_DOWN and ACTION_UP both land
				// on it.
				if (turnButtonLeft.contains(pressX, pressY)) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						pressQuit = true;
						break;
					case MotionEvent.ACTION_UP:
						if (pressQuit)
							quitGame();
						break;
					}
				} else if (turnButtonRight.contains(pressX, pressY)) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						pressNext = true;
						break;
					case MotionEvent.ACTION_UP:
						if (pressNext) {
							// Next moves on to the following track only after a blue win on a
							// track other than 9 whose next track the track list does not lock.
							// After a loss it restarts the same track. Otherwise it does nothing.
							if (checkpoint == 6
									&& CurrentTrack.track != 9 && !MainActivity.locked(CurrentTrack.track + 1)) {
								restart = true;
								quitGame();
							} else if (checkpoint != 6) {
								pauseThread();
								((GameActivityTwo) context).restart();
							}
						}
						break;
					}
				}
			}
			// Every ACTION_UP clears the press flags and the drag state, whichever branch handled
			// the event. A minimap jump (touched 2) is left for offset to apply and clear.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				pressNext = false;
				pressQuit = false;
				if (touched != 2) {
					touched = 0;
				}
			}
		}
		return true;
	}

	/**
	 * Appends the moving side's position to its point list. It then paints both sides' current
	 * markers and last segments onto littlemap, which keeps every stroke. Minimap coordinates are
	 * cell*20*mult/divider; at mult 4.5, that is about 10.2 px per cell, with lines through the
	 * cell centres.
	 */
	private void drawAllMissing() {
		if (player) {
			xPoints.add(currentPosX);
			yPoints.add(currentPosY);
		} else {
			comxPoints.add(currentComPosX);
			comyPoints.add(currentComPosY);
		}
		Canvas miniCanvas = new Canvas(littlemap);
		miniCanvas.drawBitmap(minixblue, 
				currentPosX*20*mult/divider,
				currentPosY*20*mult/divider,
				null);
		miniCanvas.drawLine(
				(float) ((lastPosX + 0.5)*20*mult/divider),
				(float) ((lastPosY + 0.5)*20*mult/divider),
				(float) ((currentPosX + 0.5)*20*mult/divider),
				(float) ((currentPosY + 0.5)*20*mult/divider),
				minilinePaint);
		miniCanvas.drawBitmap(minixgreen, 
				currentComPosX*20*mult/divider,
				currentComPosY*20*mult/divider,
				null);
		miniCanvas.drawLine(
				(float) ((lastComPosX + 0.5)*20*mult/divider),
				(float) ((lastComPosY + 0.5)*20*mult/divider),
				(float) ((currentComPosX + 0.5)*20*mult/divider),
				(float) ((currentComPosY + 0.5)*20*mult/divider),
				minicomlinePaint);
	}

	/**
	 * Sets an 11-cell window around position plus speed, then clamps and snaps it via offset. For
	 * example, at density 22.5 with position 10 and speed 0, left = 5*90-25 = 425 and right =
	 * 16*90-25 = 1415.
	 */
	private void setRightPosition() {
		source.set((int) ((currentPosX - 5 + speedX) * density *4 - 25f),
				(int) ((currentPosY - 5 + speedY) * density * 4 - 25f),
				(int) ((currentPosX + 6 + speedX) * density * 4 - 25f),
				(int) ((currentPosY + 6 + speedY) * density * 4 - 25f));
		offset();
	}

	/**
	 * Full alpha marks the button as active and 100 dims it. The player parameter hides the field of
	 * the same name.
	 */
	private void setConfirm(boolean player, boolean enabled) {
		// Blue uses button_blue with confirmPaint, and green uses button_green with
		// confirmPaintCom. The game-over labels also use confirmPaint, so the blue alpha affects
		// them too.
		if (player) {
			if (enabled) {
				button_blue.setAlpha(255);
				confirmPaint.setAlpha(255);
			} else {
				button_blue.setAlpha(100);
				confirmPaint.setAlpha(100);
			}
		} else {
			if (enabled) {
				button_green.setAlpha(255);
				confirmPaintCom.setAlpha(255);
			} else {
				button_green.setAlpha(100);
				confirmPaintCom.setAlpha(100);
			}
		}

	}

	/**
	 * Rebuilds the hints for the side to move. It colours each of the 3x3 cells around position
	 * plus speed in validmap, sets turnValid if any cell is allowed, and redraws validLinemap with
	 * the speed line and marker. Leaving the 0 to 43 grid sets setGameOver instead.
	 */
	private void drawValid() {
		turnValid = false;
		Canvas validCanvas = new Canvas(validmap);
		validCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		if (player) {
			// Only when the whole 3x3 area fits inside indices 0 to 43 are its cells tested;
			// otherwise setGameOver is set and validmap stays cleared.
			if ((currentPosX + speedX - 1) >= 0
					&& (currentPosX + speedX + 1) <= 43
					&& (currentPosY + speedY - 1) >= 0
					&& (currentPosY + speedY + 1) <= 43)
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						valid.offsetTo((int) (density * 4 * i),
								(int) (density * 4 * j));
						// On the first move, speed is still 0 and only cells valued 6 count.
						// Later, any cell valued above 1 counts. Each allowed cell is painted
						// validPaint and makes turnValid true.
						if ((currentTurn == 0 && CurrentTrack.list[currentPosX
								- 1 + i][currentPosY - 1 + j] == 6)
								|| (currentTurn > 0 && CurrentTrack.list[currentPosX
										- 1 + i + speedX][currentPosY - 1 + j
										+ speedY] > 1)) {
							validCanvas.drawRect(valid, validPaint);
							turnValid = true;
						} else {
							// Cells that are not allowed get a colour only if the first-move value
							// is above 6, or a later value is not 1. The colour is orange when the
							// cell at the unshifted position is 1, and invalidPaint otherwise; all
							// other cells stay clear.
							if ((currentTurn == 0 && CurrentTrack.list[currentPosX
									- 1 + i][currentPosY - 1 + j] >= 6)
									|| (currentTurn > 0 && CurrentTrack.list[currentPosX
											- 1 + i + speedX][currentPosY - 1
											+ j + speedY] != 1)) {
								if (CurrentTrack.list[currentPosX - 1 + i][currentPosY
										- 1 + j] == 1)
									validCanvas.drawRect(valid, orangePaint);
								else
									validCanvas.drawRect(valid, invalidPaint);
							}
						}
					}
				}
			else
				setGameOver = true;
			absSpeedX = Math.abs(speedX);
			absSpeedY = Math.abs(speedY);

		} else {
			if ((currentComPosX + speedComX - 1) >= 0
					&& (currentComPosX + speedComX + 1) <= 43
					&& (currentComPosY + speedComY - 1) >= 0
					&& (currentComPosY + speedComY + 1) <= 43)
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						valid.offsetTo((int) (density * 4 * i),
								(int) (density * 4 * j));
						if ((currentComTurn == 0 && CurrentTrack.list[currentComPosX
								- 1 + i][currentComPosY - 1 + j] == 6)
								|| (currentComTurn > 0 && CurrentTrack.list[currentComPosX
										- 1 + i + speedComX][currentComPosY - 1 + j
										+ speedComY] > 1)) {
							validCanvas.drawRect(valid, validPaint);
							turnValid = true;
						} else {
							if ((currentComTurn == 0 && CurrentTrack.list[currentComPosX
									- 1 + i][currentComPosY - 1 + j] >= 6)
									|| (currentComTurn > 0 && CurrentTrack.list[currentComPosX
											- 1 + i + speedComX][currentComPosY - 1
											+ j + speedComY] != 1)) {
								if (CurrentTrack.list[currentComPosX - 1 + i][currentComPosY
										- 1 + j] == 1)
									validCanvas.drawRect(valid, orangePaint);
								else
									validCanvas.drawRect(valid, invalidPaint);
							}
						}
					}
				}
			else
				setGameOver = true;
			absSpeedX = Math.abs(speedComX);
			absSpeedY = Math.abs(speedComY);
		}

		// The bitmap spans the speed plus one cell on each axis. For example, speed (2, -1) at
		// mult 4.5 gives 270 by 180 px.
		validLinemap = Bitmap.createBitmap((int) ((absSpeedX + 1) * mult * 20),
				(int) ((absSpeedY + 1) * mult * 20),
				Bitmap.Config.ARGB_8888);
		Canvas validLineCanvas = new Canvas(validLinemap);
		validLineCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);

		if (player) {
			linePaint.setColor(getResources().getColor(R.color.blue));
			// 1. Quadrant -
			if (speedX <= 0 && speedY <= 0) {
				validLineCanvas.drawLine(mult * 10, mult * 10, absSpeedX* mult
						* 20 + mult * 10, absSpeedY * mult * 20 + mult * 10,
						linePaint);
				validLineCanvas.drawBitmap(xblue, 0, 0, null);
			}
			// 2. Quadrant +
			else if (speedX > 0 && speedY <= 0) {
				validLineCanvas.drawLine(mult * 10, absSpeedY* mult * 20 + mult
						* 10, absSpeedX * mult * 20 + mult * 10, mult * 10,
						linePaint);
				validLineCanvas.drawBitmap(xblue, speedX * mult * 20, 0, null);
			}
			// 3. Quadrant -/+
			else if (speedX <= 0 && speedY > 0) {
				validLineCanvas.drawLine(absSpeedX* mult * 20 + mult * 10, mult
						* 10, mult * 10, absSpeedY * mult * 20 + mult * 10,
						linePaint);
				validLineCanvas.drawBitmap(xblue, 0, speedY * mult * 20, null);
			}
			// 4. Quadrant +
			else {
				validLineCanvas.drawLine(mult * 10, mult * 10, absSpeedX* mult
						* 20 + mult * 10, absSpeedY * mult * 20 + mult * 10,
						linePaint);
				validLineCanvas.drawBitmap(xblue, speedX * mult * 20, speedY
						* mult * 20, null);
			}
		} else {
			linePaint.setColor(getResources().getColor(R.color.green));
			// 1. Quadrant -
			if (speedComX <= 0 && speedComY <= 0) {
				validLineCanvas.drawLine(mult * 10, mult * 10, absSpeedX* mult
						* 20 + mult * 10, absSpeedY * mult * 20 + mult * 10,
						linePaint);
				validLineCanvas.drawBitmap(xgreen, 0, 0, null);
			}
			// 2. Quadrant +
			else if (speedComX > 0 && speedComY <= 0) {
				validLineCanvas.drawLine(mult * 10, absSpeedY* mult * 20 + mult
						* 10, absSpeedX * mult * 20 + mult * 10, mult * 10,
						linePaint);
				validLineCanvas.drawBitmap(xgreen, speedComX * mult * 20, 0,
						null);
			}
			// 3. Quadrant -/+
			else if (speedComX <= 0 && speedComY > 0) {
				validLineCanvas.drawLine(absSpeedX* mult * 20 + mult * 10, mult
						* 10, mult * 10, absSpeedY * mult * 20 + mult * 10,
						linePaint);
				validLineCanvas.drawBitmap(xgreen, 0, speedComY * mult * 20,
						null);
			}
			// 4. Quadrant +
			else {
				validLineCanvas.drawLine(mult * 10, mult * 10, absSpeedX* mult
						* 20 + mult * 10, absSpeedY * mult * 20 + mult * 10,
						linePaint);
				validLineCanvas.drawBitmap(xgreen, speedComX * mult * 20,
						speedComY * mult * 20, null);
			}
		}
	}

	/**
	 * Stops the loop flag, then either advances CurrentTrack.track and asks the activity to
	 * restart, or finishes the activity.
	 */
	public void quitGame() {
		synchronized (surfaceHolder) {
			pauseThread();
			if (restart) {
				CurrentTrack.track = CurrentTrack.track + 1;
				((GameActivityTwo) context).restart();
			} else
				((Activity) context).finish();
		}

	}

	/**
	 * Scans rows top to bottom for the first cell valued 1. The arrow points right if the cell to
	 * its right is 6. Green starts 1 to 3 rows below that cell, blue in one of the two other rows,
	 * and a random side moves first.
	 */
	private void setStartPosition() {
		for (y = 0; y < CurrentTrack.height; y++) {
			for (x = 0; x < CurrentTrack.width; x++) {
				if (CurrentTrack.list[x][y] == 1) {
					if (CurrentTrack.list[x+1][y] == 6)
						arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right);
					else 
						arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left);
					xArrow = x-1;
					yArrow = y-1;
					Random random = new Random();
					// Blue never shares green's cell: comIndex 0 gives blue row y+2 or y+3, 1
					// gives y+1 or y+3, and 2 gives y+1 or y+2.
					comIndex = random.nextInt(3);
					
					currentComPosX = x;
					currentComPosY = y + 1 + comIndex;
					int laneChoice = random.nextInt(2);
					switch (comIndex) {
					case 0:
						currentPosY = y + 2 + laneChoice;
						break;
					case 1:
						currentPosY = y + 1 + laneChoice * 2;
						break;
					case 2:
						currentPosY = y + 1 + laneChoice;
						break;
					}
					currentPosX = x;
					xPoints.add(currentPosX);
					yPoints.add(currentPosY);
					comxPoints.add(x);
					comyPoints.add(y+1+comIndex);
					// The window is placed around blue's start even when green is then chosen to
					// move first.
					setRightPosition();
					lastPosX = lastX = currentPosX;
					lastPosY = lastY = currentPosY;
					lastComPosX = lastComX = currentComPosX;
					lastComPosY = lastComY = currentComPosY;
					player = random.nextBoolean();

					Log.i("Player:",String.valueOf(player));
					Log.i("Source Start:", "Left:"
							+ String.valueOf(source.left) 
							+ " Top:" + String.valueOf(source.top)
							+ " Right:" + String.valueOf(source.right)+ " Buttom:" + String.valueOf(source.bottom));	
					Log.i("Player Position:",
							"x: " + String.valueOf(currentPosX) + " y: "
									+ String.valueOf(currentPosY));
					Log.i("Com Position:",
							"x: " + String.valueOf(currentComPosX) + " y: "
									+ String.valueOf(currentComPosY));
					return;
				}
			}
		}
	}

	/**
	 * Only clears the running flag; it does not wait for the thread to end.
	 */
	public void pauseThread() {
		gameLoopThread.setRunning(false);

	}

	/**
	 * Starts a new thread object, because the previous one cannot be started again.
	 */
	public void resumeThread() {
		gameLoopThread = new GameLoopThreadTwo(this);
		gameLoopThread.setRunning(true);
		gameLoopThread.start();
	}

	public void setTrans(boolean trans) {
		this.trans = trans;
	}

	/**
	 * Paints one pixel per cell: orange for value 1, the track colour for values above 1, and
	 * white otherwise. It then scales the result to 880 px without filtering, so cells stay
	 * hard-edged blocks, and lays grid44 over it.
	 */
	public void setmap() {
		for (y = 0; y < CurrentTrack.height; y++) {
			for (x = 0; x < CurrentTrack.width; x++) {
				if (CurrentTrack.list[x][y] == 1)
					map.setPixel(x, y,
							getResources().getColor(R.color.orange));
				else if (CurrentTrack.list[x][y] > 1)
					map.setPixel(x, y, GameActivityTwo.trackColorId);
				else
					map.setPixel(x, y,
							getResources().getColor(R.color.white));
			}
		}
		fullmap = Bitmap.createScaledBitmap(map, mapsize, mapsize, false);
		Canvas fullmapCanvas = new Canvas(fullmap);
		fullmapCanvas.drawBitmap(grid44, 0, 0, null);
		// Re-applies the hint colours from GameActivityTwo, since this public method can run again
		// after loadData.
		validPaint.setColor(GameActivityTwo.trackColorIdPri);
		invalidPaint.setColor(GameActivityTwo.trackColorIdSec);
	}
}
