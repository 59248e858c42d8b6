package com.melnelio.ui_activity;

import android.view.View;

final class EnterActivityLambda1 implements View.OnClickListener
{
	// the target object 
	private final EnterActivity activity;
	
	private EnterActivityLambda1( final EnterActivity activity )
	{
		this.activity = activity;
		
	}

	public static View.OnClickListener create( final EnterActivity activity )
	{
		return new EnterActivityLambda1( activity);
	}

	@Override
	public void onClick( View view )
	{
		activity.onButtonClick( view );
		
	}
	
	
}
