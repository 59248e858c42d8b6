package com.melnelio.ui_activity;

import android.content.DialogInterface;

import com.melnelio.ui_dialog.main_dailogs.InputTextDialog;

final class EnterActivityLambda7 implements InputTextDialog.OnTextConfirmed
{
	// the target object 
	private final EnterActivity activity;
	
	private EnterActivityLambda7( final EnterActivity activity )
	{
		this.activity = activity;
		
	}

	public static InputTextDialog.OnTextConfirmed create( final EnterActivity activity )
	{
		return new EnterActivityLambda7( activity);
	}

	@Override
	public void onText( DialogInterface dialog, String text )
	{
		activity.onSecondTextConfirmed( dialog, text );
		
	}
	
	
}
