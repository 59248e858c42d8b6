package com.melnelio.ui_activity;

import android.content.DialogInterface;

import com.melnelio.ui_dialog.main_dailogs.InputTextDialog;

final class EnterActivityLambda6 implements InputTextDialog.OnTextConfirmed
{
	// the target object 
	private final EnterActivity activity;
	
	private EnterActivityLambda6( final EnterActivity activity )
	{
		this.activity = activity;
		
	}

	public static InputTextDialog.OnTextConfirmed create( final EnterActivity activity )
	{
		return new EnterActivityLambda6( activity);
	}

	@Override
	public void onText( DialogInterface dialog, String text )
	{
		activity.onEnterTextConfirmed( dialog, text );
		
	}
	
	
}
