package com.melnelio.ui_activity;

import android.os.Handler;
import android.os.Message;

final class EnterActivityLambda4 implements Handler.Callback
{
	// the target object 
	private final EnterActivity activity;
	
	private EnterActivityLambda4( final EnterActivity activity )
	{
		this.activity = activity;
		
	}

	public static Handler.Callback create( final EnterActivity activity )
	{
		return new EnterActivityLambda4( activity);
	}

	@Override
	public boolean handleMessage( Message message )
	{
		return activity.handleMessage( message );
		
	}
	
	
}
