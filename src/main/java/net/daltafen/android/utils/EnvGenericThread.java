/*
 * Base worker thread that reports progress through a Handler: subclasses override run, poll the
 * volatile cont flag so finishIt can stop them, and post updates through the sendMessage
 * overloads, which all end in the Bundle version.
 */
package net.daltafen.android.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.UndeclaredThrowableException;

public class EnvGenericThread extends Thread{
	protected Handler andThrdHlr=null;
	protected String key=null;
	protected volatile boolean cont;
	
	public EnvGenericThread(Handler handler){
		this.andThrdHlr=handler;
		cont=true;
		key="progressStatus";
	}
	
	/**
	 * Subclasses must override this, since running the base body only throws.
	 */
	@Override
	public void run(){
		throw new UndeclaredThrowableException(null);
	}
	
	public void finishIt(){
		cont=false;
	}
	
	public boolean isRunning(){
		return cont;
	}
	
	protected void sendMessage(int status){
		sendMessage(status, Integer.MIN_VALUE, (Bundle)null);
	}
	
	protected void sendMessage(int status, String message){
		sendMessage(status, Integer.MIN_VALUE, message);
	}
	
	/**
	 * An arg2 of Integer.MIN_VALUE, used by the shorter overloads, marks a message with no index,
	 * and a null message leaves the Message without data.
	 */
	protected void sendMessage(int status, int index, String message){
		Bundle bundle=null;
		if(message!=null){
			bundle=new Bundle();
			bundle.putString(key, message);
		}
		sendMessage(status, index, bundle);
	}
	
	protected void sendMessage(int status, int index, Bundle bundle){
		Message msg=andThrdHlr.obtainMessage();
		msg.arg1=status;
		msg.arg2=index;
		if(bundle!=null) msg.setData(bundle);
		andThrdHlr.sendMessage(msg);
	}
}
