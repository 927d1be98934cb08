/*
 * Streams 16-bit or 8-bit PCM samples to an Android AudioTrack on its own looper thread. The
 * constructor starts that thread, and the thread creates playHandler. open configures and starts
 * the track. writePcm posts sample buffers as what=1 messages. release drops queued writes and
 * posts a what=2 message that stops and frees the track. Writes, completion callbacks to the
 * owning GamePlayer, and release all run on that one thread, so they happen in the order they were
 * posted.
 */
package com.drarerix.common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AudioPlayBack{
	/**
	 * Set only by a successful open; while it is null, writePcm returns 0 without posting.
	 */
	private AudioTrack audioTrack; 
	private int channelCount; 
	private PcmPlayThread playThread = null;
	/**
	 * Assigned on the playback thread inside PcmPlayThread.run, so it stays null until that thread
	 * has prepared its looper; writePcm and release skip posting while it is null.
	 */
	public PcmPlayHandler playHandler = null;
	private GamePlayer player;
	
	AudioPlayBack(GamePlayer p){
		player = p;	
		playThread = new PcmPlayThread();
		playThread.start();
	}
	/**
	 * Returns 1 once a streaming track is created and playing, and 0 for a format other than 16 or
	 * 8, a channel count other than 1 or 2, or any exception. streamtype is ignored and
	 * STREAM_MUSIC is used; for example, open(44100, 2, 16, x) gives a 16-bit stereo track.
	 */
	public int open(int rate, int channelCount, int format, int streamtype){ 
		int channelConfig;
		int audioFormat;
		if(format==16){
			audioFormat = AudioFormat.ENCODING_PCM_16BIT; 
		}else if(format==8){
			audioFormat = AudioFormat.ENCODING_PCM_8BIT; 
		}else{
			return 0;
		}
		if(channelCount==2)
			channelConfig=AudioFormat.CHANNEL_CONFIGURATION_STEREO; 
		else if(channelCount==1)
	        channelConfig=AudioFormat.CHANNEL_CONFIGURATION_MONO;
		else
			return 0;

		try {
			this.channelCount=channelCount;
			int bufferSizeInBytes = AudioTrack.getMinBufferSize(rate, channelConfig, audioFormat); 
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig, audioFormat, bufferSizeInBytes, AudioTrack.MODE_STREAM); 
			audioTrack.play();//开始播放 
		}
		catch (Exception e) {
			return 0;
		}
		return 1;
	}
	public int writePcm(short[] buf, int numsamples){ 
		if (buf == null || audioTrack == null)
			return 0;

		if(playHandler != null){
			// The message keeps a reference to buf, not a copy, so the samples are read when the
			// handler runs rather than now; arg2 carries the count.
			Message msg = playHandler.obtainMessage(1, 0, numsamples, buf);
			playHandler.sendMessage(msg);
		}

		return 1;
	} 
	public void release() {  
		if(playHandler != null){
			Message msg;
			// Queued writes are discarded first, so release does not wait for pending audio; the
			// message carries the track object that is current at posting time.
			playHandler.removeMessages(1);
			msg = playHandler.obtainMessage(2, audioTrack);
			playHandler.sendMessage(msg);
		}
	} 
	//write buf to audio device
	private class PcmPlayHandler extends Handler{
		 public PcmPlayHandler(){
				super(Looper.myLooper());
		}
		public void handleMessage(Message msg)
	    {
			switch(msg.what){
			case 1:
				short[] buf = (short[])msg.obj;
				int numsamples = msg.arg2;
				// In stream mode this write blocks until the samples are queued, so handling of
				// later messages, including the onComplete callback below, is paced by the device.
				audioTrack.write(buf, 0, numsamples);
				msg.obj = null;
				player.onComplete();
				break;
			case 2:
				AudioTrack obj = (AudioTrack)msg.obj;
				if(obj != null){
					obj.stop();
					obj.release();
				}
				break;
			}
	    }
	}
	//play audio thread
	private class PcmPlayThread extends Thread{
		public void run(){
			// The looper must be prepared before the handler is built, because its constructor
			// binds to Looper.myLooper() of this thread.
			Looper.prepare();
			playHandler = new PcmPlayHandler();
			
			Looper.loop();
		}
		
	}
}
