/*
 * Turns a server JSON reply into order-action dialogs: a cancel dialog fed with the reply's cancel
 * reasons, or a payment-type change dialog. One overload acts on an order and action already
 * chosen. The other lists the reply's orders and opens the matching dialog when the user picks
 * one. A JSON parse failure is written to the error file and shows nothing.
 */
package com.melnelio.utils;

import android.content.Context;

import com.melnelio.crash_processing.RoboErrorReporter;
import com.melnelio.model.OrderModel;
import com.melnelio.ui_dialog.CancelOrderDialog;
import com.melnelio.ui_dialog.ChangeTypeMoneyDialog;
import com.melnelio.ui_dialog.main_dailogs.ChoiseDialog;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditOrderUtils {

	/**
	 * Returns false only for a null jObj or an unparsable CReason; otherwise true, even when
	 * selectedAction is neither 2 nor 3 and no dialog opens.
	 */
	public static boolean parseJson(final Context ctx, JSONObject jObj, int selectedAction, String orderId) {
		if (jObj != null) {
			final ArrayList<String> CReasons = new ArrayList<String>();
			// Placeholder added first, so the server's reasons follow it in the dialog.
			CReasons.add("Выберите причину");
			try {
				JSONArray CReason;
				if (jObj.has("CReason")) {
					CReason = jObj.getJSONArray("CReason");
					for (int i = 0; i < CReason.length(); i++) {
						String c = CReason.getString(i);
						CReasons.add(c);
					}
				}
			} catch (JSONException e) {
				RoboErrorReporter.writeToFile(e.toString(), ctx);
				return false;
			}
			// An empty orderId shows the no-active-orders notice whatever selectedAction is.
			if (!MTextUtils.isEmpty(orderId)) {
				if (selectedAction == 2) {
					new CancelOrderDialog(ctx, CReasons.toArray(new String[] {}), orderId).show();
				} else if (selectedAction == 3) {
					new ChangeTypeMoneyDialog().show(ctx, orderId);
				}
			} else {
				MessageDialog.Builder(ctx).title("Внимание").message("Не найдено активных заказов")
						.build().show();
			}
			return true;
		}
		return false;
	}

	public static void parseJson(final Context ctx, JSONObject jObj) {
		if (jObj != null) {
			final ArrayList<String> array = new ArrayList<String>();
			final ArrayList<OrderModel> orders = new ArrayList<OrderModel>();

			final ArrayList<String> CReasons = new ArrayList<String>();
			CReasons.add("Выберите причину");

			try {
				JSONArray jsonItem;
				JSONArray CReason;
				// Without an orders key, TPM is ignored and both lists stay empty, so the notice
				// is shown.
				if (jObj.has("orders")) {
					jsonItem = jObj.getJSONArray("orders");
					for (int i = 0; i < jsonItem.length(); i++) {
						JSONObject c = jsonItem.getJSONObject(i);

						String ID = c.getString("ID");
						String DAT = c.getString("DAT");
						String A_IN = c.getString("A_IN");
						String S_TIME = "";
						double START_LAT = 0;
						double START_LNG = 0;
						String TYPE_MONEY = "3";
						// Integer.parseInt needs a numeric ID; a NumberFormatException is not
						// caught by the JSONException handler below. Type "3" marks a cancel
						// entry. Both lists grow in the same step, so one index names the same
						// order in each.
						OrderModel it = new OrderModel(DAT, A_IN, S_TIME, START_LAT, START_LNG, TYPE_MONEY, Integer.parseInt(ID));
						orders.add(it);
						array.add("Снять заказ\n" + A_IN + "\n" + "(" + DAT + ")");
					}

					// With TPM present, every order is listed again as an edit entry of type "1",
					// after all cancel entries. For example, two orders give four rows, and rows 2
					// and 3 are edits.
					if (jObj.has("TPM")) {
						for (int i = 0; i < jsonItem.length(); i++) {
							JSONObject c = jsonItem.getJSONObject(i);

							String ID = c.getString("ID");
							String DAT = c.getString("DAT");
							String A_IN = c.getString("A_IN");
							String S_TIME = "";
							double START_LAT = 0;
							double START_LNG = 0;
							String TYPE_MONEY = "1";
							OrderModel it = new OrderModel(DAT, A_IN, S_TIME, START_LAT, START_LNG, TYPE_MONEY, Integer.parseInt(ID));
							orders.add(it);

							array.add("Редактировать заказ\n" + A_IN + "\n" + "(" + DAT + ")");
						}
					}

				}
				// Reasons are shared by every cancel entry; a missing key leaves only the
				// placeholder.
				if (jObj.has("CReason")) {
					CReason = jObj.getJSONArray("CReason");
					for (int i = 0; i < CReason.length(); i++) {
						String c = CReason.getString(i);
						CReasons.add(c);
					}
				}
			} catch (JSONException e) {
				RoboErrorReporter.writeToFile(e.toString(), ctx);
				return;
			}

			if (array.size() > 0) {
				ChoiseDialog.Builder(ctx).title("Действие с заказом").items(array).setOnItemSelectedListener(new ChoiseDialog.OnItemSelectListener() {

					@Override
					public void onSelected(int what) {
						// what is the picked row. It indexes orders directly because both lists
						// were filled in step. The stored type picks cancel or payment-type
						// change.
						if (orders.get(what).getTypeSend().compareTo("3") == 0) {
							new CancelOrderDialog(ctx, CReasons.toArray(new String[] {}), Integer.toString(orders.get(what).getId())).show();
						} else if (orders.get(what).getTypeSend().compareTo("1") == 0) {
							new ChangeTypeMoneyDialog().show(ctx, Integer.toString(orders.get(what).getId()));
						}
					}
				}).build().show();
			} else {
				MessageDialog.Builder(ctx).title("Внимание").message("Не найдено активных заказов")
						.build().show();
			}
		}
	}
}
