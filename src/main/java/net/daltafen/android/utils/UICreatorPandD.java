/*
 * Worker thread that pauses briefly, sends message 1 via the inherited sendMessage, loops until
 * the inherited cont flag clears or the timeout passes, then sends message 100.
 */
package net.daltafen.android.utils;

import android.os.Handler;

import java.util.Date;

public class UICreatorPandD extends EnvGenericThread {

	public static final int DEFAULT_TIMEOUT = 10000;
	
	private long timeout = DEFAULT_TIMEOUT;

	public UICreatorPandD( Handler handler, int timeout )
	{
		super( handler );
		this.timeout = timeout;
	}
	
	public UICreatorPandD( Handler handler )
	{
		this( handler, DEFAULT_TIMEOUT );
	}

	@Override
	public void run()
	{
		try
		{
			Thread.sleep( 150 );
		}
		catch( InterruptedException e )
		{
			// An interrupt is only printed, so message 1 still follows.
			e.printStackTrace();
		}
		sendMessage( 1 );

		long currentTime = new Date().getTime();
		while( cont )
		{
			// Times are in milliseconds, so the default 10000 ends the loop about ten seconds
			// after the start.
			if( new Date().getTime() < currentTime + timeout )
			{
				continue;
			}
			break;
		}
		sendMessage( 100 );
	}

}
