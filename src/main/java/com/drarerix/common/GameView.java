/*
 * Shows the game's frame bitmap on a SurfaceView. Surface callbacks track whether drawing is
 * possible and forward size changes to GamePlayer, which builds a new bitmap on its own thread and
 * installs it through setFrame. drawFrame copies the current bitmap to the canvas only while the
 * surface exists.
 */
package com.drarerix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback{  
	static GameView instance = null;
	private  SurfaceHolder holder;  
	private boolean surfaceReady;
	private Context context;
	public int  width;
	public int  height;
	public int  format;
	public Bitmap frame;
	public GameView(Context context, int w, int h, Bitmap bitmap, int frm){
		super(context);
		instance = this;
		this.context = context;
		width = w;
		height= h;
		format = frm;
		surfaceReady = false;

		holder = getHolder();  
		holder.addCallback(this);  
		frame = bitmap;
		
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("GamePlayer", "surfaceCreated");

		// The pixel format given to the constructor is applied once a surface exists.
		holder.setFormat(format); 
		surfaceReady = true;
	}

	public void setFrame(Bitmap bitmap, int w, int h){
		width = w;
		height = h;
		// The old bitmap is recycled before replacement, so any reference obtained earlier through
		// GetSurfaceBitmap becomes unusable.
		frame.recycle();
		frame = bitmap;
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int frm, int w, int h) {
		Log.d("GamePlayer", "surfaceChanged:"+w+" w:h "+h);

		// GamePlayer ignores zero or negative sizes, so only real dimensions lead to a new bitmap.
		GamePlayer.ChangeSurface(w, h);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("GamePlayer", "surfaceDestroyed");
		surfaceReady = false;
		
	}
	public boolean drawFrame(){
		if(surfaceReady){
			// lockCanvas can return null even when the flag is set; the frame is then skipped and
			// false returned. Drawing is unscaled, at the top-left.
			Canvas canvas=holder.lockCanvas();
			if(canvas != null){
				canvas.drawBitmap(frame, 0,0,null);
				holder.unlockCanvasAndPost(canvas);
				return true;
			}
		}
		return false;
   }
}
