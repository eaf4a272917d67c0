package com.brilafen.racetrack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.example.games.basegameutils.GameHelper;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

/**
 * This MainActivity is the first activity that is called to
 * set up basic data and variables, initialize the ad banners and
 * shows the main menu.
 */

//Implement Game Helper Listener for Play Games
public class MainActivity extends ActionBarActivity implements View.OnClickListener, GameHelper.GameHelperListener
{
    // Tag for the debugger
    private static final String TAG = "com.brilafen.racetrack";
    // Holds the current shown view for the on resume set view.
	public static int currentView;
	private boolean start;
	//Holds whether the app is the premium version or not.
    static public boolean premium;
    //ID for the ad unit
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    //Variables which hold the level which was already completed.
    public static boolean[] saveLevel = new boolean[10];
    //Variables which hold the best times.
    public static int[] saveLevelBest = new int[10];

    public static GameHelper gamehelper;

    //Coins the player starts with.
    public static int coins;

    //Action bar of the activity.
    ActionBar actionBar;
    //Default parameters for the ads.
    AdRequest adRequest;
    //Interstitial ads.
    public static InterstitialAd interstitial;
    //Declaration for the progress levels for each difficulty.
    private int overall;
    public static int easy,medium,hard,expert;
    //Game mode, if 1 it's single player if 2 it's two player else multiplayer.
	public static int gameMode;
    //SKU for ITEM premium
    final static String ITEM_SKU = "premium";
    //Defines if the app is the premium version or not.
    boolean mIsPremium = false;

    //Inventory listener for premium purchase.
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure())
            {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            else
            {
                Log.d(TAG, "Query inventory was successful.");

                Purchase gasPurchase = inventory.getPurchase(ITEM_SKU);

                mIsPremium = (gasPurchase != null);
                if(mIsPremium)
                    setpremium();
                Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        }
    };
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    // The helper object
    IabHelper mHelper;
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure())
                Log.d(TAG, "onIabPurchaseFinished failed");
            else
                setpremium();
        }
    };


    static boolean adActive=false;

    //On create called.
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences save = getSharedPreferences("Game",0);
        premium = save.getBoolean("premium", false);

        gamehelper = new GameHelper(this);
        gamehelper.setup(this);

        //Declare default parameters for the ads.
        adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)// Emulator
        .addTestDevice("TEST_DEVICE_ID") // Device
        .build();
       actionBar=getSupportActionBar();
        currentView=1;
        coins = 10;

        start=true;

        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AD_UNIT_ID);
        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);

        // Set the AdListener.
        interstitial.setAdListener(new AdListener()
        {
            public void onAdClosed()
            {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }
        });

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                // Without a working setup there is no inventory to query.
                if (!result.isSuccess())
                {
                    Log.d(TAG, "In-app Billing setup failed: " + result);
                    return;
                }
                Log.d(TAG, "In-app Billing is set up OK");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });



        //Here comes the important stuff next because this determines which view is started.
        if(start)
        switch(currentView)
        {
			case 1: setMainView();
			break;
			case 2: setDifficultView();
			break;
			case 3: setLevelView();
			break;
			default: setMainView();
			break;
        }
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate( R.menu.main_activity_actions, menu );
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
	    // Handle presses on the action bar items
	    switch(item.getItemId() )
	    {
			case R.id.about:
			{
				Intent intent = new Intent(this, AboutActivity.class);
		        startActivity(intent);
			}
			break;
			case R.id.tutorial:
			{
				Intent intent = new Intent(this, Tutorial.class);
	            startActivity(intent);
			}
			break;
				default:
				break;
	    }

	    return super.onOptionsItemSelected(item);
	}

    public void onBackPressed()
    {
        switch(currentView)
        {
			case 1:
	        	finish();
			break;
			case 2:
			setMainView();
			currentView=1;
	        break;
			case 3:
			setDifficultView();
			currentView=2;
			break;
			default:
			break;
        }
    }
	@Override
    protected void onResume()
    {
	    super.onResume();

	    if(!start)
		{
            if (!premium)
            {
                adActive = true;
                displayInterstitial();
			}
			switch(currentView)
            {
				case 1:
					setMainView();
				break;
				case 2:
					setDifficultView();
				break;
				case 3:
					setLevelView();
				break;
				default:
					setMainView();
				break;
			}
		}
		else start=false;
	}

	public static void displayInterstitial()
    {
        if (interstitial.isLoaded())
          interstitial.show();
	  }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    public void onClick(View v)
    {
        switch (v.getId()) {
			 case R.id.ButtonSingle:
			 gameMode = 1;
		     setDifficultView();
		     currentView = 2;
			 break;
			 case R.id.ButtonTwo:
			 gameMode = 2;
		     setDifficultView();
		     currentView = 2;
			 break;
			 case R.id.ButtonMulti:
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.not_available), Toast.LENGTH_SHORT).show();
			 break;
			 case R.id.ButtonLock:
             if (!premium)
                 buyPremium();
			 break;
		}
    }
    public void getLevelSave()
    {
        SharedPreferences save = getSharedPreferences("Game", MODE_PRIVATE);
        switch(CurrentTrack.level)
        {
            case 0:
			for(int i=0;i<10;i++)
			{
	            saveLevel[i]=save.getBoolean("Easy_" + i ,false);
	            saveLevelBest[i]=save.getInt("Best_Easy_" + i ,0);
			}
			break;
            case 1:
			for(int i=0;i<10;i++)
			{
	            saveLevel[i]=save.getBoolean("Medium_" + i ,false);
	            saveLevelBest[i]=save.getInt("Best_Medium_" + i ,0);
			}
			break;
            case 2:
			for(int i=0;i<10;i++)
			{
	            saveLevel[i]=save.getBoolean("Hard_" + i ,false);
	            saveLevelBest[i]=save.getInt("Best_Hard_" + i ,0);
			}
			break;
            case 3:
			for(int i=0;i<10;i++)
			{
	            saveLevel[i]=save.getBoolean("Expert_" + i ,false);
	            saveLevelBest[i]=save.getInt("Best_Expert_" + i ,0);
			}
			break;
		}
     }

    public void getDifficultSave()
    {
        SharedPreferences save = getSharedPreferences("Game", MODE_PRIVATE);
		easy=save.getInt("Easy",0);
		medium=save.getInt("Medium",0);
		hard=save.getInt("Hard",0);
		expert=save.getInt("Expert",0);

		overall=easy+medium+hard+expert;
	}

	private void setLevelView()
    {
	    currentView = 3;

	    setContentView( R.layout.layout_level );

	    getLevelSave();

	    ListView listLevel = (ListView)findViewById(R.id.listView);
	    listLevel.setAdapter(new ImageAdapter(this));
	    listLevel.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
				if (locked(position))
                {
					// You shall not pass!
					Toast.makeText(getApplicationContext(), getResources().getText(R.string.premium), Toast.LENGTH_SHORT).show();
                    buyPremium();
                }
                else {
                    CurrentTrack.track = position;
                    Log.i("Position", String.valueOf(position));
                    Intent intent;
                    if (gameMode == 1)
						intent = new Intent(MainActivity.this, GameActivity.class);
   					else
						intent = new Intent(MainActivity.this, GameActivityTwo.class);
					
                    startActivity(intent);
				}
			}
		});
	}

	private void setDifficultView()
    {
        if(gameMode==1)
            actionBar.setTitle(getResources().getString(R.string.single_player));
		else
        actionBar.setTitle(getResources().getString(R.string.two_player));

        currentView=2;
		setContentView( R.layout.layout_difficult );

		getDifficultSave();

		TextView textLevel = (TextView)findViewById(R.id.diff_text_of);
	    ImageView starView = (ImageView)findViewById(R.id.diff_image);

	    textLevel.setText(String.valueOf(overall) + " of 40");
        if(overall==40)
        starView.setImageResource(R.drawable.star_win);
        else
        starView.setImageResource(R.drawable.star);

	    ListView difficultList = (ListView)findViewById(R.id.listViewDiff);
	    difficultList.setAdapter(new DifficultAdapter(this));
	    difficultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
				CurrentTrack.level=position;

				// Call views
                setLevelView();
			}
		});

	    AdView adView = (AdView) this.findViewById(R.id.adViewDifficult);

	    if(!premium)
		adView.loadAd(adRequest);
		else
        {
            RelativeLayout.LayoutParams check = new RelativeLayout.LayoutParams(0, 0);
            adView.setLayoutParams(check);
		}
	  }

	private void setMainView()
    {
	    actionBar.setTitle(getResources().getString(R.string.app_name));
	    currentView=1;
		setContentView( R.layout.activity_main );
		
		RelativeLayoutButton buttonSingle = new RelativeLayoutButton(this,R.id.ButtonSingle);
		RelativeLayoutButton buttonTwo = new RelativeLayoutButton(this,R.id.ButtonTwo);
		RelativeLayoutButton buttonMulti = new RelativeLayoutButton(this,R.id.ButtonMulti);
		RelativeLayoutButton buttonLock = new RelativeLayoutButton(this,R.id.ButtonLock);

		
	    AdView adView = (AdView) this.findViewById(R.id.adViewMain);
        if(premium)
        {
			buttonLock.setText(R.id.textViewBuy, getResources().getString(R.string.buy_full_caption_yes));
            RelativeLayout.LayoutParams check = new RelativeLayout.LayoutParams(0,0);
            adView.setLayoutParams(check);
        }
		else
        {
            adView.loadAd(adRequest);
		}

		// add Handler for each Button
		buttonSingle.setOnClickListener(this);
		buttonTwo.setOnClickListener(this);
		buttonMulti.setOnClickListener(this);
		buttonLock.setOnClickListener(this);
	}

    public void onSignInFailed()
    {
        Log.i("Multiplayer", "Signed in failed");
    }

    public void onSignInSucceeded()
    {
        Log.i("Multiplayer", "Sign in succeed");

        Intent intent = new Intent(this, Multiplayer.class);
        startActivity(intent);

    }

    private void buyPremium()
    {
        mHelper.launchPurchaseFlow(this, ITEM_SKU, RC_REQUEST, mPurchaseFinishedListener, "");
    }

    public void setpremium()
   {
	   premium=true;

       SharedPreferences save = getSharedPreferences("Game",MODE_MULTI_PROCESS);
       SharedPreferences.Editor editor = save.edit();

       editor.putBoolean("premium",true);

       editor.commit();
	 }

    /**
     * Without premium, the track list locks positions 5 to 9 of level 2 and every position but 0
     * of level 3. The next button after a win follows the same rule.
     */
    static boolean locked(int position)
    {
        return ((CurrentTrack.level > 1 && position > 4) || (CurrentTrack.level > 2 && position > 0)) && !premium;
    }

}
