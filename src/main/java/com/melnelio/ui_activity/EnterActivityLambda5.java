package com.melnelio.ui_activity;

import com.melnelio.model.ResponseModel;

import rx.functions.Func1;

final class EnterActivityLambda5 implements Func1
{
	private static final EnterActivityLambda5 instance = new EnterActivityLambda5();

	private EnterActivityLambda5()
	{
	}

	public static Func1 create(  )
	{
		return instance;
	}

	@Override
	public Object call( Object response )
	{
		return EnterActivity.mapResponse( (ResponseModel) response );
		
	}
	
	
}
