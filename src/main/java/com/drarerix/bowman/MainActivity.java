/*
 * Hosts the game and everything around it. onCreate builds a screen-sized RGB_565 bitmap and
 * GameView, wraps them in a GamePlayer, and starts a background config fetch. onStart loads the
 * packed asset blob and hands it to the player to get a non-zero game handle, and finishes the
 * activity if that fails. Lifecycle, touch, back-key and tilt events are then forwarded to the
 * player. The fetched config lines are posted to the UI Handler, where applyRemoteConfig stores
 * some values and may show one promotion, update, URL or featured-list dialog. Open counts, shown
 * flags, ad flags and the fetch timeout all live in one private SharedPreferences file named after
 * the package.
 */
package com.drarerix.bowman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.airpush.android.Airpush;
import com.apperhand.device.android.AndroidSDKProvider;
import com.mobclick.android.MobclickAgent;
import com.drarerix.common.GamePlayer;
import com.drarerix.common.GameView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends Activity {
    public static final String MYGAMEID = "bowman";
	public static final String FEEDBACK_MAIL = "feedback@mail.example";
	private GameView gameView;
	
	/**
	 * Chooses the back-key dialog: true offers Submit, false offers More Games; onCreate resets it
	 * to false.
	 */
	static boolean canSubmitScore = false;
	/**
	 * When true, onCreateOptionsMenu adds the submit item; onCreate clears it.
	 */
	static boolean showSubmitMenu = true;
	/**
	 * Static, so each new activity instance replaces it in onCreate with a player bound to its own
	 * GameView.
	 */
	public static GamePlayer mPlayer = null;
	public static final String AIR_PUSH_ID = "YOUR_AIRPUSH_APP_ID";
	public static final String mLeaderBoardServer = "http://publisher.example/publisher-userapi.php";
	public static final String mFeaturedURL ="http://publisher.example/featured-app-list.php?gameid=";
	/**
	 * Filled in onCreate from GamePlayer.getUniqueId and sent as the i parameter of the
	 * featured-list URL.
	 */
	static public String mUserID = null;
	private FrameLayout rootLayout;
	/**
	 * Zero means no game is running: onStart starts one only while it is zero, and onTouchEvent
	 * passes input to the default handler until it becomes non-zero.
	 */
	private int gameHandle;
	
	/**
	 * Carries the values parsed from remote config to showConfigDialog; applyRemoteConfig never
	 * fills icon, so setIcon is skipped.
	 */
	class dialogData
	{
		boolean cancelable;
		String message;
		String packageId;
		String url;
		Drawable icon;		
		String title;
	}
	
	/**
	 * Returns the decimal text of the signature constant.
	 */
	public String getSignature()
	{
		
		return String.valueOf(signature);
	}
	
	final int signature = 2083555408;

	public String mScoreURLValue = null;

	
	/**
	 * Ids passed to menu.add and matched in onOptionsItemSelected.
	 */
	public static final int MENU_ID_SUBMIT = 3;
	public static final int MENU_ID_FEEDBACK = 2;
	public static final int MENU_ID_SHOWPRO = 6;	
	public static final int MENU_ID_QUIT = 4;
	public static final int MENU_ID_FEATURED = 7;
	public static final int MENU_ID_REGISTER = 5;

	/**
	 * Returns the manifest versionName, or the empty string if the package lookup throws; used in
	 * the feedback mail subject.
	 */
	static public String getCurrentVersionName(Context context){
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		
		String versionName = "";
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (Exception e){
		}
		return versionName;

	}
	
	/**
	 * Parses the legacy Build.VERSION.SDK string and returns 0 if it is not an integer, which
	 * makes detectOrientation skip its rotation check.
	 */
	static public int getSDKVersionNumber() {
	   int sdkVersion = 0;
	   try {
	      sdkVersion = Integer.valueOf(Build.VERSION.SDK);
	   } catch (NumberFormatException e) {
	   }
	   return sdkVersion;
	}

	/**
	 * True only when the configured locale's three-letter country code is USA; a null anywhere
	 * along the resources, configuration and locale chain gives false.
	 */
	public static boolean isUSLocale(Context context)
	{
		if (context != null && context.getResources() != null &&
				context.getResources().getConfiguration() != null &&
				context.getResources().getConfiguration().locale != null)
		{
			String s = context.getResources().getConfiguration().locale.getISO3Country();
			if (s.equals("USA"))
			{
				return true;
			}			
		}

		return false;
	}
	
		
    /**
     * Holds the raw game asset between loadGameData and startGame. gameData is the buffer's
     * backing array, so reading into it fills the buffer. onStart drops both references once a
     * start has been attempted.
     */
    ByteBuffer gameDataBuffer = null;
    byte [] gameData = null;

    ///Check if should show rate dialog
    final String openCountKey = "localopentime";	//Decide whether should show rate dialog
    /**
     * Keys in the package-named preferences file. The new-game prefix is joined with a package id,
     * so each promoted game gets its own shown flag.
     */
    final String showedProKey = "localshowedpro";
    final String showedFeatureKey = "localshowedfeature";
    final String showedNewGamePrefix = "localshowednewgame_";
    final String showedGotoUrlKey = "localshowedgotourl";
    final String gotoUrlValueKey = "localshowedgotourlvalue";
    final String rateDialogKey = "localshowedratedialog";
    /**
     * Handler what codes; msgRemoteConfig carries the fetched lines in obj.
     */
    public final int msgNewHighScore = 0x10001;
    public final int msgShowAdA = 0x10002;
    public final int msgShowAdB = 0x10003;
    public final int msgUnusedA = 0x10004;
    public final int msgRemoteConfig = 0x10005;
    public final int msgUnusedB = 0x10006;
    public final int msgUnusedC = 0x10007;
    public final int msgUnusedD = 0x10008;
    public final int msgUnusedE = 0x10009;
    public final int msgShowFeatured = 0x1000a;
    public final int msgShowRate = 0x1000b;
    public static final int AD_POSITION	= 51;
    
	/**
	 * Replaced by a new lock on each acquireWakeLock call in onResume and released in onPause.
	 */
	PowerManager.WakeLock mWakeLock;
	
	/**
	 * Posting to the handler runs the ad branch on the main thread, but adShowing changes at once,
	 * before that message is handled.
	 */
	public void showAdTypeA()
	{
		handler.sendEmptyMessage(msgShowAdA);
		adShowing = false;
	}

	public void showAdTypeB()
	{
		handler.sendEmptyMessage(msgShowAdB);
		adShowing = true;
	}

	enum AD_TYPE
	{
		AD_TYPE_NONE,
		AD_TYPE_ADMOB,
		AD_TYPE_MOBCLIX,
		AD_TYPE_PONTIFLEX,		
	}

	/**
	 * Mirrors onResume and onPause, so the back dialog's dismiss listener only resumes the player
	 * while the activity is in the foreground.
	 */
	boolean paused = false;

	private AD_TYPE adType = AD_TYPE.AD_TYPE_NONE;
	/**
	 * Becomes ADMOB in onCreate when bit 0x1 of the stored adflag is set.
	 */
	private AD_TYPE fallbackAdType = AD_TYPE.AD_TYPE_MOBCLIX;
	/**
	 * Cleared in onCreate when bit 0x2 of the stored adflag is set.
	 */
	boolean adEnabled = true;
	/**
	 * Count of earlier opens, read by recordAppOpen before it stores the incremented value;
	 * applyRemoteConfig shows no dialog while it is below 3.
	 */
	int openCount;
	/**
	 * True when this start scheduled the rate dialog. While it is set, remote-config dialogs are
	 * not shown; their branches zero the stored timeout instead, so the config is fetched again
	 * next start.
	 */
	boolean rateDue;
	/**
	 * 1 by default and 2 when detectOrientation finds landscape at ROTATION_0; TiltListener picks
	 * its accelerometer axis from this value.
	 */
	int orientation = 1;
    int screenWidth;
    int screenHeight;
	private int touchX;
	private int touchY;

	boolean adShowing = false;

	
	/**
	 * The positive button opens the market details page for the player's package name. The shown
	 * flag is committed as soon as the dialog appears, whichever button is pressed, so
	 * recordAppOpen never schedules it again.
	 */
	private void showRateDialog()
	{
		 AlertDialog alertDlg = new AlertDialog.Builder(this)  
		 .setTitle("Do you like this game?")  
		 .setMessage("If you like this game, Please rate us 5 star, thanks for your support!!")  
		 .setPositiveButton("LOVE this game!", new DialogInterface.OnClickListener()
		{  
		    public void onClick(DialogInterface dialog, int which)  
		    {  	
		    		Uri uri = Uri.parse("market://details?id=" + getPlayerPackageName());
		    		Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
		    }  
		}).setNegativeButton("Not so much fun", new DialogInterface.OnClickListener()
		{  
		    public void onClick(DialogInterface dialog, int which)
		    {
			}
		}).show();

		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		try {
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putBoolean(rateDialogKey, true);
			editor.commit();         	         
		}
		catch (Exception e) {}		
	}
	
	private void handleFeaturedMessage()
	{
		showFeaturedList();
	}
	
	/**
	 * Safe to call from any thread: posting to the handler makes showFeaturedList start its
	 * activity on the main thread.
	 */
	public void requestFeatured()
	{
		if (handler != null)
		{
			handler.sendEmptyMessage(msgShowFeatured);
		}
	}

	/**
	 * Created with the activity on the main thread, so every message, including the config posted
	 * by the fetch thread, runs where dialogs may be shown.
	 */
	private final Handler handler = new Handler()
	{  
		public void handleMessage(Message msg)
		{  
			switch (msg.what)
			{
			case msgNewHighScore:
				Toast toast = Toast.makeText(MainActivity.this, "New highest score!" + "You can submit score to leaderboard!", Toast.LENGTH_LONG);
				toast.show();
				break;  

			case msgShowFeatured:
				{
					handleFeaturedMessage();
				}
				break;
			case msgShowAdA:
				{
					if (adEnabled)
						if (adType == AD_TYPE.AD_TYPE_ADMOB)
						{
						}
					else if (adType == AD_TYPE.AD_TYPE_MOBCLIX)
					{
						if (rootLayout != null)
						{					
						}
					}
					else if (adType == AD_TYPE.AD_TYPE_PONTIFLEX)
					{

					}
				}
				break;

			case msgShowAdB:
				{
					if (adEnabled)
						if (adType == AD_TYPE.AD_TYPE_ADMOB)
						{
						}
						else if (adType == AD_TYPE.AD_TYPE_MOBCLIX)
						{
							if (rootLayout != null)
							{					
							}
						}
					else if (adType == AD_TYPE.AD_TYPE_PONTIFLEX)
					{

					}
				}
				break;

			case msgShowRate:
				showRateDialog();
				break;
				
			case msgUnusedA:
				break;

			case msgRemoteConfig:
				{
					try 
					{
						@SuppressWarnings("unchecked")
						ArrayList<String> message = (ArrayList<String>)msg.obj;

						/* first line: "<flag> <package id>" */
						String[] split = message.get(0).split(" ");
						// A first line that does not split into exactly two tokens drops the whole
						// message; a non-numeric flag throws and is swallowed below.
						if (split.length == 2)
						{
							int flag = Integer.parseInt(split[0]);
							String newPackageId = split[1];


							// With bit 0x2 and a package id other than this app's, only the update
							// dialog for that package is shown and the remaining entries are not
							// stored. For example, "2 com.other.game" shows it, while "2" followed
							// by this app's own id falls through to applyRemoteConfig.
							if (newPackageId != null && (flag & 0x2) != 0)
							{
								if (!newPackageId.equals(getPackageName()))
								{
									showUpdateDialog(newPackageId);	
									break;
								}
							}

							applyRemoteConfig(message, flag);
						}
					}
					catch (Exception e) {}

				}
				break;
				
			case msgUnusedB:
				break;

			case msgUnusedC:
				break;
				
			case msgUnusedD:
				break;
				
			case msgUnusedE:
				break;
				
			default:
				break;
			}  
		}  
	}; 

	/**
	 * Order matters: screen size and orientation must be known before the bitmap and GameView are
	 * built. The adflag read below was stored by an earlier session, because the fetch started
	 * here can only be handled after onCreate returns.
	 */
	public void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.main);
		
		showSubmitMenu = false;
		canSubmitScore = false;
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;	
		detectOrientation();		
		// RGB_565 uses 2 bytes per pixel, so a 480x800 screen needs 768,000 bytes.
		Bitmap gameBmp = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
		gameView = new GameView(this, screenWidth, screenHeight, gameBmp, PixelFormat.RGB_565);
		mPlayer = new GamePlayer(this, gameView);
		gameHandle = 0;
		
		rootLayout = findViewById(R.id.rootLayout);
		rootLayout.addView(gameView);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		TiltListener tiltListener = new TiltListener();
		tiltListener.activity = this;
		sensorListener = tiltListener;
				
    	mUserID = GamePlayer.getUniqueId();
    
    	checkConfigUpdate();
			
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		int flag = 0;
		try {
			// Stored adflag bits: 0x1 selects the ADMOB fallback and 0x2 disables ads. 0x8
			// schedules the featured list 3 s after start until it has been shown once.
			flag = prefs.getInt("adflag:", 0);
			if ((flag & 0x1) != 0)
			{
				fallbackAdType = AD_TYPE.AD_TYPE_ADMOB;				
			}

			if ((flag & 0x2) != 0)
			{
				adEnabled = false;
			}
		}
		catch (Exception e) {}
		
		try{
			AD_TYPE preferredAdType = AD_TYPE.AD_TYPE_ADMOB;
			AndroidSDKProvider.initSDK(this);
			// The push SDK is created only above CUPCAKE; a parse failure here is caught together
			// with SDK init errors.
			if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE){
				new Airpush(getApplicationContext(),AIR_PUSH_ID, "YOUR_AIRPUSH_API_KEY",false, true, true);
			}
			
			// HadShowedFeatured is set by showFeaturedList, so this delayed list appears at most
			// once across starts.
			if ((flag & 0x8) != 0 && !prefs.getBoolean("HadShowedFeatured", false))
			{
				handler.sendEmptyMessageDelayed(msgShowFeatured, 3000);
			}
		}
		catch (Exception e)
		{
		}
		
		// Runs before onCreate returns, so openCount and rateDue are already set when a posted
		// config message is handled.
		recordAppOpen();
	}
	
	/**
	 * Reads the whole raw/assets file into a new heap buffer sized by available(). Returns the
	 * byte count, or 0 after calling finish() when the asset cannot be opened or read in full.
	 */
	int loadGameData() {
		int length = 0;
		AssetManager am = getAssets();
		InputStream ais = null;
		try {
			am.list("raw");
		}
		catch (IOException e) 
		{
		}

		try {
			ais = am.open("raw/assets");
		}
		catch (IOException e) 
		{
		}

		if (ais != null) {
			try {
				length = ais.available();
				gameDataBuffer = ByteBuffer.allocate(length);
				gameData = gameDataBuffer.array();

				// A single read must fill the buffer, so a short read counts as failure: if 120000
				// bytes are expected and 65536 return, both fields are cleared.
				if (ais.read(gameData) != length) {
					gameDataBuffer = null;
					gameData = null;
				}
			} 
			catch (Exception e) {
				gameDataBuffer = null;
				gameData = null;
			}
			finally {
				try { ais.close(); } catch (IOException e) {}
			}
		} 
		else {
			gameDataBuffer = null;
			gameData = null;
		}
		
		if (gameData == null) {
			finish();
			return 0;
		}
		
		return length;
	}

	/**
	 * Starts the game once per activity instance. Both asset references are then cleared, so a
	 * later onStart with a non-zero handle never reloads the asset.
	 */
	@Override
    public void 
	onStart()
	{
		super.onStart();
		 
		if (gameHandle == 0) {
			int length = (gameData == null) ? loadGameData() : 0;
			gameHandle = mPlayer.startGame(gameDataBuffer, length);
		}		
		 
		if (gameDataBuffer != null) {
			gameData = null;
			gameDataBuffer = null;
		}
		// A zero handle after the attempt, including when loadGameData already failed, finishes
		// the activity.
		if(gameHandle == 0) {
			finish();
		}
	}
	
	/**
	 * Resumes the player and analytics, keeps the screen on and routes volume keys to the music
	 * stream; onPause reverses each step.
	 */
	@Override
	public void 
	onResume()
	{
		super.onResume();
		
		mPlayer.resume();
		MobclickAgent.onResume(this);
		paused = false;
		try {
			acquireWakeLock();
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		catch (Exception e) {}
	}

	@Override
	public void 
	onPause()
	{
		super.onPause();
		
		mPlayer.pause();
		MobclickAgent.onPause(this);
		paused = true;
		try {
			releaseWakeLock();
			setVolumeControlStream(AudioManager.STREAM_RING);
		}
		catch (Exception e) {}
	}

	@Override
	public void 
	onStop()
	{
		super.onStop();
		

	}

	@Override
    public void 
	onRestart()
	{
		super.onRestart();
	}

	@Override
	public void 
	onDestroy()
	{
		super.onDestroy();
		
		
	}

	
	/**
	 * True when the package manager returns info for the name; any exception, such as
	 * NameNotFoundException, gives false.
	 */
	private boolean isPackageInstalled(String packagename) 
	{
		PackageManager pm = getPackageManager();
		try
		{
			pm.getPackageInfo(packagename, 0);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Reads every line after the first as a prefix:value entry and commits adflag, timeout and
	 * showafteropens to preferences. Then at most one dialog branch is chosen by flag bits,
	 * checked in the order 0x4, 0x8, 0x20, 0x10. Null or unknown entries are skipped; a bad number
	 * is logged and leaves the stored value unchanged.
	 */
	private	void applyRemoteConfig(ArrayList<String> message, int flag) 
	{
		int skip = 1;

		String title = null; 
		String desc = null; 
		String packageId = null; 
		String locale = null; 
		String url = null;
		boolean cancelable = true;
		int versionCode = 0;
		
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		for (int i=skip;i<message.size();i++){
			String entry = message.get(i);
			if (entry == null)
			{
				continue;
			}	

			// A key repeated later in the list overwrites the earlier value, because each match
			// reassigns or re-puts it.
			if (entry.startsWith("adflag:")) {
				try {
					String numstr = entry.substring("adflag:".length());
					edit.putInt("adflag:",Integer.parseInt(numstr));
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
	        }	
			else if (entry.startsWith("title:")) {
				title = entry.substring("title:".length());

			}
			else if (entry.startsWith("desc:")) {
				desc = entry.substring("desc:".length());
			}
			else if (entry.startsWith("id:")) {
				packageId = entry.substring("id:".length());

			}
			else if (entry.startsWith("timeout:")) {
				try {
					String numstr = entry.substring("timeout:".length());
					edit.putLong("timeout:",Long.parseLong(numstr));
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			else if (entry.startsWith("when:")) {
				entry.substring("when:".length());
			}
			else if (entry.startsWith("locale:")) {
				locale = entry.substring("locale:".length());
			}
			else if (entry.startsWith("versioncode:")) {
				try {
					String vers = entry.substring("versioncode:".length());
					if (vers != null)
					{
						versionCode = Integer.parseInt(vers);
					}
				}				
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			else if (entry.startsWith("url:")) {
				url = entry.substring("url:".length());

			}
			else if (entry.startsWith("cancelable:")) {
			    // Only the text false, in any case, makes the dialog non-cancelable; any other
			    // value keeps the default of true.
			    String value = entry.substring("cancelable:".length());
			    if ("false".equalsIgnoreCase(value)) {
					cancelable = false;
			    }
			}
			else if (entry.startsWith("showafteropens:")) {
				try {
					String numstr = entry.substring("showafteropens:".length());
					edit.putInt("showafteropens:",Integer.parseInt(numstr));
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} 
			else if (entry.startsWith("icon:")) {
				entry.substring("icon:".length());
			}
		}
		
		// Committed before the open-count and locale gates, so stored values take effect even when
		// no dialog is shown.
		edit.commit();

		/* dialogs are only offered once the app has been opened at least three times */
		if (openCount < 3) return;

		// An absent or empty locale entry matches every device. Otherwise it must equal
		// Locale.toString exactly, so en does not match en_US.
		String checkLocale = Locale.getDefault().toString();
		if (locale != null && locale.length() != 0) {
			if (!locale.equals(checkLocale)) return;
		}
		
		dialogData dialogData = new dialogData();
		dialogData.cancelable = cancelable;
		dialogData.message = desc;
		dialogData.packageId = packageId;
		dialogData.url = url;
		dialogData.title = title;
			
		// Bit 0x4 promotes a package through the market. Another package is offered once, and only
		// if it is not installed. This app's own id offers an update when versioncode is above the
		// installed one: 12 against installed 11 shows it, while 11 or 0 shows nothing.
		if ((flag & 0x4) != 0 && packageId != null && isPackageInstalled("com.android.vending")) 
		{
			if (rateDue)
			{
				// rate dialog pending: reset the timeout so the config is fetched again on the next start
				edit.putLong("timeout:",0);
				edit.commit();
			}
			else if (!packageId.equals(this.getPackageName())) 
			{
				boolean installed = isPackageInstalled(packageId);
				if(installed) return;

				boolean newGameShown = isNewGameShown(packageId);
				if (newGameShown) return;

				if (showMarketDialog(dialogData))
					setNewGameShown(packageId, true);
			}
			else {
				if (versionCode <= 0) return;
				PackageManager pm = getPackageManager();
				try {
					PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
					if (pi.versionCode >= versionCode) return;
					
					showUpdateDialog(getPackageName());
				} catch (Exception e) {}
			}
		}
		else if ((flag & 0x8) != 0 && url != null && !isGotoUrlShown(url)) 
		{
			// Bit 0x8 opens the in-app list for url. The url is remembered only after the dialog
			// shows, so the same url is offered once, but a different url can appear.
			if (rateDue)
			{
				// rate dialog pending: reset the timeout so the config is fetched again on the next start
				edit.putLong("timeout:",0);
				edit.commit();
			}
			else
			{
				if (showAppsListDialog(dialogData))
					storeGotoUrl(url);
			}
		} 
		else if ((flag & 0x20) != 0)
		{

			// Bit 0x20 views url directly and marks packageId as shown, using the same per-package
			// flag as bit 0x4.
			if (packageId != null && isPackageInstalled("com.android.vending") && url != null) 
			{
				if (isNewGameShown(packageId))  {
					return;
				}				
				boolean installed = isPackageInstalled(packageId);
				if(installed) {
					return;
				}
				
				if (rateDue)
				{
					// rate dialog pending: reset the timeout so the config is fetched again on the next start
					edit.putLong("timeout:",0);
					edit.commit();
				}
				else
				{
					if (showUrlDialog(dialogData))
						setNewGameShown(packageId, true);
				}
			}
		}
		else if ((flag & 0x10) != 0)
		{
			// Bit 0x10 opens the featured list at once, gated by showedFeatureKey, which is
			// separate from the HadShowedFeatured key checked in onCreate.
			if (isPackageInstalled("com.android.vending")) 
			{
				boolean hadShowedFeatured = hasShownFeature();
				
				if (!hadShowedFeatured)
				{		
					if (rateDue)
					{
						// rate dialog pending: reset the timeout so the config is fetched again on the next start
						edit.putLong("timeout:",0);
						edit.commit();
					}
					else
					{  
						handleFeaturedMessage();
						setShownFeature(true);
					}
				}

			}
		}
	}
	
	/**
	 * Returns whether showConfigDialog displayed an ACTION_VIEW prompt for the parsed url.
	 */
	private boolean showUrlDialog(dialogData dialogData)
	{
		final Uri uri = Uri.parse(dialogData.url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		return showConfigDialog(dialogData, intent);
	}
	
	/**
	 * Passes the url to AppsList in a Bundle; returns false when there is no url.
	 */
	private boolean showAppsListDialog(dialogData dialogData)
	{
		if (dialogData.url != null)
		{
			Intent intent = new Intent(MainActivity.this,AppsList.class);
			Bundle bundle=new Bundle();
			bundle.putString("url", dialogData.url);
			intent.putExtras (bundle);
			return showConfigDialog(dialogData, intent);
		}
		return false;
	}	

	private boolean showMarketDialog(dialogData dialogData)
	{
		String packageId = dialogData.packageId;
		if (packageId != null) {
			final Uri uri = Uri.parse("market://details?id=" + packageId);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			return showConfigDialog(dialogData, intent);
		}
		return false;
	}

	/**
	 * Shows nothing and returns false unless title, desc and intent are all present, so a config
	 * without title: or desc: never marks anything as shown. Failures from startActivity in OK are
	 * swallowed. A non-cancelable dialog has only OK and ignores back.
	 */
	private boolean showConfigDialog(dialogData dialogData, final Intent intent)
	{
		String title = dialogData.title;
		String message = dialogData.message;
		if (title != null && message != null && intent != null) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					try{
						startActivity(intent);
					}
					catch (Exception e) {}
				}
			});
			if (dialogData.cancelable)
			{
				builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{

					}
				}
						);
			}

			builder.setCancelable(dialogData.cancelable);
			if(dialogData.icon != null)
				builder.setIcon(dialogData.icon);

			builder.show();		
			return true;
		}		
		return false;
	}

	private void showPro(boolean immediate) {}
	
	/**
	 * Update opens the market page for packageId; used both for a moved game and for a newer
	 * version of this package.
	 */
	private void showUpdateDialog(final String packageId)
	{
		new AlertDialog.Builder(this).setTitle("Update Available")  
		.setMessage("New version available,do you want to update?")  
		.setPositiveButton("Update", new DialogInterface.OnClickListener()
		{  
		    public void onClick(DialogInterface dialog, int which)  
		    {  
	    		try {
		    		Uri uri = Uri.parse("market://details?id=" + packageId);
		    		Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);		    	
				}
				catch (Exception e) {}
		    }  
		}).setNegativeButton("Not Now", new DialogInterface.OnClickListener()
		{  
		    public void onClick(DialogInterface dialog, int which)
		    {
		    }
		}).show();			
	}
	
	
	String getPlayerPackageName()
	{
		return mPlayer.getPackageName();
	}
	
	/**
	 * Runs on the worker thread from checkConfigUpdate. It GETs the config for gameid with a 10 s
	 * connect timeout, reads every UTF-8 line, and posts the list to the handler only if at least
	 * one line arrived. Network and read errors are logged and dropped, so no dialog follows.
	 */
	private void fetchRemoteConfig(String gameid)
	{		
		if (gameid == null){
			return;
		}		

		HttpURLConnection urlConnection = null;
		URL url = null;
		BufferedReader in = null;
		//use the returned string to trigger specific event

		try {
			url = new URL("http://publisher.example/publisher-game-api-v2-dyn.php?action=geturl&extra=publisher&gameid=" + gameid);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("accept","*/*");

			in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));

			try {
				ArrayList<String> message = new ArrayList<String>();
				
				String line = in.readLine();

				while (line != null) {
					message.add(line);
					line = in.readLine();
				}

				if (message.size() > 0)
				{
					// obtainMessage stores the list in obj, which the handler casts back to
					// ArrayList<String>.
					Message msgObj = handler.obtainMessage(msgRemoteConfig, message);
					handler.sendMessage(msgObj);
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				urlConnection.disconnect();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A read error counts as not shown.
	 */
	boolean hasShownFeature()
	{
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    	try {
    		return prefs.getBoolean(showedFeatureKey, false);
    	}
    	catch (Exception e) {
    		return false;
    	}
	}
	
	void setShownFeature(boolean flag)
	{
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    	try {
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean(showedFeatureKey, flag);
    		editor.commit();    		
    	}
    	catch (Exception e) {
    	}
	}		
	
	/**
	 * Uses one key per package, for example localshowednewgame_com.example.game; a null id counts
	 * as not shown.
	 */
	boolean isNewGameShown(String packageId)
	{
		if (packageId == null)
		{
			return false;
		}
		
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    	try {
    		return prefs.getBoolean(showedNewGamePrefix + packageId, false);
    	}
    	catch (Exception e) {
    		return false;
    	}		
	}
	
	void setNewGameShown(String packageId, boolean flag)
	{
		if (packageId == null)
		{
			return;
		}
		
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    	try {
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean(showedNewGamePrefix + packageId, flag);
    		editor.commit();    		
    	}
    	catch (Exception e) {
    	}		
	}
	
	String
	getGotoUrlValue()
	{
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    	try {
    		return prefs.getString(gotoUrlValueKey, null);
    	}
    	catch (Exception e) {
    		return null;
    	}		
	}

	void
	setGotoUrlValue(
			String url)
	{
		if (url == null) 
		{
			return;
		}
		
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    	try {
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString(gotoUrlValueKey, url);
    		editor.commit();    		
    	}
    	catch (Exception e) {
    	}				
	}
	
	/**
	 * Only the most recent url is remembered, so the sequence A, B, A offers A twice. A null url
	 * counts as shown.
	 */
	boolean
	isGotoUrlShown(
			String url)
	{
		if (url == null) 
		{
			return true;
		}

		String shownUrl = getGotoUrlValue();
		if (shownUrl == null || !shownUrl.equals(url))
		{
			return false;
		}
		
		return true;
	}
	
	void
	storeGotoUrl(
			String url)
	{
		setGotoUrlValue(url);
	}

    /**
     * Forwards down, up and move with coordinates clamped to screenWidth-1 and screenHeight-1; an
     * x of 480.7 on a 480-wide screen becomes 479. Other actions, and every touch before the game
     * starts, go to the default handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result=true;
        if(gameHandle==0)return super.onTouchEvent(event);
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	touchX=(int) event.getX();
            touchY=(int) event.getY();
            if(touchX>=screenWidth)touchX=screenWidth-1;
            if(touchY>=screenHeight)touchY=screenHeight-1;
			mPlayer.sendTouch(touchX, touchY, MotionEvent.ACTION_DOWN);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{			
			touchX=(int) event.getX();
            touchY=(int) event.getY();
            if(touchX>=screenWidth)touchX=screenWidth-1;
            if(touchY>=screenHeight)touchY=screenHeight-1;			
			mPlayer.sendTouch(touchX, touchY, MotionEvent.ACTION_UP);
		}
		else if (event.getAction()==MotionEvent.ACTION_MOVE)
		{	
			touchX=(int) event.getX();
            touchY=(int) event.getY();
            if(touchX>=screenWidth)touchX=screenWidth-1;
            if(touchY>=screenHeight)touchY=screenHeight-1;			
			mPlayer.sendTouch(touchX, touchY, MotionEvent.ACTION_MOVE);
		}
		else
		{
			return super.onTouchEvent(event);
		}
                
        return result;
    }
    
	/**
	 * Back pauses the player and shows a dialog; its dismiss listener resumes play only if the
	 * activity is not paused. Exit kills the process at once, skipping the remaining lifecycle
	 * callbacks. Returns false after handling back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			
			if (canSubmitScore) {
				builder.setTitle("   submit score?  ");
				builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	
		            	submitScore();
		            	
		            }
		        });
			} 
			else {
				builder.setTitle("   quit game?  ");
				builder.setPositiveButton("More Games", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	showFeaturedList();
		            }
		        });
			}
	        builder.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	android.os.Process.killProcess(android.os.Process.myPid());  
	            	
	            }
	        });
	        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	
	            }
	        });
	        AlertDialog dialog = builder.create();
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					if (mPlayer != null && !paused) {				
						mPlayer.resume();
					}
				}
			});
	        dialog.show();
	        
	        // Pausing follows show(), and dismissing the dialog undoes it.
	        mPlayer.pause();
			
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		
		return false;
		
	}
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return super.onKeyUp(keyCode, msg);
    }
	
	SensorEventListener sensorListener;
	boolean sensorRegistered = false;
	/**
	 * Bounds of the accelerometer reading that TiltListener maps across the screen width.
	 */
	double maxTilt = 10.2;
	double minTilt = -10.2;
	
	/**
	 * Forwards a tilt-derived move touch only while the player reports paused.
	 */
	void steerTo(int x, int y)
	{
		if (mPlayer.paused)
		{
			mPlayer.sendTouch(x, y, MotionEvent.ACTION_MOVE);
		}
	}
	
	/**
	 * Registers at game rate only while the player reports inMenu, and only once; the flag also
	 * stops unregisterSensor from removing a listener that was never added.
	 */
	public void registerSensor()
	{
		if (mPlayer.inMenu && sensorRegistered == false)
		{
			sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			sensorRegistered = true;
		}
	}

	public void unregisterSensor()
	{
		if (sensorRegistered)
		{
			sensorManager.unregisterListener(sensorListener);
			sensorRegistered = false;
		}
	}

	private SensorManager sensorManager;
	Sensor accelerometer;

	/**
	 * Keeps the screen on in two ways: the window flag and a bright wake lock with
	 * ON_AFTER_RELEASE.
	 */
	void acquireWakeLock()
	{
		try {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);       
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
					PowerManager.ON_AFTER_RELEASE, "GamePlayer"); 

			mWakeLock.acquire(); 
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * If no lock was created, release throws and is logged after the window flag has already been
	 * cleared.
	 */
	void releaseWakeLock()
	{
		try {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mWakeLock.release();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Sets orientation to 2 only on FROYO (8) or later, when the configuration is landscape and
	 * Display.getRotation returns ROTATION_0; otherwise it stays 1.
	 */
	void detectOrientation()
	{
		try {
			/* look up Display.getRotation via reflection */
			Class<?> displayClass = Class.forName("android.view.Display");
			Method getRotation;
			int sdkVersionNumber = getSDKVersionNumber();
			if (sdkVersionNumber >= Build.VERSION_CODES.FROYO)
			{
				getRotation = displayClass.getDeclaredMethod("getRotation");
				getRotation.setAccessible(true);
				try {
					int rotation = (Integer) getRotation.invoke(getWindowManager().getDefaultDisplay());
					if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) &&
							(rotation == Surface.ROTATION_0)) 
					{
						/* landscape at the device's natural rotation */
						orientation = 2;
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Stores openCount+1. It schedules the rate dialog 500 ms later when this open reaches the
	 * threshold, the market app is installed and the dialog has not yet been shown.
	 */
	void recordAppOpen() {
    	SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    	try {
    		
    		openCount = prefs.getInt(openCountKey, 0);

    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putInt(openCountKey,openCount+1);
    		editor.commit();
    		
    	}
    	catch (Exception e) {}		
		
		rateDue = false;
		// openCount counts the earlier opens: the dialog is due from the 5th open on
		if (openCount + 1 >= 5 && isPackageInstalled("com.android.vending")) 
		{
	    	boolean shownRateDialog = prefs.getBoolean(rateDialogKey, false);
			if (!shownRateDialog)
			{				
				rateDue = true;
				handler.sendEmptyMessageDelayed(msgShowRate, 500);
			}
		}
	}
	
	/***
	 * Submit score
	 */
	public void submitScore(){
		
	}
	
	/**
	 * Throttles fetches: with a stored timeout t in ms, a fetch runs only after
	 * LastCheckConfigTime plus t has passed. With t=86400000, every start within a day of the last
	 * check is skipped. A zero timeout fetches on every start. The check time is saved before
	 * fetching, so a failed fetch still counts.
	 */
	void checkConfigUpdate()
	{
		try {
			SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

			long timeout = prefs.getLong("timeout:",0);
			if (timeout > 0)
			{
				long lastCheckTime = prefs.getLong("LastCheckConfigTime", 0);
				if (lastCheckTime > 0 && (timeout + lastCheckTime) > System.currentTimeMillis()) 
				{
					return;
				}
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("LastCheckConfigTime", System.currentTimeMillis());
			editor.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Keeps network I/O off the main thread; results come back only through the handler.
		Thread thread = new Thread(null, new Runnable() 
		{

			public void run() 
			{
				try 
				{
					fetchRemoteConfig(MYGAMEID);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}			
		},
		"DoJob");

		thread.start();
		
	}

	 @Override
    public boolean onCreateOptionsMenu(Menu menu) {			
		 	// Increasing order values keep feedback, optional submit, quit and featured in that
		 	// order.
		 	int idx = 0;
			menu.add(0, MENU_ID_FEEDBACK, idx++, getString(R.string.string_id_feedback));
			if (showSubmitMenu){
				menu.add(0, MENU_ID_SUBMIT, idx++, getString(R.string.string_id_submit));
			}

	    	 menu.add(0, MENU_ID_QUIT, idx++, getString(R.string.string_id_quit));
	    	 
	          //Featured
	          menu.add(0, MENU_ID_FEATURED, idx++, getString(R.string.string_id_featured));
	          return true;
	 }
	
	 /**
	  * The URL carries gameid, user id, device model and ISO3 country; with no locale, the country
	  * becomes the text null. Marks HadShowedFeatured so onCreate stops scheduling the list.
	  */
	 private void showFeaturedList(){
	        Intent it = new Intent();
	        it.putExtra("url", mFeaturedURL + MYGAMEID
	        		+ "&i=" + mUserID + "&model=" + Build.MODEL + "&l="+getCountryCode(this));
	        it.setClass(this,AppsList.class);
	        startActivity(it);

	        {
	        	SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putBoolean("HadShowedFeatured", true);
	        	editor.commit();
	        }
	 }

	/**
	 * Three-letter country of the configured locale, or null if any link of the chain is null.
	 */
	public String getCountryCode(Context context){
		String country = null;
		if (context != null && context.getResources() != null
				&& context.getResources().getConfiguration() != null
				&& context.getResources().getConfiguration().locale != null) {
				country = context.getResources().getConfiguration().locale.getISO3Country();
		}
		return country;
	}
    /**
     * Feedback opens a mailto whose subject joins app name, version name, model and SDK number
     * with +. Quit kills the process. Returns false for every item.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_FEEDBACK:

			try {
				Intent it = new Intent(Intent.ACTION_SENDTO);
				it.setData(Uri.parse("mailto:" + FEEDBACK_MAIL));
				String subject = getString(R.string.app_name) + "+" +
						getCurrentVersionName(this) + "+" +
						Build.MODEL + "+" +
						getSDKVersionNumber();
				it.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
				startActivity(it);
			}
			catch (Exception e){}
			break;

		case MENU_ID_SUBMIT:
			submitScore();
			break;

		case MENU_ID_QUIT:			
			android.os.Process.killProcess(android.os.Process.myPid()); 
			break;

		case MENU_ID_SHOWPRO:
			showPro(false);
			break;

		case MENU_ID_FEATURED:
			showFeaturedList();
			break;
	    }
	
		return false;
	}
}
