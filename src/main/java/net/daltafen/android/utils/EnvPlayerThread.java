/*
 * Plays one audio file with a MediaPlayer on a separate thread and, when playback ends, releases
 * the player and posts COMPLETED to the handler.
 */
package net.daltafen.android.utils;

import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

public class EnvPlayerThread extends EnvGenericThread {
	public final static int COMPLETED=1;
	
	private String resourcePath=null;
	private MediaPlayer player=null;
	private boolean isPlaying=false;
	
	public EnvPlayerThread(Handler handler,String resourcePah){
		super(handler);
		this.resourcePath=resourcePah;
		player=new MediaPlayer();
		player.setOnCompletionListener(mp -> audioPlayingCompleted());
	}
	
	@Override
	public void run(){
		// An IOException while loading the source is dropped, so isPlaying stays false and
		// stopPlayer then does nothing.
		try{
			player.setDataSource(resourcePath);
			player.prepare();
			player.start();
			isPlaying=true;
		}catch(IOException e){}
	}
	
	public void stopPlayer(){
		if(isPlaying){
			player.stop();
			this.release();
		}
	}	
	
	public boolean isPlaying(){ return isPlaying; }
	
	private void release(){
		isPlaying=false;
		player.release();
	}
	
	private void audioPlayingCompleted(){
		release();
		sendMessage(COMPLETED);
	}
}
