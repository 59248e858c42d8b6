package com.melnelio.ui_activity;

import android.widget.CompoundButton;

final class EnterActivityLambda3 implements CompoundButton.OnCheckedChangeListener
{
	// the target object 
	private final EnterActivity activity;
	
	private EnterActivityLambda3( final EnterActivity activity )
	{
		this.activity = activity;
		
	}

	public static CompoundButton.OnCheckedChangeListener create( final EnterActivity activity )
	{
		return new EnterActivityLambda3( activity);
	}

	@Override
	public void onCheckedChanged( CompoundButton button, boolean isChecked )
	{
		activity.onCheckedChanged( button, isChecked );
		
	}
	
	
}
