package com.melnelio.ui_activity;

import android.view.KeyEvent;
import android.widget.TextView;

final class EnterActivityLambda2 implements TextView.OnEditorActionListener
{
	// the target object 
	private final EnterActivity activity;
	
	private EnterActivityLambda2( final EnterActivity activity )
	{
		this.activity = activity;
		
	}

	public static TextView.OnEditorActionListener create( final EnterActivity activity )
	{
		return new EnterActivityLambda2( activity);
	}

	@Override
	public boolean onEditorAction( TextView view, int actionId, KeyEvent event )
	{
		return activity.onEditorAction( view, actionId, event );
		
	}
	
	
}
