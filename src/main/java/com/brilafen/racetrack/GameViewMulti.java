/*
 * Runs one player's side of a two-player, turn-based race on a grid of track fields, and exchanges
 * moves through the Google Play Games turn-based multiplayer API. Each repaint goes through
 * onDraw, which steps a state machine held in gamePlay: 1 waits, 2 zooms in, 3 takes the player's
 * move and 4 plays back the moves, with comCase stepping through this player's line and then the
 * opponent's. onTouchEvent pans the board, jumps through the minimap, picks a field in the
 * reachable 3x3 square and, on confirm, sends the new position with takeTurn; updateMatch starts
 * the playback of the opponent's reply. The fields source, scaleSource and border hold the visible
 * window, so offset must run in a frame before anything is drawn against source. Wins and losses
 * change a static coin total that is written to app state and submitted to a leaderboard.
 */
package com.brilafen.racetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdatedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;
import java.util.Random;

/**
 * Registered as a match-update listener, but its callback is empty, so an opponent's move reaches
 * this view only through a call to updateMatch.
 */
public class GameViewMulti extends SurfaceView implements OnTurnBasedMatchUpdatedListener {
	
	Context context;
	
	/**
	 * Copied once at construction; every layout rect below is derived from width through density.
	 */
	int width = CurrentTrack.screenWidth;
	int height = CurrentTrack.screenHeight ;
	
	/**
	 * Layout unit of width/48; the board starts 2 units in and is 44 units wide, so it fills the
	 * width less a 2-unit margin on each side.
	 */
	float density;
	int densityR; //Rounded density
	/**
	 * One track field is 20 * mult = 4 * density screen pixels; with density 15 (720 px wide) a
	 * field is 60 px.
	 */
	float mult; 
	/**
	 * Screen-scale map pixels per minimap pixel; it works out to 880 * (density/5) / (20 *
	 * density) = 8.8 at every screen width.
	 */
	float divider;
	
	private GameLoopThreadMulti gameLoopThread;
	SurfaceHolder surfaceHolder;
	/**
	 * 1 waiting for the opponent, 2 zoom-in animation, 3 this player's input, 4 playback of moves.
	 */
	public int gamePlay = 1;
	/**
	 * Substep of gamePlay 4: 1 grows own line, 2 waits for the opponent, 3 shows the opponent's X,
	 * 4 grows the opponent's line, 5 decides whether play goes on, 6 shows the lost position.
	 */
	public int comCase = 1;
	/**
	 * Progress of a growing line, from 0 to 50; the line is full at 50, 500 ms after its start.
	 */
	public int lineCounter = 0;
	/**
	 * Shared loop indices: x and y are used by setStartPosition and setmap, i by drawPoints, while
	 * drawValid declares its own i and j.
	 */
	int x, y, i, j;
	int sourceborder = 2;
	
	/**
	 * Count of confirmed moves; 0 switches drawValid and the field check in onTouchEvent to the
	 * start-line rules.
	 */
	int currentTurn = 0;
	int currentPosX, currentPosY, lastPosX, lastPosY;
	int currentComPosX, currentComPosY, lastComPosX, lastComPosY;
	int lineStartX, lineStartY, lineEndX, lineEndY, lineStartComX, lineStartComY, lineEndComX, lineEndComY;
	/**
	 * Fields this player has passed through, in order; drawPoints joins consecutive entries with
	 * lines.
	 */
	ArrayList<Integer> xPoints = new ArrayList<Integer>();
	ArrayList<Integer> yPoints = new ArrayList<Integer>();
	/**
	 * Fields the opponent has passed through, appended by setStartPosition and drawAllMissing.
	 */
	ArrayList<Integer> comxPoints = new ArrayList<Integer>();
	ArrayList<Integer> comyPoints = new ArrayList<Integer>();

	/**
	 * Set when a phase starts; onDraw measures elapsed playback time from it in counter.
	 */
	long startTime = 0;
	long endTime = 0;
	long counter; 
	
	long lastTime = System.currentTimeMillis();
	long nowTime = System.currentTimeMillis();
	long fps = 0;
	
	/**
	 * Field one column left and one row up from the first start cell; drawPoints draws the arrow
	 * there and six rows lower.
	 */
	int xArrow, yArrow;
	
	/**
	 * source is the visible window in screen-scale map pixels, scaleSource the same window in
	 * fullmap pixels, offsetRect the remainder offset removes, border the matching frame on the
	 * minimap.
	 */
	Rect source, scaleSource, offsetRect, border;
	BitmapFactory.Options purg = new BitmapFactory.Options();
	
	Paint fpsTextPaint = new Paint();
	Paint topborderPaint = new Paint();
	Paint borderPaint = new Paint();
	Paint dialogPaint = new Paint();
	Paint greyPaint = new Paint();
	Paint validPaint = new Paint();
	Paint invalidPaint = new Paint();
	Paint orangePaint = new Paint();
	Paint confirmPaint = new Paint();
	Paint giveUpPaint = new Paint();
	Paint winPaint = new Paint();
	Paint turnPaint = new Paint();
	Paint coinPaint = new Paint();
	Paint coinPaintB = new Paint();
	Paint linePaint = new Paint();
	Paint comlinePaint = new Paint();
	Paint minilinePaint = new Paint();
	Paint minicomlinePaint = new Paint();
	Paint gameoverlinePaint = new Paint();
	Paint wintextPaint = new Paint();
	Paint trans100 = new Paint();
	
	Rect dest;
	Rect turncard;
	Rect turnButtonLeft;
	Rect turnButtonRight;
	Rect valid;
	Rect validLineRect;
	Rect littlemapRect;
	Rect cardBoundsFirst;
	Rect cardBoundsBig;
	Rect cardBoundsBigger;
	Rect cardBoundsLeft;
	Rect cardBoundsRight1;
	Rect cardBoundsRight2;
	Rect gameOverRect;
	Rect topBorder;
	Rect moveRect;
	
	NinePatchDrawable card;
	NinePatchDrawable cardedge;
	NinePatchDrawable button_green;
	NinePatchDrawable button_red;
	Bitmap grid44;
	Bitmap fullmap;
	Bitmap map;
	Bitmap xred;
	Bitmap xgreen;
	Bitmap xblue;
	Bitmap minixred;
	Bitmap minixgreen;
	Bitmap minixblue;
	Bitmap center;
	Bitmap movemap;
	Bitmap scalemap;
	Bitmap littlemap;
	Bitmap validmap;
	Bitmap validLinemap;
	Bitmap coins;
	Bitmap load;
	Bitmap arrow;
	
	float position;
	
	/**
	 * 0 no finger on the board, 1 finger down on the board, 2 a minimap jump waiting for offset to
	 * apply it once.
	 */
	int touched;
	/**
	 * histX and histY hold the previous touch position; moveX and moveY are the scroll applied to
	 * source in each frame.
	 */
	float histX, histY, moveX, moveY;
	/**
	 * move shows the recentre button once the view was dragged; trans dims the screen for the
	 * result card.
	 */
	boolean move, trans; 
	/**
	 * True while a field is picked but not yet confirmed; it enables the confirm button's action.
	 */
	boolean selectRound;
	/**
	 * Set by drawValid when any of the nine fields is reachable; comCase 5 ends the game when it
	 * is false.
	 */
	boolean turnValid;
	boolean pressMove, pressNext, pressQuit;
	boolean restart;
	/**
	 * cut marks crossing the finish before checkpoint 5, canceled picks the given-up texts,
	 * setGameOver is raised by drawValid when the reachable square leaves the track.
	 */
	boolean gameOver, cut, canceled, setGameOver;
	int absSpeedX, absSpeedY;
	int lastX, lastY, speedX, speedY;
	/**
	 * Progress through track values 3, 4, 5 and then 6; only 6 counts as a win.
	 */
	int checkpoint;
	
	int pressX, pressY;
	int fieldX, fieldY;
	
	RaceTurn mTurnData;
    TurnBasedMatch match;
    GameHelper gamehelper;
	
	/**
	 * Side of fullmap in pixels; 880 / 20 gives 44 fields of 20 px each.
	 */
	final int mapsize = 880;

	String textConfirm, textNext, textRestart, textComputer, textTurn;
	String textWin, textOk, textQuit, textGiveUp, wintext_1, wintext_2, winCoinsText, waitPlayer;
	String textGameOver, loseCoinsText, coinText, gameovertext_1, gameovertext_2, gameovertext_3, gameovertext_canceled, given_up;
	
	public GameViewMulti(Context context, TurnBasedMatch match, GameHelper gamehelper) {
		super(context);
		this.context = context;
		this.match = match;
		this.gamehelper = gamehelper;
		loadData(match);
	}

	public void loadData (TurnBasedMatch match) {
		
		// With width 720: density 15, densityR 15, mult 3, divider 8.8.
		density = width / 48f;
		densityR = Math.round(density);
		mult = density / 5;
		divider = mapsize * mult/(density*20);
		
		Log.i("Density:", String.valueOf(density));
		Log.i("DensityR:", String.valueOf(densityR));
		Log.i("Mult:", String.valueOf(mult));
		Log.i("Density * 2:", String.valueOf(density*2));
		Log.i("Divider:", String.valueOf(divider));
		
		card = (NinePatchDrawable) getResources().getDrawable(R.drawable.card);
		cardedge = (NinePatchDrawable) getResources().getDrawable(R.drawable.cardedge);
		button_green = (NinePatchDrawable) getResources().getDrawable(R.drawable.btn_green);
		button_red = (NinePatchDrawable) getResources().getDrawable(R.drawable.btn_red);
		
		// The board card spans most of the top of the screen; the minimap card, confirm button and
		// turn card sit below it, between 47 and 69 density units.
		cardBoundsFirst = new Rect (0, 0, (int) (width - 2 * density), (int) (46 * density));
		cardBoundsBig = new Rect (densityR, densityR, width - densityR, width - densityR);
		cardBoundsBigger = new Rect (0, 0, width , width);
		cardBoundsLeft = new Rect (densityR, (int) (47 * density), (int) (23 * density), (int) (69 * density));
		littlemapRect = new Rect ((int) (2 * density), (int) (48 * density), (int) (22 * density), (int) (68 * density));
		
		cardBoundsRight1 = new Rect (width / 2 + densityR, (int) (50 * density), width - densityR, (int) (58 * density));
		cardBoundsRight2 = new Rect (width / 2 + densityR, (int) (60 * density), width - densityR, (int) (68 * density));
		
		turncard = new Rect ((int) (3 * density), (int) (20 * density), (int) (width - 3 * density), (int) (50 * density));
		turnButtonLeft = new Rect ((int) (5 * density) , (int) (40 * density), (int) (23 * density), (int) (48 * density));
		turnButtonRight = new Rect ((int) (25 * density) , (int) (40 * density), (int) (43 * density), (int) (48 * density));
		
		dest = new Rect ( (int) (2 * density), (int) (2 * density), (int) (46 * density), (int) (46 * density));
		valid = new Rect (0, 0, (int) (4 * density - mult), (int) (4 * density - mult));
		validLineRect = new Rect();
		topBorder = new Rect (densityR , densityR, width - densityR, width - densityR);
		
		border = new Rect ();
		source = new Rect ();
		scaleSource = new Rect ();
		offsetRect = new Rect ();
		
		fpsTextPaint.setColor(Color.RED);
		
		topborderPaint.setColor(getResources().getColor(R.color.grey));
		topborderPaint.setStrokeWidth(2 * density);
		topborderPaint.setStyle(Paint.Style.STROKE);
		
		borderPaint.setColor(getResources().getColor(R.color.orange));
		borderPaint.setStrokeWidth(3);
		borderPaint.setStyle(Paint.Style.STROKE);
		
		dialogPaint.setARGB(150, 0, 0, 0);
		greyPaint.setColor(getResources().getColor(R.color.grey));
		
		validPaint.setColor(Multiplayer.trackColorIdPri);
		orangePaint.setColor(getResources().getColor(R.color.orange));
		invalidPaint.setColor(Multiplayer.trackColorIdSec);
		confirmPaint.setColor(getResources().getColor(R.color.white));
		confirmPaint.setTextAlign(Align.CENTER);
		confirmPaint.setAntiAlias(true);
		confirmPaint.setTextSize(getResources().getDimension(R.dimen.confirm));
		
		turnPaint.setColor(getResources().getColor(R.color.dark_grey));
		turnPaint.setTextAlign(Align.CENTER);
		turnPaint.setAntiAlias(true);
		turnPaint.setTextSize(getResources().getDimension(R.dimen.current_turn));

		winPaint.setColor(getResources().getColor(R.color.blue));
		winPaint.setTextAlign(Align.CENTER);
		winPaint.setAntiAlias(true);
		winPaint.setTextSize(getResources().getDimension(R.dimen.turn));
		
		coinPaint.setColor(getResources().getColor(R.color.dark_grey));
		coinPaint.setTextAlign(Align.RIGHT);
		coinPaint.setAntiAlias(true);
		coinPaint.setTextSize(getResources().getDimension(R.dimen.coinText));
		
		coinPaintB.setColor(getResources().getColor(R.color.dark_grey));
		coinPaintB.setTextAlign(Align.LEFT);
		coinPaintB.setTypeface(Typeface.DEFAULT_BOLD);
		coinPaintB.setAntiAlias(true);
		coinPaintB.setTextSize(getResources().getDimension(R.dimen.coinText));
		
		giveUpPaint.setColor(getResources().getColor(R.color.dark_grey));
		giveUpPaint.setTextAlign(Align.CENTER);
		giveUpPaint.setAntiAlias(true);
		giveUpPaint.setTextSize(getResources().getDimension(R.dimen.confirm));
		
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(3 * mult);
		linePaint.setColor(getResources().getColor(R.color.blue));
		
		comlinePaint.setAntiAlias(true);
		comlinePaint.setStrokeWidth(3 * mult);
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
		winCoinsText = getResources().getString(R.string.win_coins);
		waitPlayer = getResources().getString(R.string.wait_player);
		loseCoinsText = getResources().getString(R.string.lose_coins);
		coinText = getResources().getString(R.string.coins);
		gameovertext_1 = getResources().getString(R.string.gameovertext_1);
		gameovertext_2 = getResources().getString(R.string.gameovertext_2);
		gameovertext_3 = getResources().getString(R.string.gameovertext_1_cut);
		gameovertext_canceled = getResources().getString(R.string.gameovertext_canceled);
		given_up = getResources().getString(R.string.given_up);
		
		// The confirm button starts dimmed until a field is picked.
		setConfirm(false);
			
		// One pixel per track cell; setmap colours it and scales it up into fullmap.
		map = Bitmap.createBitmap(CurrentTrack.width, CurrentTrack.height, Bitmap.Config.ARGB_8888);
		
		grid44 = BitmapFactory.decodeResource(getResources(), R.drawable.grid44);
		setmap();
		
		xred = BitmapFactory.decodeResource(getResources(), R.drawable.xred);
		xgreen = BitmapFactory.decodeResource(getResources(), R.drawable.xgreen);
		xblue = BitmapFactory.decodeResource(getResources(), R.drawable.xblue);
		// Minimap markers are the board markers shrunk by divider, so they keep their size
		// relative to the map.
		minixred = Bitmap.createScaledBitmap(xred, (int) (xred.getWidth() / divider), (int) (xred.getHeight() / divider), true);
		minixgreen = Bitmap.createScaledBitmap(xgreen, (int) (xgreen.getWidth() / divider), (int) (xgreen.getHeight() / divider), true);
		minixblue = Bitmap.createScaledBitmap(xblue, (int) (xblue.getWidth() / divider), (int) (xblue.getHeight() / divider), true);
		
		center = BitmapFactory.decodeResource(getResources(), R.drawable.center);
		coins = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.coin), (int) density * 5, (int) density * 5, true);
		// Recentre button in the lower right of the board, sized to the center bitmap.
		moveRect = new Rect((int) (40 * density), (int) (40 * density), (int) (40 * density) + center.getWidth(), (int) (40 * density) + center.getHeight());
		
		// Whole map at board size, shown while waiting and shrunk in gamePlay 2.
		movemap = Bitmap.createScaledBitmap(fullmap, (int) (44 * density), (int) (44 * density), true);
		
		// Minimap of the track drawable named by CurrentTrack.trackName, at exactly the minimap
		// rect's size, so drawAllMissing can paint on it in rect coordinates.
		littlemap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(CurrentTrack.trackName, "drawable", context.getPackageName())), littlemapRect.width(), littlemapRect.height(), true);
		// Three 4-density cells per side; each cell is mult smaller, leaving a gap between the
		// squares.
		validmap = Bitmap.createBitmap((int) (12 * density - mult), (int) (12 * density - mult), Bitmap.Config.ARGB_4444);
		
		// Placeholder until drawValid builds the real move-line bitmap.
		validLinemap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		load = BitmapFactory.decodeResource(getResources(), R.drawable.spinner);
		position = density;
		
		// Must run before the loop thread exists, because onDraw reads the positions and the arrow
		// bitmap it sets.
		setStartPosition(match);
		gameLoopThread = new GameLoopThreadMulti(GameViewMulti.this);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Stops the loop, then interrupts and joins it, retrying until the join returns,
				// so no frame is drawn on a destroyed surface.
				gameLoopThread.setRunning(false);
				boolean retry = true;
				while (retry) {
					try {
						gameLoopThread.interrupt();
						gameLoopThread.join();
						retry = false;							
					} catch (InterruptedException e) {
					}
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				gameLoopThread.setRunning(true);
				// A thread can be started only once; after pauseThread, resumeThread supplies a
				// fresh thread instead.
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

	@SuppressLint("DrawAllocation") protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);

		canvas.drawColor(getResources().getColor(R.color.grey));

		switch (gamePlay) {
		
			case 1:
				canvas.drawBitmap(movemap, 2 * density, 2 * density, null);
				
				cardedge.setBounds(cardBoundsBig);
				cardedge.draw(canvas);
				
				canvas.save();
				// Spins the loader about 333 degrees per second, elapsed milliseconds divided by
				// 3.
				canvas.rotate((System.currentTimeMillis() - startTime)/3, width/2, cardBoundsBig.bottom + density * 7 + load.getHeight() / 2);
				canvas.drawBitmap(load, width / 2 - load.getWidth() / 2, cardBoundsBig.bottom + density * 7, null);
				canvas.restore();
				
				canvas.drawText(waitPlayer, width / 2, cardBoundsBig.bottom + density * 18, turnPaint);
				
				// The first waiting frame starts a 4-second minimum wait.
				if (startTime == 0) {
					startTime = System.currentTimeMillis();
					endTime = startTime + 4000;
				}
				
				// Leaves the wait only after 4 s, and only if it is this player's turn or the
				// match already carries turn data.
				if (System.currentTimeMillis() > endTime && (Multiplayer.isDoingTurn || match.getData() != null)) {
					gamePlay = 2;
				}
			break;
			
			case 2:
				card.setBounds(cardBoundsBig);
				card.draw(canvas);
				
				// Each frame moves the map down by 4 density and rescales it to 46 density minus
				// half that offset; starting from 1 density it passes 45 density after 12 frames,
				// at 49 density.
				position = position + 4 * density;
				bitmapSize = (int) (46 * density - position/2);
				scalemap = Bitmap.createScaledBitmap(movemap, bitmapSize, bitmapSize, true);
				movemap = scalemap;
				canvas.drawBitmap(movemap, density, position, null);
				
				card.setBounds(cardBoundsRight2);
				card.draw(canvas);
				
				button_green.setBounds(cardBoundsRight1);
				button_green.draw(canvas);
				
				if (position > density * 45) {
					gamePlay = 3;
				}
			break;
			
			case 3:
				
				// Scroll and clamp the view before anything is drawn against source.
				offset();
				canvas.drawBitmap(fullmap, scaleSource, dest, null);
				
				if (Multiplayer.isDoingTurn) {
					// The green 3x3 square is centred on the projected field, currentPos + speed,
					// so its corner is one field up and left of it.
					canvas.drawBitmap(validmap, ((currentPosX + speedX - 1) * mult * 20  + mult * 11) - source.left, ((currentPosY + speedY - 1) * mult * 20 + mult * 11) - source.top, null);
					
					// The line bitmap is anchored by quadrant so that its corner at the current
					// field lands on that field, whichever way the speed points.
					if (speedX <= 0 && speedY <= 0) {					
						canvas.drawBitmap(validLinemap, ( (currentPosX + 1) * mult * 20 + mult * 11) - validLinemap.getWidth() - source.left, ( (currentPosY + 1) * mult * 20 + mult * 11) - validLinemap.getHeight() - source.top, trans100);
						
					} else if (speedX > 0 && speedY <= 0) {
						canvas.drawBitmap(validLinemap, ( (currentPosX) * mult * 20 + mult * 11) - source.left, ( (currentPosY + 1) * mult * 20 + mult * 11) - validLinemap.getHeight() - source.top, trans100);

					} else if (speedX <= 0 && speedY > 0) {
						canvas.drawBitmap(validLinemap, ( (currentPosX + 1) * mult * 20 + mult * 11) - validLinemap.getWidth() - source.left, ( (currentPosY) * mult * 20  + mult * 11) - source.top, trans100);

					} else {
						canvas.drawBitmap(validLinemap, ( (currentPosX) * mult * 20 + mult * 11) - source.left, ( (currentPosY) * mult * 20  + mult * 11) - source.top, trans100);
					}
				}
				
				drawPoints(canvas);
	
				canvas.drawRect(topBorder, topborderPaint);
				canvas.drawRect(0, cardBoundsBig.bottom, width, height, greyPaint);
								
				cardedge.setBounds(cardBoundsBig);
				cardedge.draw(canvas);
				
				// Marks the picked but not yet confirmed field.
				if (selectRound) {
					canvas.drawBitmap(xblue, (lastX * mult * 20 + mult * 11) - source.left, (lastY * mult * 20 + mult * 11) - source.top, null);
				}
				
				if (move) {
					canvas.drawBitmap(center, null, moveRect, null);
				}
				
				card.setBounds(cardBoundsLeft);
				card.draw(canvas);
				
				canvas.drawBitmap(littlemap, null, littlemapRect, null);
	
				canvas.drawRect(border, borderPaint);
				
				button_green.setBounds(cardBoundsRight1);
				button_green.draw(canvas);
								
				// Subtracting half of descent plus ascent centres the text vertically on the
				// button.
				canvas.drawText(textConfirm, cardBoundsRight1.centerX(), cardBoundsRight1.centerY() - ( (confirmPaint.descent() + confirmPaint.ascent()) / 2), confirmPaint);

				card.setBounds(cardBoundsRight2);
				card.draw(canvas);
				
				// Shown one-based, so the first move reads as turn 1.
				canvas.drawText(textTurn + ": " + String.valueOf(currentTurn + 1), cardBoundsRight2.centerX(), cardBoundsRight2.centerY() - ( (confirmPaint.descent() + confirmPaint.ascent()) / 2), turnPaint);
				
			break;

			case 4:
				
				// Also refreshes the line end points from the current source, so the animated
				// lines follow scrolling.
				offset();
				
				endTime = System.currentTimeMillis();
				// Milliseconds since the confirm (comCase 1) or since updateMatch (comCase 3
				// onward).
				counter = endTime - startTime;
				
				canvas.drawBitmap(fullmap, scaleSource, dest, null);
	
				switch (comCase) {
					case 1:
						// The line grows by lineCounter/50 of its length; lineCounter is set after
						// drawing, so each frame shows the previous frame's progress.
						canvas.drawLine(lineStartX, lineStartY, lineStartX + ((lineEndX - lineStartX) * lineCounter/50), lineStartY + ((lineEndY - lineStartY) * lineCounter/50), linePaint);
						// One step per 10 ms, so 50 steps take 500 ms.
						lineCounter = (int) counter / 10;
						if (lineCounter > 50) {
							comCase = 2;
							lineCounter = 0;
							// The confirmed field joins the history only once its line is fully
							// drawn.
							xPoints.add(currentPosX);
							yPoints.add(currentPosY);
						}
					break;
					
					// Holds the full line until updateMatch switches to comCase 3.
					case 2:
						canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, linePaint);
					break;
					
					case 3:
						canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, linePaint);
						canvas.drawBitmap(xgreen, (currentComPosX * 20 * mult + mult * 11 - source.left), currentComPosY * 20 * mult + mult * 11 - source.top, null);
						
						// The opponent's X is shown alone for comSpeed ms before its line starts.
						if (counter > Multiplayer.comSpeed) {
							comCase = 4;
						}
					break;
					
					case 4:
						canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, linePaint);
						canvas.drawBitmap(xgreen, (currentComPosX * 20 * mult + mult * 11 - source.left), currentComPosY * 20 * mult + mult * 11 - source.top, null);
						canvas.drawLine(lineStartComX, lineStartComY, lineStartComX + ((lineEndComX - lineStartComX) * lineCounter/50), lineStartComY + ((lineEndComY - lineStartComY) * lineCounter/50), comlinePaint);
						// Same 500 ms growth as own line, measured from comSpeed after the update.
						lineCounter = (int) (counter - Multiplayer.comSpeed) / 10;
						if (lineCounter > 50) {
							comCase = 5;
							lineCounter = 0;
						}
					break;
					
					case 5:
						canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, linePaint);
						canvas.drawBitmap(xgreen, (currentComPosX * 20 * mult + mult * 11 - source.left), currentComPosY * 20 * mult + mult * 11 - source.top, null);
						canvas.drawLine(lineStartComX, lineStartComY, lineEndComX, lineEndComY, comlinePaint);
						// After 3 * comSpeed play returns to input if a reachable field exists and
						// the square stays on the track; otherwise the game is lost and the match
						// is finished.
						if (counter > Multiplayer.comSpeed * 3) {
							if (turnValid && !setGameOver) {
								gamePlay = 3;
								comCase = 1;
							} else {
								comCase = 6;
								loseGame();
								finishMatch();
							}
							setConfirm(false);
							// Paints both latest moves onto the minimap and records the opponent's
							// field.
							drawAllMissing();
						}
					break;
					
					case 6:
						// On a loss, keeps showing the reachable square so the player sees that no
						// field was left.
						canvas.drawBitmap(validmap, ((currentPosX + speedX - 1) * mult * 20  + mult * 11) - source.left, ((currentPosY + speedY - 1) * mult * 20 + mult * 11) - source.top, null);
						if (speedX <= 0 && speedY <= 0) {					
							canvas.drawBitmap(validLinemap, ( (currentPosX + 1) * mult * 20 + mult * 11) - validLinemap.getWidth() - source.left, ( (currentPosY + 1) * mult * 20 + mult * 11) - validLinemap.getHeight() - source.top, trans100);
														
						} else if (speedX > 0 && speedY <= 0) {
							canvas.drawBitmap(validLinemap, ( (currentPosX) * mult * 20 + mult * 11) - source.left, ( (currentPosY + 1) * mult * 20 + mult * 11) - validLinemap.getHeight() - source.top, trans100);
							
						} else if (speedX <= 0 && speedY > 0) {
							canvas.drawBitmap(validLinemap, ( (currentPosX + 1) * mult * 20 + mult * 11) - validLinemap.getWidth() - source.left, ( (currentPosY) * mult * 20  + mult * 11) - source.top, trans100);
							
						} else {
							canvas.drawBitmap(validLinemap, ( (currentPosX) * mult * 20 + mult * 11) - source.left, ( (currentPosY) * mult * 20  + mult * 11) - source.top, trans100);
						}
						
						// After 7 * comSpeed + 2000 ms the result card replaces the playback.
						if (counter > Multiplayer.comSpeed * 7 + 2000) {
							gamePlay = 3;
							comCase = 1;
							setTrans(true);
							gameOver = true;
						}
					break;
				}
					
				// This player's current field is drawn in every playback substep.
				canvas.drawBitmap(xblue, (currentPosX * 20 * mult + mult * 11 - source.left), currentPosY * 20 * mult + mult * 11 - source.top, null);
	
				drawPoints(canvas);
	
				canvas.drawRect(topBorder, topborderPaint);
				canvas.drawRect(0, cardBoundsBig.bottom, width, height, greyPaint);
								
				cardedge.setBounds(cardBoundsBig);
				cardedge.draw(canvas);
				
				if (move) {
					canvas.drawBitmap(center, null, moveRect, null);
				}
				
				card.setBounds(cardBoundsLeft);
				card.draw(canvas);
				
				canvas.drawBitmap(littlemap, null, littlemapRect, null);
	
				canvas.drawRect(border, borderPaint);
				
				button_green.setBounds(cardBoundsRight1);
				button_green.draw(canvas);
								
				canvas.drawText(textConfirm, cardBoundsRight1.centerX(), cardBoundsRight1.centerY() - ( (confirmPaint.descent() + confirmPaint.ascent()) / 2), confirmPaint);
				
				card.setBounds(cardBoundsRight2);
				card.draw(canvas);
				
				canvas.drawText(textTurn + ": " + String.valueOf(currentTurn + 1), cardBoundsRight2.centerX(), cardBoundsRight2.centerY() - ( (confirmPaint.descent() + confirmPaint.ascent()) / 2), turnPaint);
				
			break;
		}
			
		// dialogPaint has alpha 150, so the board stays faintly visible under the card.
		if (trans) {
			canvas.drawRect(0, 0, width, height, dialogPaint);

			if (gameOver) {
				card.setBounds(turncard);
				card.draw(canvas);
				
				canvas.drawLine(turncard.left + densityR, (int) (39 * density), turncard.right - densityR, (int) (39 * density), gameoverlinePaint);
				
				// checkpoint 6 is reached only by crossing the finish after checkpoint 5, so this
				// branch is the win card.
				if (checkpoint == 6) {
					canvas.drawText(textWin, width / 2, density * 29, winPaint);
					
					canvas.drawText(wintext_1, width / 2, density * 34, wintextPaint);
					if (canceled) {
						canvas.drawText(given_up, width / 2, density * 37, wintextPaint);
					} else {
						canvas.drawText(wintext_2, width / 2, density * 37, wintextPaint);
					}
					
					// The number starts 3 density left of centre, and the coin icon follows the
					// measured width of the digits plus 2 density.
					canvas.drawText("+ " + String.valueOf(Multiplayer.winCoins), width / 2 - density * 3, density * 45, coinPaintB);
					canvas.drawBitmap(coins, width / 2 + coinPaintB.measureText(String.valueOf(Multiplayer.winCoins)) + density * 2, density * 41, null);
				} else {
					canvas.drawText(textGameOver, width / 2, density * 29, winPaint);
					if (cut) {
						canvas.drawText(gameovertext_3, width / 2, density * 34, wintextPaint);
					} else if (canceled){
						canvas.drawText(gameovertext_canceled, width / 2, density * 34, wintextPaint);
					} else {
						canvas.drawText(gameovertext_1, width / 2, density * 34, wintextPaint);
					}
					canvas.drawText(gameovertext_2, width / 2, density * 37, wintextPaint);
					canvas.drawText("- " + String.valueOf(Multiplayer.loseCoins), width / 2 - density * 3, density * 45, coinPaintB);
					canvas.drawBitmap(coins, width / 2 + coinPaintB.measureText(String.valueOf(Multiplayer.loseCoins)) + density * 2, density * 41, null);
				}
				
				canvas.save();
				// Reuses startTime, so the spinner keeps the same rotation pace as on the waiting
				// screen.
				canvas.rotate((System.currentTimeMillis() - startTime)/3, (width / 2) - density * 13 + load.getWidth() / 2, density * 40 + load.getHeight() / 2);
				canvas.drawBitmap(load, (width / 2) - density * 13, density * 40, null);
				canvas.restore();
			}
		}
	}

	/**
	 * The opponent's result, which goes with the finish and is read in Multiplayer's
	 * MATCH_STATUS_COMPLETE: a loss when this player crossed the line after checkpoint 5, a win
	 * after this player's cut or crash.
	 */
	ParticipantResult opponentResult() {
		return new ParticipantResult(getNextParticipantId(), won()
				? ParticipantResult.MATCH_RESULT_LOSS : ParticipantResult.MATCH_RESULT_WIN, ParticipantResult.PLACING_UNINITIALIZED);
	}

	/**
	 * This player won: crossed the line after checkpoint 5, without a cut.
	 */
	boolean won() {
		return checkpoint == 6 && !cut;
	}

	/**
	 * Ends the match with no match data and the opponent's result; the empty callback ignores the
	 * outcome.
	 */
	private void finishMatch() {
		Games.TurnBasedMultiplayer.finishMatch(gamehelper.getApiClient(), match.getMatchId(), null, opponentResult()).setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {

			@Override
			public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
				
			}
			
		});
		// The main view returns after 4 s, leaving the result card on screen until then.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				((Multiplayer) context).setMainView();
			}
						
		}, 4000);
	}

	/**
	 * Board markers sit at field * 20 * mult + 11 * mult, lines at (field + 1) * 20 * mult, both
	 * shifted by source; with mult 3, field 5 puts the X at 311 and the line point at 360, before
	 * the shift.
	 */
	private void drawPoints(Canvas canvas) {
		canvas.drawBitmap(arrow, xArrow* 20 * mult + mult * 11 - source.left, yArrow * 20 * mult + mult * 11 - source.top, null);
		// The second arrow is six rows below the first, one at each end of the start line.
		canvas.drawBitmap(arrow, xArrow* 20 * mult + mult * 11 - source.left, (yArrow + 6) * 20 * mult + mult * 11 - source.top, null);
		
		for (i = 0; i < xPoints.size(); i++) {
			canvas.drawBitmap(xblue, (xPoints.get(i) * 20 * mult + mult * 11 - source.left), (yPoints.get(i) * 20 * mult + mult* 11 - source.top), null);
		}
		for (i = 0; i < comxPoints.size(); i++) {
			canvas.drawBitmap(xgreen, (comxPoints.get(i) * 20 * mult + mult * 11 - source.left), (comyPoints.get(i) * 20 * mult + mult* 11 - source.top), null);
		}
		if (xPoints.size() > 0) {
			// With n recorded fields, n - 1 segments join them in order; a single field draws no
			// line.
			for (i = 0; i < xPoints.size() - 1; i++) {
				canvas.drawLine( ((xPoints.get(i) + 1) * 20 * mult) - source.left, (yPoints.get(i) + 1) * 20 * mult  - source.top, (xPoints.get(i + 1) + 1) * 20 * mult  - source.left, (yPoints.get(i + 1) + 1) * 20 * mult  - source.top, linePaint);
			}
		}
		if (comxPoints.size() > 0) {
			for (i = 0; i < comxPoints.size() - 1; i++) {
				canvas.drawLine( ((comxPoints.get(i) + 1) * 20 * mult) - source.left, (comyPoints.get(i) + 1) * 20 * mult  - source.top, (comxPoints.get(i + 1) + 1) * 20 * mult  - source.left, (comyPoints.get(i + 1) + 1) * 20 * mult  - source.top, comlinePaint);
			}
		}
	}
	
	/**
	 * Moves source by the scroll, clamps it to the map, derives the minimap frame and the fullmap
	 * source rect, then realigns source to them.
	 */
	private void offset() {
		// With no finger down the scroll eases off by 1 px per frame; a last drag step of 12 px
		// keeps gliding 11 + 10 + ... + 1 = 66 px.
		if (touched == 0) {
			if (moveX > 0) {
				moveX = moveX - 1;
			} else if (moveX < 0){
				moveX = moveX + 1;
			}
			
			if (moveY > 0) {
				moveY = moveY - 1;
			} else if (moveY < 0){
				moveY = moveY + 1;
			}
		}
		
		source.offset( (int) -moveX, (int) -moveY);
		// A minimap jump is applied in one frame and then cleared, so it does not keep sliding.
		if (touched == 2) {
			moveY = 0;
			moveX = 0;
			touched = 0;
		}
		
		// Clamping also stops the glide on the side that hit the map edge.
		if (source.left <  0) {
			source.offset( -source.left, 0);
			moveX = 0;
		}
		
		if (source.top <  0) {
			source.offset( 0, -source.top);
			moveY = 0;
		}
		
		// The map is 880 * mult screen pixels wide, 2640 with mult 3.
		if (source.right > mapsize * mult) {
			source.offset( (int) (mapsize * mult - source.right), 0);
			moveX = 0;
		}
		
		if (source.bottom > mapsize * mult) {
			source.offset(0 , (int) (mapsize * mult - source.bottom));
			moveY = 0;
		}
		
		/* RECT zum Anzeigen der eigenen Position auf der Miniaturgrafik */
		border.set(Math.round(2 * density + source.left / divider), Math.round(48 * density + source.top / divider), Math.round(2 * density + source.right / divider), Math.round(48 * density + source.bottom / divider));
		
		// The remainders snap source down so it agrees with scaleSource: with mult 3, left 301
		// gives scaleSource 100 and source 300.
		offsetRect.left = (int)(source.left % mult);
		offsetRect.top =  (int)(source.top % mult);
		offsetRect.right =  (int)(source.right % mult);
		offsetRect.bottom =  (int)(source.bottom % mult);
		
		// fullmap is 880 px while the screen map is 880 * mult, so dividing by mult gives fullmap
		// coordinates.
		scaleSource.left = (int)(source.left / mult);
		scaleSource.top = (int)(source.top / mult);
		scaleSource.right = (int)(source.right / mult);
		scaleSource.bottom = (int)(source.bottom / mult);
		
		source.left = source.left - offsetRect.left;
		source.top = source.top - offsetRect.top;
		source.right = source.right - offsetRect.right;
		source.bottom = source.bottom - offsetRect.bottom;
		
		
		// During playback the line ends follow the current source, replacing the values set on
		// confirm and in updateMatch.
		if (gamePlay == 4) {
			lineStartX = (int) ((lastPosX + 1) * 20 * mult - source.left);
			lineStartY = (int) ((lastPosY + 1) * 20 * mult - source.top);
			
			lineEndX = (int) ((currentPosX + 1) * 20 * mult - source.left);
			lineEndY = (int) ((currentPosY + 1) * 20 * mult - source.top);
			
			lineStartComX = (int) ((lastComPosX + 1) * 20 * mult - source.left);
			lineStartComY = (int) ((lastComPosY + 1) * 20 * mult - source.top);
			
			lineEndComX = (int) ((currentComPosX + 1) * 20 * mult - source.left);
			lineEndComY = (int) ((currentComPosY + 1) * 20 * mult - source.top);
		}
	}
	
	/**
	 * Locks on the surface holder for the whole event, so the event is handled in one piece
	 * against any code holding that same lock.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		synchronized (getHolder()) {		
			pressX = (int) event.getX();
			pressY = (int) event.getY();
			
			// Touches are ignored during the waiting screen and the zoom-in.
			if (gamePlay > 2) {
				if (cardBoundsBig.contains(pressX, pressY)) {
					switch (event.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
		
							if (move) {
								// The recentre press counts only if it began on the button while
								// the button was visible.
								if (moveRect.contains(pressX, pressY)) {
									pressMove = true;
								}
							}
							touched = 1;
						break;
						
						case MotionEvent.ACTION_MOVE:
		
							// The scroll is the change since the previous event; offset applies it
							// each frame.
							moveX = pressX - histX;
							moveY = pressY - histY;
		
							move = true;
		
						break;
		
						case MotionEvent.ACTION_UP:
		
							// Releasing on the recentre button after pressing it recentres on the
							// projected field.
							if (move && moveRect.contains(pressX, pressY) && pressMove) {
								setRightPosition();
								// A release that did not move since the last event is a tap and
								// may pick a field, but only during this player's turn.
								move = false;
							} else if (pressX == histX && pressY == histY && Multiplayer.isDoingTurn) {
			
								// Adding 2 density and taking one field back maps screen to field:
								// density 15, source.left 0, pressX 100 gives (0 + 30 + 100) / 60
								// = 2, minus 1 = field 1.
								fieldX = (int) ((source.left + 2 * density + (pressX)) / (20 * mult)) - 1;
								fieldY = (int) ((source.top + 2 * density + (pressY)) / (20 * mult)) - 1;
								// Accepts only fields within one step of currentPos + speed, the
								// same 3x3 square drawValid shades.
								if (currentPosX - fieldX  + speedX >= -1 && currentPosX - fieldX  + speedX <= 1 && currentPosY - fieldY  + speedY >= -1 && currentPosY - fieldY  + speedY <= 1) {
									// On the first move only track values above 2 are accepted,
									// later any value above 0.
									if (currentTurn == 0 && CurrentTrack.list[fieldX][fieldY] > 2 || currentTurn > 0 && CurrentTrack.list[fieldX][fieldY] > 0) {
										lastX = fieldX;
										lastY = fieldY;
										selectRound = true;
										setConfirm(true);
									}
								}
							}
							touched = 0;
						break;
					}
				} else if (cardBoundsLeft.contains(pressX, pressY)) {
					// Centres the board on the tapped minimap point: tapping 10 px right of the
					// frame's centre gives moveX -88, and offset shifts source 88 px right.
					if (touched == 0) {
						moveX = Math.round((border.centerX() - pressX) * divider);
						moveY = Math.round((border.centerY() - pressY) * divider);
						
						move = true;
						touched = 2;
					}
				} else if (cardBoundsRight1.contains(pressX, pressY)) {
					// Confirms on press, not release, and only when a field is picked.
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN && selectRound) {
						selectRound = false;
						gamePlay = 4;
						setConfirm(false);
		
						lastPosX = currentPosX;
						lastPosY = currentPosY;
						
						currentPosX = lastX;
						currentPosY = lastY;
						
						// The new speed is the step just taken, e.g. from (10,20) to (12,19) gives
						// (2,-1).
						speedX = currentPosX - lastPosX;
						speedY = currentPosY - lastPosY;
						
						// Landing on 3 always sets checkpoint 3, even after 4 or 5; 4 and 5 count
						// only in order; 6 after 5 wins, 6 with checkpoint 3 or 4 is a cut and
						// loses, and 6 at checkpoint 2 or lower changes nothing.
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
							winGame();
							finishMatch();
						} else if (CurrentTrack.list[currentPosX][currentPosY] == 6 && checkpoint < 5 && checkpoint > 2) {
							setTrans(true);
							gameOver = true;
							cut = true;
							loseGame();
							finishMatch();
						}
						
						Log.i("Checkpoint:", String.valueOf(checkpoint));
						
						// Provisional; offset recomputes these on the first playback frame.
						lineStartX = (int) (lastPosX * 20 * mult + mult * 10 - source.left);
						lineStartY = (int) (lastPosY * 20 * mult + mult * 10 - source.top);
						
						lineEndX = (int) (currentPosX * 20 * mult + mult * 10 - source.left);
						lineEndY = (int) (currentPosY * 20 * mult + mult * 10  - source.top);
						
						currentTurn++;
						
						// Starts the 500 ms growth of this move's line in comCase 1.
						startTime = System.currentTimeMillis();
						
						// A fresh RaceTurn carries only this move's field and its turn counter to
						// the opponent.
						mTurnData = new RaceTurn();
						mTurnData.x = currentPosX;
						mTurnData.y = currentPosY;
						mTurnData.turnCounter++;
						
						String nextParticipantId = getNextParticipantId();
						
						// Sends the new field and hands the turn to the next participant; the
						// empty callback ignores the outcome.
						Games.TurnBasedMultiplayer.takeTurn(gamehelper.getApiClient(),
                        	match.getMatchId(), mTurnData.persist(), nextParticipantId).setResultCallback(
                            	new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
									@Override
									public void onResult(
											TurnBasedMultiplayer.UpdateMatchResult result) {										
									}
                            });
				
						// Hides the reachable square and blocks field taps until something sets
						// this again.
						Multiplayer.isDoingTurn = false;
					}
				}
				// Stored after each event so the next one can compute a drag step or detect a tap.
				histX = pressX;
				histY = pressY;
			}
			
			// A minimap jump (touched 2) is left for offset to apply and clear.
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
	 * Starts the playback of the opponent's move; it expects currentComPos and lastComPos to hold
	 * that move already.
	 */
	public void updateMatch() {
		Log.i("gameView:", "updateMatch");
		lineStartComX = (int) (lastComPosX * 20 * mult + mult * 10 - source.left);
		lineStartComY = (int) (lastComPosY * 20 * mult + mult * 10 - source.top);
		
		lineEndComX = (int) (currentComPosX * 20 * mult + mult * 10 - source.left);
		lineEndComY = (int) (currentComPosY * 20 * mult + mult * 10 - source.top);
		
		// comCase 3 onward time from here, and drawValid runs now so comCase 5 can judge the next
		// move.
		startTime = System.currentTimeMillis();
		drawValid();
		
		gamePlay = 4;
		comCase = 3;
	}
	
	/**
	 * Records the opponent's field and paints both latest moves onto the minimap bitmap, where
	 * they stay.
	 */
	public void drawAllMissing () {
		comxPoints.add(currentComPosX);
		comyPoints.add(currentComPosY);
		Canvas miniCanvas = new Canvas(littlemap);
		// Field positions are scaled by divider to minimap pixels: with mult 3, field 10 lands at
		// 600 / 8.8, about 68 px.
		miniCanvas.drawBitmap(minixblue, (currentPosX * 20 * mult) / divider, (currentPosY * 20 * mult) / divider, null);
		miniCanvas.drawLine((float)((lastPosX + 0.5) * 20 * mult / divider), (float)((lastPosY + 0.5) * 20 * mult / divider), (float)((currentPosX + 0.5) * 20 * mult / divider), (float)((currentPosY + 0.5) * 20 * mult / divider), minilinePaint);
		
		miniCanvas.drawBitmap(minixgreen, (currentComPosX * 20 * mult) / divider, (currentComPosY * 20 * mult) / divider, null);
		miniCanvas.drawLine((float)((lastComPosX + 0.5) * 20 * mult / divider), (float)((lastComPosY + 0.5) * 20 * mult / divider), (float)((currentComPosX + 0.5) * 20 * mult / divider), (float)((currentComPosY + 0.5) * 20 * mult / divider), minicomlinePaint);
	}
	
	int bitmapSize;
	
	/**
	 * Places an 11-field window around the projected field, from 5 fields before it to 6 after;
	 * with density 15, pos (10,20) and speed (1,0) it spans x 335 to 995, 660 px, the board width.
	 * offset then clamps it.
	 */
	private void setRightPosition() {
		source.set(
				(int) (((currentPosX - 5 + speedX) * density * 4) - 25),
				(int) (((currentPosY - 5 + speedY) * density * 4) - 25),
				(int) (((currentPosX + 6 + speedX) * density * 4) - 25),
				(int) (((currentPosY + 6 + speedY) * density * 4) - 25));
		offset();
	}
	
	/**
	 * Dims the confirm button and its label to alpha 100 when disabled.
	 */
	private void setConfirm(boolean enabled) {
		if (enabled) {
			button_green.setAlpha(255);
			confirmPaint.setAlpha(255);
		} else {
			button_green.setAlpha(100);
			confirmPaint.setAlpha(100);
		}
	}
	
	/**
	 * Redraws the 3x3 reachable square into validmap, sets turnValid, and rebuilds the move line
	 * from the current field to the projected one.
	 */
	public void drawValid() {
		turnValid = false;
		Canvas validCanvas = new Canvas(validmap);
		validCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		
		int reachX = currentPosX + speedX;
		int reachY = currentPosY + speedY;
		// A square reaching past index 0 or 43, or past the track array, sets setGameOver instead
		// of shading anything.
		if (reachX - 1 < 0 || reachX + 1 > 43 ||
			reachY - 1 < 0 || reachY + 1 > 43 ||
			currentPosX - 1 < 0 || currentPosX + 1 >= CurrentTrack.width ||
			currentPosY - 1 < 0 || currentPosY + 1 >= CurrentTrack.height ||
			reachX + 1 >= CurrentTrack.width || reachY + 1 >= CurrentTrack.height) {
			setGameOver = true;
		} else {
			// Cell (i, j) is drawn 4 density * i across and 4 density * j down; for pos (10,20)
			// and speed (2,-1) it covers fields x 11 to 13, y 18 to 20.
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {			
					valid.offsetTo((int) (4 * density * i), (int) (4 * density * j));
					// First move: green only for start-line cells (6) around the current field;
					// later moves: green for cells with track value above 1 around the projected
					// field.
					if ((currentTurn == 0 && CurrentTrack.list[(currentPosX - 1 + i)][(currentPosY - 1 + j)] == 6) || (currentTurn > 0 && CurrentTrack.list[(currentPosX - 1 + i) + speedX][(currentPosY - 1 + j) + speedY] > 1)) {
						validCanvas.drawRect(valid, validPaint);
						turnValid = true;
					} else if ((currentTurn != 0 || CurrentTrack.list[(currentPosX - 1 + i)][(currentPosY - 1 + j)] >= 6) && (currentTurn <= 0 || CurrentTrack.list [(currentPosX - 1 + i) + speedX][(currentPosY - 1 + j) + speedY] != 1)) {
						if (CurrentTrack.list[(currentPosX - 1 + i)][(currentPosY - 1 + j)] == 1) {
							validCanvas.drawRect(valid, orangePaint);
						} else {
							validCanvas.drawRect(valid, invalidPaint);
						}
					}
				}
			}
		}
		
			absSpeedX = Math.abs(speedX);
			absSpeedY = Math.abs(speedY);
				
			// One field larger than the speed on each axis: speed (2,-1) with mult 3 gives 180 by
			// 120 px.
			validLinemap = Bitmap.createBitmap((int) ((absSpeedX + 1) * mult * 20), (int) ((absSpeedY + 1) * mult * 20), Bitmap.Config.ARGB_8888);
			
			Canvas validLineCanvas = new Canvas(validLinemap);
			validLineCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
	
			// In each quadrant the line runs between field centres from the current field to the
			// projected one, and the blue X marks the projected end.
			if (speedX <= 0 && speedY <= 0) {					
				validLineCanvas.drawLine(mult * 10, mult * 10, (absSpeedX * mult * 20 + mult * 10), (absSpeedY * mult * 20 + mult * 10), linePaint);
				validLineCanvas.drawBitmap(xblue, 0, 0, null);
				
			} else if (speedX > 0 && speedY <= 0) {
				validLineCanvas.drawLine(mult * 10, (absSpeedY * mult * 20 + mult * 10), (absSpeedX * mult * 20 + mult * 10), (mult * 10), linePaint);
				validLineCanvas.drawBitmap(xblue, speedX * mult * 20, 0, null);
		
			} else if (speedX <= 0 && speedY > 0) {
				validLineCanvas.drawLine((absSpeedX * mult * 20 + mult * 10), (mult * 10), (mult * 10), (absSpeedY * mult * 20 + mult * 10), linePaint);
				validLineCanvas.drawBitmap(xblue, 0, speedY * mult * 20, null);
		
			} else {
				validLineCanvas.drawLine(mult * 10, mult * 10, (absSpeedX * mult * 20 + mult * 10), (absSpeedY * mult * 20 + mult * 10), linePaint);
				validLineCanvas.drawBitmap(xblue, speedX * mult * 20, speedY * mult * 20, null);
			}
	}
	
	/**
	 * Finds the first cell of value 1, scanning row by row, uses it as the start reference and
	 * places this player on one of the three rows below it.
	 */
	private void setStartPosition(TurnBasedMatch match) {
		for (y = 0; y < CurrentTrack.height; y++) {
			for (x = 0; x < CurrentTrack.width; x++) {
				if (CurrentTrack.list[x][y] == 1) {
					
					// The arrow points right if the start line (6) lies to the right of that cell.
					if (CurrentTrack.list[x + 1][y] == 6) {
						arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right);
					} else {
						arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left);
					}
					
					xArrow = x - 1;
					yArrow = y - 1;
					
					Random random = new Random();
					// Without match data this player moves first and picks one of rows y+1 to y+3
					// at random.
					if (match.getData() == null) {
						comIndex = random.nextInt(3);
						
						currentPosX = x;
						lastPosX = currentPosX;
						lastX = currentPosX;
						
						currentPosY = y + 1 + comIndex;
						lastPosY = currentPosY;
						lastY = currentPosY;
						
						xPoints.add(currentPosX);
						yPoints.add(currentPosY);
						
						setRightPosition();
						
						drawValid();
					} else {
						// Otherwise the opponent already moved, so their start field comes from
						// the match data.
						mTurnData = RaceTurn.unpersist(match.getData());
						Multiplayer.calculateCoins(Multiplayer.playerCoins, mTurnData.coins);
						
						currentComPosX = mTurnData.x;
						currentComPosY = mTurnData.y;
						
						int laneChoice = random.nextInt(2);
						// This player takes one of the two rows the opponent left free: an
						// opponent on row y+2 (difference 1) gives y+1 or y+3. For any other
						// difference currentPosY keeps its prior value.
						switch (currentComPosY - y - 1) {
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
						currentPosX = currentComPosX;
						
						xPoints.add(currentPosX);
						yPoints.add(currentPosY);
						
						comxPoints.add(currentComPosX);
						comyPoints.add(currentComPosY);
						
						// Centres the view before copying the start as the last position, so the
						// first playback starts from the start field.
						setRightPosition();
						
						lastPosX = currentPosX;
						lastPosY = currentPosY;
						lastComPosX = currentComPosX;
						lastComPosY = currentComPosY;
						
						lastX = lastPosX;
						lastY = lastPosY;
					}
					
					Log.i("Player Position:", "x: "+String.valueOf(currentPosX) + " y: " + String.valueOf(currentPosY));
					return;
				}
			}
		}
	}

	/**
	 * Only clears the running flag; the thread ends and a new one is needed to resume.
	 */
	public void pauseThread() {
		gameLoopThread.setRunning(false);
	}

	/**
	 * A finished thread cannot be restarted, so a new loop thread is created.
	 */
	public void resumeThread() {
		gameLoopThread = new GameLoopThreadMulti(this);
		gameLoopThread.setRunning(true);
		gameLoopThread.start();
	}
	
	public void setTrans(boolean trans) {
		this.trans = trans;
	}
	
	/**
	 * Colours one pixel per track cell (value 1 orange, above 1 the track colour, else white),
	 * scales the result to 880 px without filtering so the cells stay sharp, and lays the grid on
	 * top.
	 */
	public void setmap() {
		for (y = 0; y < CurrentTrack.height; y++) {
			for (x = 0; x < CurrentTrack.width; x++) {
				if (CurrentTrack.list[x][y] == 1) {
					map.setPixel(x, y, getResources().getColor(R.color.orange));
				} else if (CurrentTrack.list[x][y] > 1) {
					map.setPixel(x, y, Multiplayer.trackColorId);
				} else {
					map.setPixel(x, y, getResources().getColor(R.color.white));
				}
			}
		}

		fullmap = Bitmap.createScaledBitmap(map, mapsize, mapsize, false);
		Canvas fullmapCanvas = new Canvas(fullmap);
		fullmapCanvas.drawBitmap(grid44, 0, 0, null);
		
		// Reapplied so the shading follows the current track colours.
		validPaint.setColor(Multiplayer.trackColorIdPri);
		invalidPaint.setColor(Multiplayer.trackColorIdSec);
	}
	int comIndex;
	
	@Override
	public void onTurnBasedMatchUpdated(int statusCode, TurnBasedMatch match) {
		
	}
	
	/**
	 * Returns the participant after this one; past the end it wraps to the first when no
	 * auto-match slot is open, else returns null. With [A, B] and this player B, index 2 is out of
	 * range and A is returned.
	 */
	public String getNextParticipantId() {
		String playerId = Games.Players.getCurrentPlayerId(gamehelper.getApiClient());
		String myParticipantId = match.getParticipantId(playerId);
		
		ArrayList<String> participantIds = match.getParticipantIds();
		
		// Stays -1 unless this player's id is found.
		int desiredIndex = -1;
		
		for (int i = 0; i < participantIds.size(); i++) {
			if (participantIds.get(i).equals(myParticipantId)) {
				desiredIndex = i + 1;
			}
		}
		
		if (desiredIndex < participantIds.size()) {
			return participantIds.get(desiredIndex);
		}
		
		if (match.getAvailableAutoMatchSlots() <= 0) {
			return participantIds.get(0);
		}
		
		return null;
	}
	
	/**
	 * Changes the shared coin total by the fixed win or loss amount and saves it.
	 */
	public void winGame() {
		Multiplayer.playerCoins += Multiplayer.winCoins;
		
		updateCoins();
	}
	
	public void loseGame() {
		Multiplayer.playerCoins -= Multiplayer.loseCoins;
		
		updateCoins();
	}
	
	public void updateCoins() {
		// Saves the total as decimal text in app-state slot 0 (150 becomes the bytes of "150") and
		// submits it as the leaderboard score.
		AppStateManager.update(gamehelper.getApiClient(), 0, String.valueOf(Multiplayer.playerCoins).getBytes());
		Games.Leaderboards.submitScore(gamehelper.getApiClient(), Multiplayer.LEADERBOARD_ID, Multiplayer.playerCoins);
	}
}
