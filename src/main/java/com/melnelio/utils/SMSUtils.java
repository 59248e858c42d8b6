/*
 * Reacts to a tap on a received message according to the from code. Codes 1 and 3 offer a route to
 * the message's coordinates or a call to the sender. Code 4 opens the car inspection screen with
 * the message text. Other codes and a null message do nothing.
 */
package com.melnelio.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.model.SMSModel;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.AutoInspectionActivity;
import com.melnelio.ui_dialog.main_dailogs.ChoiseDialog;

public class SMSUtils {
	public static void processingOnClick(Context context, SMSModel smsModel, int from) {
		if (smsModel != null) {
			switch (from) {
				case 1:
				case 3:
					ChoiseDialog.Builder(context).title("Выберите действие").items("Проложить маршрут", "Позвонить")
							.setOnItemSelectedListener(what -> {
								switch (what) {
									case 0: // Build route
									{
										MapUtils.buildRoute(context, smsModel.getSmsData().getLat(), smsModel.getSmsData().getLng());
										break;
									}
									default: {
										context
												.startActivity(new Intent(Intent.ACTION_CALL).setData(Uri
														.parse("tel:" + smsModel.getPhone())));
										break;
									}
								}
							}).build().show();
					break;
				case 4:
					// The inspection screen opens only while the autopilot status requires an
					// inspection; otherwise the user gets a toast saying none is needed.
					if (ServiceBase.WorkedData.getAutopilotStatus() != Constants.Statuses.BaseTaxovichkofStatuses.NEED_AUTO_INSPECTION) {
						Toast.show(context, "В данный момент осмотр авто не требуется!", Toast.OK);
						break;
					}
					Intent intent = new Intent(context, AutoInspectionActivity.class);
					intent.putExtra("EXTRA_MESSAGE", smsModel.getSmsData().getText());
					context.startActivity(intent);
					break;
				default:
					break;
			}
		}
	}
}
