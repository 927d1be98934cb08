/*
 * Bridges a native game library and Android. The static block loads the library, and the
 * constructor registers the instance that every static method reads. It also builds the audio
 * player and starts a looper thread whose handler turns touch, control and resize requests into
 * native calls in order. startGame opens the game with the app's files directory, package name, a
 * data buffer and the view size, and keeps the returned handle for touch events. Static entry
 * points route audio to AudioPlayBack and frames to GameView, and expose device identifiers, the
 * stored high score and activity actions through NativeGetStr. The constructor returns only after
 * the handler thread has created its handler.
 */
package com.drarerix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drarerix.bowman.MainActivity;

import java.nio.ByteBuffer;
import java.util.UUID;

public class GamePlayer{  
	public  boolean ready;
	private AudioPlayBack audioPlayer;
	private Context context;
	public GamerHandler handler = null;
	private int gameHandle;
	private GamerThread handlerThread;
	private GameView view;
	/**
	 * Last constructed player; each static method returns null, 0 or nothing while it is null.
	 */
	static GamePlayer instance=null;
	public boolean paused = false;
	public boolean inMenu = false;
	String packageName = null;
	/**
	 * Called by AudioPlayBack on its thread after each PCM buffer has been written.
	 */
	public native void onComplete();
	
	public  GamePlayer(Context ctx, GameView view){
		instance = this;
		audioPlayer = new AudioPlayBack(this);
		context = ctx;
		this.view = view;
		gameHandle = 0;
		ready = true;
		handlerThread = new GamerThread();
		handlerThread.start();
		packageName = context.getPackageName();
		
		try{
			// Waits in 1 ms steps until GamerThread assigns handler, since sendTouch, pause and
			// resume use handler without a null check.
			while(handler == null){
				Thread.sleep(1);
			}
		}
		catch (Exception e) {
		}
	}
	public String getPackageName() { 
        return packageName; 
    } 
	private native  int GamePlayerControl(int cmd, int arg1, int arg2);
	private native int OpenGame(String datapath, String filePath,  ByteBuffer buf, int len, int width, int height);
	public native long GetStrURL(String strName);

	public  int startGame(ByteBuffer buf, int len){
		String datapath = context.getFilesDir().getPath();
		Log.d("GamePlayer", "dataPath:"+datapath);

		// gameHandle is 0 until this returns, so touch events handled earlier pass a zero handle.
		gameHandle = OpenGame(datapath, packageName, buf, len, view.width,view.height);
		return gameHandle;
	}
	private native int HandleTouchEvent(int handle, int x, int y, int action);
	private native int HandleEvent(int event, int arg1, int arg2, int arg3, int arg4,String arg5 );
	private native int ChangeSurface(Bitmap bm, int width, int height);
	
	public native int MsgControl(String param1, String param2, String param3);
	public native int DestroyPlayer();
	public  void sendTouch(int x, int y, int ac) {
		MouseEvent evt = new MouseEvent(x, y, ac);  
		Message msg = handler.obtainMessage(1, evt);
		handler.sendMessage(msg);
	    
	}
	/**
	 * Ignored for non-positive sizes or before the handler exists; the bitmap is built later, on
	 * the handler thread.
	 */
	public static void ChangeSurface(int width, int height) {
		if(instance !=null && instance.handler !=null && width > 0 && height > 0){
			Message msg;
			msg = instance.handler.obtainMessage(4, width, height);
			instance.handler.sendMessage(msg);
		}
	}
	public  void pause() {
		// arg1=6 is passed to GamePlayerControl, and arg2=0 makes the handler remove all other
		// queued control messages.
		Message msg = handler.obtainMessage(2, 6, 0);//PAUSE
		handler.sendMessage(msg);

	}
	public  void resume() {
		// arg1=7 is passed to GamePlayerControl, and arg2=2 makes the handler clear queued control
		// messages and then start the repeating arg1=1 cycle.
		Message msg = handler.obtainMessage(2, 7, 2);//RESUME
		handler.sendMessage(msg);
	}
	private final static class MouseEvent{  
		int x;  
		int y;  
		int action;  
		MouseEvent(int x, int y,int ac){  
			this.x = x;  
			this.y = y;
			this.action = ac;
			} 
	}
	private class GamerThread extends Thread {
		public void run(){
			Looper.prepare();
			handler = new GamerHandler();
			
			Looper.loop();
		}
		
	}
	private class GamerHandler extends Handler{
		 public GamerHandler(){
				super(Looper.myLooper());
		 }
		public void handleMessage(Message msg)
	    {
			switch(msg.what){
			case 1: //touch event
					MouseEvent evt = (MouseEvent)msg.obj;
					if(evt != null){
						HandleTouchEvent(gameHandle, evt.x, evt.y, evt.action);
					}
				break;
			case 2: //player control
					GamePlayerControl(msg.arg1, 0, 0);

					// A message with arg2=1 reposts itself, so GamePlayerControl(1) runs again on
					// every pass of the queue until a message with another arg2 removes it. For
					// example, resume sends (7,2): control 7 runs, the queue is cleared and (1,1)
					// is posted, which then keeps reposting. A later pause (6,0) runs control 6
					// and removes the pending (1,1), ending the cycle.
					if(msg.arg2 == 1){
						msg = handler.obtainMessage(2, 1, 1);
						handler.sendMessage(msg);
					}else if(msg.arg2 == 2){
						handler.removeMessages(2);
						msg = handler.obtainMessage(2, 1, 1);
						handler.sendMessage(msg);
					}else{
						handler.removeMessages(2);
					}
				break;
			case 3: // msg to obj
					// With arg1 0, arg2 is sent to the native side as decimal text, such as 120
					// becoming "120".
					if(msg.arg1 == 0){
						int res = MsgControl("ScoreObject", "SetScore", "" + msg.arg2);
						Log.d("GamePlayer","msg res:"+res);
					}
				break;
			case 4:
				int width = msg.arg1;
				int height = msg.arg2;
				// A fresh RGB_565 bitmap of the new size is handed to native code, and the view
				// switches to it only when the native call reports a positive result.
				Bitmap newBitmap = Bitmap.createBitmap(width,  height, Bitmap.Config.RGB_565);
				int res = ChangeSurface(newBitmap,width,  height);
				if(res > 0){
					view.setFrame(newBitmap, width,  height);
				}
			}
	    }
	}
	public static Bitmap GetSurfaceBitmap(){  
		if(instance == null)
			return null;
		// Returns the view's current frame, which setFrame replaces, and recycles, after each
		// successful resize.
		return instance.view.frame; 
    }  
	public static int OpenAudio(int rate, int channelCount, int format, int streamtype){
		// ready is set true in the constructor, so this effectively checks only that a player
		// exists.
		if(instance== null || instance.ready == false){
			return 0;
		}
		return instance.audioPlayer.open(rate, channelCount, format, streamtype);	
	}
	public static int PlayPCM(short buf[], int size){
		if(instance== null || instance.ready == false || instance.audioPlayer == null){
			return 0;
		}
		return instance.audioPlayer.writePcm(buf, size);	
	}
	public static void  DestroyAudio(){
		if(instance==null || instance.audioPlayer == null)
			return;
		instance.audioPlayer.release();
	}
	public static void Update() {
		if(GamePlayer.instance == null || GamePlayer.instance.view == null)
			return;
		GamePlayer.instance.view.drawFrame();
	}
	static{  
        System.loadLibrary("dangerstud1o");  
    }  
	public static String GetIMSI() {
		String imsi = null;
		try{
			if(instance==null){
				return null;
			}
	    	TelephonyManager telephonyManager = (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
	    	imsi = telephonyManager.getSubscriberId();
		}catch(Exception e){
			imsi = null;
		}
		return imsi;		
	}	
	public static String GetIMEI() {
		String imei = null;
		try{
			if(instance==null){
				return null;
			}
	    	TelephonyManager telephonyManager = (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
	    	imei = telephonyManager.getDeviceId();
		}catch(Exception e){
			imei = null;
		}
		return imei;		
	}	
	public static String getAndroidId() {
		String str = null;
		try{
			if(instance==null){
				return null;
			}
			str = Settings.Secure.getString(instance.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}catch(Exception e){
			str = null;
		}
		return str;		
	}	
	public static String getUniqueId() {
		String uuId = null;
		try{
		    String serial = "";
		    // A null IMEI is concatenated as the text "null", so the hash is still computed; a
		    // null instance throws at the next line and the method returns null.
		    serial += GetIMEI();
		    String androidId = "" + Settings.Secure.getString(instance.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		    // Each half repeats one 32-bit hash in both words; for example, a hash of 5 gives the
		    // long 0x0000000500000005.
		    UUID deviceUuid = new UUID(
		    		(long)androidId.hashCode() <<32|  androidId.hashCode(), 
		    		(long)serial.hashCode() << 32 | serial.hashCode() );
		    uuId = deviceUuid.toString();
		}catch(Exception e){
			uuId = null;
		}
		return uuId;		
	}	
	public static String getSimSerialNumber() {
		String str = null;
		try{
			if(instance==null){
				return null;
			}
	    	TelephonyManager telephonyManager = (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
	    	str = telephonyManager.getSimSerialNumber();
		}catch(Exception e){
			str = null;
		}
		return str;		
	}	
	public static String getMACAddr() {

		String addr = null;
		try{
			if(instance==null){
				return null;
			}
			WifiManager wifi = (WifiManager) instance.context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			addr = info.getMacAddress();
		}catch(Exception e){
			addr = null;
		}
		return addr;	
	} 
	public static void testGetUserID() {
		Log.d("GamePlayer", "IMSI:"+GetIMSI());
		Log.d("GamePlayer", "IMEI:"+GetIMEI());
		Log.d("GamePlayer", "getAndroidId:"+getAndroidId());
		Log.d("GamePlayer", "getSimSerialNumber:"+getSimSerialNumber());
		Log.d("GamePlayer", "getMACAddr:"+getMACAddr());
	}


	/**
	 * Dispatches on cmd: 0 reads and 1 stores the "highScore" preference, 2 to 8 set flags or call
	 * activity methods, and 9 to 11 return identity strings. Commands other than 0, 9, 10 and 11
	 * return null, as does any exception, including a context that is not a MainActivity.
	 */
	public static String NativeGetStr(int cmd, String param) {
		String res = null;
		if(instance==null){
			return null;
		}
		try{
			SharedPreferences preferences = instance.context.getSharedPreferences(instance.context.getPackageName(),Context.MODE_PRIVATE);
		    switch(cmd){
		    case 0:
		    	res = preferences.getString("highScore", null);
		    break;
		    case 1: 
		    	Log.d("GamePlayer","saveScore:"+param);
		    	if(param != null){
		    		SharedPreferences.Editor editor = preferences.edit();
		    		editor.putString("highScore", param);
		    		// commit writes synchronously on the calling thread, so the score is stored
		    		// before this method returns.
		    		editor.commit();
		    	}
		    break;
		    case 2:
		    	((MainActivity)instance.context).showAdTypeA();
			break;
		    case 3:
		    	((MainActivity)instance.context).showAdTypeB();
			break;
		    case 4:
		    	instance.inMenu = true;
		    	((MainActivity)instance.context).registerSensor();
		    break;
		    case 5:
		    	instance.inMenu = false;
		    	((MainActivity)instance.context).unregisterSensor();
		    break;
		    case 6:
		    	instance.paused = true;
			break;
		    case 7:
		    	instance.paused = false;
			break;
		    case 8:
				((MainActivity)instance.context).requestFeatured();
			break;
		    case 9:
		    	return ((MainActivity)instance.context).getSignature();
		    case 10:
		    	return instance.context.getPackageName();
		    case 11:
		    	// The result is the first signature's hashCode as a decimal string.
		    	return ""+instance.context.getPackageManager().getPackageInfo(instance.context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode();
		    }
		}catch(Exception e){
			res = null;
		}
		return res;
	}
}
