/*
 * ImageView that also stores a CharSequence label set with setText and read with getText; the
 * shown code never draws or otherwise uses it.
 */
package net.daltafen.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EnvImageView extends ImageView {
	private CharSequence text=null;

	public EnvImageView(Context ctx){
		super(ctx);
	}
	
	public EnvImageView(Context ctx,AttributeSet attrs){
		super(ctx,attrs);
	}
	
	public EnvImageView(Context ctx,AttributeSet attrs,int defStyle){
		super(ctx,attrs,defStyle);
	}
	
	
	public CharSequence getText(){
		return text;
	}
	
	public void setText(CharSequence text){
		this.text=text;
	}
}
