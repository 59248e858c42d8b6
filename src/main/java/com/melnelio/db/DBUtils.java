/*
 * Keeps one lazily opened SQLite handle and runs all local storage for incoming messages, orders,
 * key/value settings, menu button layout, geozones and feedback messages. getDB opens the database
 * on first use through initDB, which creates the six tables if absent and seeds the button rows;
 * every data accessor below starts with getDB and returns early with a default when it yields
 * null. Stored messages are split by parsing each MSG with JSONParser: parsed types 3 and 6 count
 * as orders, everything else, including text that does not parse, as general messages. Errors go
 * through er, which always prints the trace and shows a dialog when storage is full; many callers
 * also show a toast and write to RoboErrorReporter. The SMS and FEEDBACK_MESSAGES tables are
 * trimmed on every insert to ids within 100 of the newest.
 */
package com.melnelio.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.melnelio.application.App;
import com.melnelio.constants.Constants;
import com.melnelio.crash_processing.RoboErrorReporter;
import com.melnelio.custom_classes.Toast;
import com.melnelio.model.ConfigInterfaceModel;
import com.melnelio.model.FeedbackMessageModel;
import com.melnelio.model.GeozoneModel;
import com.melnelio.model.OrderModel;
import com.melnelio.model.SMSDataModel;
import com.melnelio.model.SMSModel;
import com.melnelio.parser.JSONParser;
import com.melnelio.ui_activity.DynamicInfoActivity;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class DBUtils {

	/**
	 * Process-wide handle, null until initDB opens the file; methods call getDB for the null check
	 * and then often read this field directly.
	 */
	private static SQLiteDatabase DB;

	/**
	 * A null context falls back to the App context, so callers outside an Activity can pass null;
	 * the result is null only when opening the database failed.
	 */
	private static SQLiteDatabase getDB(Context context){
		if(DB == null){
			initDB(context == null ? App.getInstance().getContext() : context);
		}
		return  DB;
	}

	/**
	 * Does nothing once DB is set, so repeated calls are cheap; the tables must exist before
	 * initDefaultConfigInterface seeds them, hence this order.
	 */
	public static void initDB(Context context) {
		try {
			if (DB == null) {
				if(context == null){
					context = App.getInstance().getContext();
				}
				// DB is assigned before the CREATE statements run, so if one of them throws, the
				// handle stays set and later getDB calls will not retry initialisation.
				DB = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
				DB.execSQL(DATABASE_CREATE); //Create SMS table if not exist
				DB.execSQL(DATABASE_CREATE_ORDS); //Create ORDERS table if not exist
				DB.execSQL(DATABASE_CREATE_SETTINGS); //Create SETT table if not exist
				DB.execSQL(DATABASE_CREATE_CONFIG_INTERFACE); //Create CONFIG_INTERFACE table if not exist
				DB.execSQL(DATABASE_CREATE_GEOZONES); //Create GEOZONES table if not exist
				DB.execSQL(DATABASE_CREATE_FEEDBACK); //Create FEEDBACK_MESSAGES table if not exist

				// Runs on every first open in a process, not just when the file is new; this is
				// safe for user changes because the seed uses INSERT OR IGNORE.
				initDefaultConfigInterface(DB);
			}
		} catch (Exception e) {
            er(context, e);
			Toast.show(context, "Ошибка чтения базы данных", Toast.ERROR);

		}
	}

	/**
	 * INSERT OR IGNORE relies on BTN_ID being UNIQUE, so only missing buttons are added and moved
	 * buttons keep their saved places; defaults put buttons 0 to 5 in the base menu at positions 3
	 * to 8 and the rest outside it. Any exception skips the remaining statements without any
	 * report.
	 */
	private static void initDefaultConfigInterface(SQLiteDatabase DB){
		try{
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (10,0,5,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (12,0,7,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (13,0,8,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (14,0,9,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (0,1,3,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (1,1,4,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (2,1,5,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (3,1,6,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (4,1,7,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (5,1,8,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (6,0,1,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (7,0,2,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (8,0,3,1);");
			DB.execSQL("INSERT OR IGNORE INTO " + "CONFIG_INTERFACE" + " (BTN_ID, IN_BASE_MENU, POSITION_IN_PARENT, EDITABLE) VALUES (9,0,4,1);");
			// Removes the row for button 11 on every open, whatever inserted it.
			DB.execSQL("DELETE FROM " + "CONFIG_INTERFACE" + " WHERE BTN_ID=11;");
		}catch(Exception e){

		}
	}

	/**
	 * Returns null both on an error and when the table is empty, so callers must treat null as no
	 * layout; rows come back in no set order.
	 */
	public static List<ConfigInterfaceModel> getConfigInterface(Context context){
		List<ConfigInterfaceModel> cim = null;
		if(getDB(context) == null) return cim;
		try{
			Cursor c = getDB(context).query("CONFIG_INTERFACE", new String[] { "BTN_ID", "IN_BASE_MENU", "POSITION_IN_PARENT", "EDITABLE" }, null, null, null, null, null);
			if (c.moveToFirst()) {
				cim = new ArrayList<>();
				do {
					// Constructor order differs from column order: EDITABLE (column 3) is passed
					// before POSITION_IN_PARENT (column 2); nonzero integers become true.
					cim.add(new ConfigInterfaceModel(c.getInt(0), c.getInt(1) > 0, c.getInt(3) > 0, c.getInt(2)));
				} while(c.moveToNext());
			}
			c.close();
		}catch(Exception e){
            er(context, e);
			Toast.show(context, "Ошибка чтения Базы данных", Toast.ERROR);
			cim = null;
		}
		return cim;
	}

	/**
	 * Unlike getConfigInterface, an empty table or a read error yields an empty list; null is
	 * returned only when there is no database.
	 */
	public static List<GeozoneModel> getSavedGeozones(Context context){
		List<GeozoneModel> list = null;
		if(getDB(context) == null) return list;
		list = new ArrayList<>();
		try {
			Cursor c = getDB(context).query("GEOZONES", null, null, null, null, null, null);
			if (c.moveToFirst()) {
				// The query selects every column, so indices are looked up by name rather than
				// assumed.
				int indName = c.getColumnIndex("NAME");
				int indPoints = c.getColumnIndex("POINTS");
				int indId = c.getColumnIndex("ID");
				do {
					list.add(new GeozoneModel(c.getInt(indId), c.getString(indName), c.getString(indPoints)));
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
            er(context, e);
			Toast.show(context, "Ошибка чтения Базы данных", Toast.ERROR);
		}
		return list;
	}

	/**
	 * The id is concatenated into both the query and the delete; there is no try here, so a
	 * database error reaches the caller.
	 */
	public static void deleteGeozone(Context context, int id){
		if(getDB(context) == null) return;
		Cursor c = getDB(context).query("GEOZONES", null, "ID = " + id, null, null, null, null);
		if(c.moveToFirst()){
			getDB(context).delete("GEOZONES", "ID = " + id, null);
		}
		c.close();
	}

	/**
	 * SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so a duplicate
	 * NAME (UNIQUE in GEOZONES) gives false without a toast.
	 */
	public static boolean insertGeozone(Context context, String name, String points){
		if(getDB(context) == null) return false;
		try {
			ContentValues args = new ContentValues();
			args.put("NAME", name);
			args.put("POINTS", points);
			return getDB(context).insert("GEOZONES", null, args) != -1;
		} catch (Exception sqe) {
            er(context, sqe);
			Toast.show(context, "Ошибка чтения из Базы данных", Toast.ERROR);
			RoboErrorReporter.writeToFile("DB open error Sms", context);
		}
		return false;
	}

	/**
	 * Moves a button between the base menu and the other group: closes the gap it leaves in the
	 * old group, flips its flag, then appends it after the highest position in the new group.
	 * Example: moving a button at position 5 into the base menu shifts outside rows 6..9 to 5..8,
	 * and if the base maximum is 8 the button gets 9.
	 */
	public static void changeBtnLocation(Context context, int btnId, boolean toBase){
		if(getDB(context) == null) return;
		try {
			Cursor c = DB.query("CONFIG_INTERFACE", new String[] {"POSITION_IN_PARENT"}, "BTN_ID = " + btnId, null, null, null, null, null);
			// If btnId has no row the cursor is empty, so getInt below throws and the catch
			// reports it through er.
			c.moveToFirst();
			if(toBase){
				// The filter IN_BASE_MENU = 0 targets the group the button is leaving, because the
				// flag is only changed on the next statement.
				DB.execSQL("UPDATE CONFIG_INTERFACE SET POSITION_IN_PARENT = POSITION_IN_PARENT - 1 WHERE POSITION_IN_PARENT > " + c.getInt(0) + " AND IN_BASE_MENU = 0;");
				DB.execSQL("UPDATE CONFIG_INTERFACE SET IN_BASE_MENU = 1 WHERE BTN_ID = " + btnId + ";");
				// The flag is set first, so the MAX subquery already includes this button at its
				// old position.
				DB.execSQL("UPDATE CONFIG_INTERFACE SET POSITION_IN_PARENT = (SELECT MAX(POSITION_IN_PARENT) FROM CONFIG_INTERFACE WHERE IN_BASE_MENU = 1) + 1 WHERE BTN_ID = " + btnId + ";");
			}else{
				DB.execSQL("UPDATE CONFIG_INTERFACE SET POSITION_IN_PARENT = POSITION_IN_PARENT - 1 WHERE POSITION_IN_PARENT > " + c.getInt(0) + " AND IN_BASE_MENU = 1;");
				DB.execSQL("UPDATE CONFIG_INTERFACE SET IN_BASE_MENU = 0 WHERE BTN_ID = " + btnId + ";");
				DB.execSQL("UPDATE CONFIG_INTERFACE SET POSITION_IN_PARENT = (SELECT MAX(POSITION_IN_PARENT) FROM CONFIG_INTERFACE WHERE IN_BASE_MENU = 0) + 1 WHERE BTN_ID = " + btnId + ";");
			}
			c.close();
		} catch (Exception e) {
            er(context, e);
			e.printStackTrace();
		}
	}

	/**
	 * Writes only POSITION_IN_PARENT by BTN_ID, not the menu flag; an error stops the loop and
	 * leaves earlier rows already updated.
	 */
	public static void updatePositionsInParent(Context context, List<ConfigInterfaceModel> listBtnsInBase){
		if(getDB(context) == null) return;
		try {
			for (ConfigInterfaceModel cim : listBtnsInBase) DB.execSQL("UPDATE CONFIG_INTERFACE SET POSITION_IN_PARENT = " + cim.getPositionInParent() + " WHERE BTN_ID = " + cim.getId() + ";");
		} catch (Exception e) {
            er(context, e);
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the class, as the other insert methods are, so concurrent inserts and trims
	 * run one at a time; a non-numeric ID throws NumberFormatException and ends in the catch with
	 * a toast.
	 */
	public synchronized static void insertSms(Context con, String ID, String MSG, String DAT, String PHONE)  {
		if(getDB(con) == null) return;
		try {
			ContentValues newValues = new ContentValues();
			newValues.put("ID", Integer.parseInt(ID));
			newValues.put("MSG", MSG);
			newValues.put("DAT", DAT);
			newValues.put("READED", 0);
			newValues.put("PHONE", PHONE);
			getDB(con).insert(DATABASE_TABLE_SMS, null, newValues);
			// Keeps ids within 100 of the newest: with max _ID 250, rows below 150 go, leaving
			// 150..250, at most 101 rows.
			getDB(con).execSQL("DELETE FROM SMS WHERE _ID < (SELECT MAX(_ID) - 100 FROM SMS);");
		} catch (Exception sqe) {
            er(con, sqe);
			Toast.show(con, "Ошибка чтения из Базы данных", Toast.ERROR);
			RoboErrorReporter.writeToFile("DB open error Sms", con);
		}
	}

	/**
	 * Returns the new row id, or -1 when the insert failed or there is no database. STATUS starts
	 * at 2 when whoSend is 0 and at 0 otherwise, so only messages with whoSend 1 can later count
	 * as unread.
	 */
	public synchronized static long insertFeedbackMessage(Context con, String text, String date, int whoSend){
		long id = -1;
		if(getDB(con) == null) return id;
		try {
			ContentValues newValues = new ContentValues();
			newValues.put("TEXT", text);
			newValues.put("DATE", date);
			newValues.put("WHOSE", whoSend);
			newValues.put("STATUS", whoSend == 0 ? 2 : 0);
			id = getDB(con).insert("FEEDBACK_MESSAGES", null, newValues);
			// Same trim rule as insertSms, keyed on the feedback ID.
			getDB(con).execSQL("DELETE FROM FEEDBACK_MESSAGES WHERE ID < (SELECT MAX(ID) - 100 FROM FEEDBACK_MESSAGES);");
		} catch (Exception sqe) {
            er(con, sqe);
			Toast.show(con, "Ошибка чтения из Базы данных", Toast.ERROR);
			RoboErrorReporter.writeToFile("DB open error Sms", con);
			er(con, sqe);
		}
		return id;
	}

	/**
	 * Empty table gives an empty list; an error gives null; ids are returned as strings to match
	 * changeFeedbackMessageStatus.
	 */
	public synchronized static List<FeedbackMessageModel> getFeedbackMessages(Context context){
		List<FeedbackMessageModel> fmms = null;
		if(getDB(context) == null) return fmms;
		try{
			Cursor c = DB.query("FEEDBACK_MESSAGES", new String[] {
					"ID",
					"TEXT",
					"DATE",
					"WHOSE",
					"STATUS"
			}, null, null, null, null, null);
			fmms = new ArrayList<>();
			if (c.moveToFirst()) {
				do {
					FeedbackMessageModel fmm = new FeedbackMessageModel();
					fmm.setId(String.valueOf(c.getInt(0)));
					fmm.setText(c.getString(1));
					fmm.setDate(c.getString(2));
					fmm.setWhoseMessage(c.getInt(3));
					fmm.setStatus(c.getInt(4));
					fmms.add(fmm);
				} while (c.moveToNext());
			}
			c.close();
		}catch(Exception e){
            er(context, e);
			fmms = null;
		}
		return fmms;
	}

	/**
	 * The string id goes into the SQL text as is, so it must be numeric; the existence query runs
	 * outside the try, so its errors reach the caller.
	 */
	public static void changeFeedbackMessageStatus(Context context, String id, int newStatus){
		if(getDB(context) == null) return;
		Cursor c = DB.query("FEEDBACK_MESSAGES", null, "ID = " + id, null, null, null, null);
		try{
			if (c.moveToFirst()) {
				DB.execSQL("UPDATE FEEDBACK_MESSAGES SET STATUS = " + newStatus + " WHERE ID = " + id + ";");
			}
			c.close();
		}catch (Exception e){
            er(context, e);
		}
	}

	public static void setReadedAllFeedbackMessages(Context context){
		if(getDB(context) == null) return;
		// With a null column list the columns come back in table order, so column 0 below is ID.
		Cursor c = DB.query("FEEDBACK_MESSAGES", null, "STATUS = 0", null, null, null, "ID DESC");
		try{
			if (c.moveToFirst()) {
				do {
					DB.execSQL("UPDATE FEEDBACK_MESSAGES SET STATUS = 1 WHERE ID = " + c.getInt(0) + ";");
				} while (c.moveToNext());
			}
			c.close();
		}catch (Exception e){
            er(context, e);
		}
	}


	/**
	 * Because _ID is AUTOINCREMENT, ids after a full delete keep rising, so the trim rule in
	 * insertSms still keeps the newest rows.
	 */
	public synchronized static void deleteAllSMS(Context con)  {
		if(getDB(con) == null) return;
		try {
			getDB(con).execSQL("DELETE FROM SMS;");
		} catch (Exception sqe) {
            er(con, sqe);
			Toast.show(con, "Ошибка чтения из Базы данных", Toast.ERROR);
			RoboErrorReporter.writeToFile("DB open error Sms", con);
		}
	}

	//*****************ORDERS ACTIONS**********************************
	public synchronized static void insertOrder(Context con, String ID_ORDER, int TYPE_, long TIME_ADD, String DAT, String A_IN, String A_OUT_1, String DIST, String NEED_PORTER, double X, double Y, int TPA, int OTHER1, int OTHER2, String OTHER3, String OTHER4)  {
		// ORDERS has no key, so inserting the same ID_ORDER twice stores two rows; a non-numeric
		// ID_ORDER is caught and shown as a toast.
		if(getDB(con) == null) return;
		try {
			ContentValues newValues = new ContentValues();
			newValues.put("ID_ORDER", Integer.parseInt(ID_ORDER));
			newValues.put("TYPE_", TYPE_);
			newValues.put("TIME_ADD", TIME_ADD);
			newValues.put("DAT", DAT);
			newValues.put("A_IN", A_IN);
			newValues.put("A_OUT_1", A_OUT_1);
			newValues.put("DIST", DIST);
			newValues.put("NEED_PORTER", NEED_PORTER);
			newValues.put("X", X);
			newValues.put("Y", Y);
			newValues.put("TPA", TPA);
			newValues.put("OTHER1", OTHER1);
			newValues.put("OTHER2", OTHER2);
			newValues.put("OTHER3", OTHER3);
			newValues.put("OTHER4", OTHER4);
			getDB(con).insert("ORDERS", null, newValues);
		} catch (Exception sqe) {
			er(con, sqe);
			Toast.show(con, "Ошибка чтения из Базы данных", Toast.ERROR);
			RoboErrorReporter.writeToFile("DB open error Order", con);
		}
	}

	public synchronized static void deleteAllFromOrders(Context con)  {
		if(getDB(con) == null) return;
		try {
			getDB(con).execSQL("DELETE FROM " + "ORDERS" + ";");
		} catch(Exception e) {
            er(con, e);
			Toast.show(con, "Ошибка чтения Базы данных", Toast.ERROR);
			RoboErrorReporter.writeToFile("DB open error delete Order", con);
		}
	}

	/**
	 * Marks unread messages of one category as read: byOrders true selects order types, false
	 * selects everything else, so each call leaves the other category untouched.
	 */
	public static void setReadedLastSms(Context context, boolean byOrders){
		if(getDB(context) == null) return;
		Cursor c = DB.query(DATABASE_TABLE_SMS, new String[] {"_ID", "MSG"}, "READED = 0", null, null, null, "_ID DESC");
		try{
			if (c.moveToFirst()) {
				do {
					SMSDataModel object = JSONParser.parseSMSData(c.getString(1));
					if(byOrders){
						// types 3 and 6 are order messages
						if(object != null && (object.getType() == 3 || object.getType() == 6)){
							DB.execSQL("UPDATE " + DATABASE_TABLE_SMS + " SET READED = 1 WHERE _ID = " + c.getInt(0) + ";");
						}
					}else{
						if(object == null || (object.getType() != 3 && object.getType() != 6)){
							DB.execSQL("UPDATE " + DATABASE_TABLE_SMS + " SET READED = 1 WHERE _ID = " + c.getInt(0) + ";");
						}
					}
				} while (c.moveToNext());
			}
			c.close();
		}catch (Exception e){
            er(context, e);
		}
	}

	/**
	 * DIST is stored as TEXT, so the ORDER BY casts it to REAL; plain text order would put "10"
	 * before "9".
	 */
	public synchronized static List<OrderModel> getOrders(Context context) {
		if (getDB(context) == null || DB == null) return null;
		try {
			List<OrderModel> omList = new ArrayList<>();
			Cursor c = DB.query("ORDERS", new String[] {
					"ID_ORDER",
					"DAT",
					"A_IN",
					"A_OUT_1",
					"DIST",
					"NEED_PORTER",
					"X",
					"Y",
					"TPA"
			}, null, null, null, null, "CAST(DIST AS REAL)");

			if (c.moveToFirst()) {
				do {
					// Orders whose TPA equals Constants.Statuses.ADDED_ORDER_TOMORROW get status
					// "25", all others "3".
					String status = c.getInt(8) == Constants.Statuses.ADDED_ORDER_TOMORROW ? "25" : "3";
					// The title joins DAT and DIST and the route joins A_IN and A_OUT_1 with an
					// arrow; X and Y are passed as doubles and ID_ORDER last.
					omList.add(new OrderModel(
							c.getString(1) + "  ~расстояние " + c.getString(4),
							c.getString(2) + "->" + c.getString(3),
							c.getString(5),
							c.getDouble(6),
							c.getDouble(7), status, c.getInt(0))
					);
				} while (c.moveToNext());
			}
			c.close();
			return omList;
		} catch (Exception e) {
            er(context, e);
		}
		return null;
	}

	public static int getNumOrders(Context context) {
		if (getDB(context) == null) return 0;
		try {
			// Only the row count is used, so the DIST ordering has no effect on the result.
			Cursor c = DB.query("ORDERS", null, null, null, null, null, "DIST");
			int ords = c.getCount();
			c.close();
			return ords;
		} catch (Exception e) {
            er(context, e);
		}
		return 0;
	}

	//****************************SMS ACTIONS*********************************************************
	public synchronized static List<SMSModel> getSMS(Context context, boolean getOrderSms) {
		// Returns messages newest first; the type lives inside the MSG JSON, so every row is read
		// and parsed and the category filter runs in Java.
		if (getDB(context) == null || DB == null) return null;
		try {
			Cursor c = DB.query(DATABASE_TABLE_SMS, new String[] {
					"MSG",
					"DAT",
					"PHONE",
					"READED",
					"_ID"
			}, null, null, null, null, "_ID DESC");
			List<SMSModel> list = new ArrayList<>();
			if (c.moveToFirst()) {
				do {
					SMSDataModel object = JSONParser.parseSMSData(c.getString(0));
					if(getOrderSms){
						// types 3 and 6 are order messages
						if(object != null && (object.getType() == 3 || object.getType() == 6)){
							list.add(new SMSModel(
									c.getString(0),
									c.getString(1),
									c.getString(2),
									c.getInt(3) == 1,
									object,
									c.getString(4)
							));
						}
					}else{
						//just general sms, not orders
						if(object == null || (object.getType() != 3 && object.getType() != 6)){
							list.add(new SMSModel(
									c.getString(0),
									c.getString(1),
									c.getString(2),
									c.getInt(3) == 1,
									object,
									c.getString(4)
							));
						}
					}
				} while (c.moveToNext());
			}
			c.close();
			return list;
		} catch (Exception e) {
            er(context, e);
		}
		return null;
	}

	public synchronized static List<SMSModel> getNotReadedSMS(Context context, boolean getOrderSms) {
		// Same filtering as getSMS but restricted to READED = 0; the trailing null is the row
		// limit, meaning no limit.
		if (getDB(context) == null || DB == null) return null;
		try {
			Cursor c = DB.query(DATABASE_TABLE_SMS, new String[] {
					"MSG",
					"DAT",
					"PHONE",
					"READED",
					"_ID"
			}, "READED = 0", null, null, null, "_ID DESC", null);
			List<SMSModel> list = new ArrayList<>();
			if (c.moveToFirst()) {
				do {
					SMSDataModel object = JSONParser.parseSMSData(c.getString(0));
					if(getOrderSms){
						if(object != null && (object.getType() == 3 || object.getType() == 6)){
							list.add(new SMSModel(
									c.getString(0),
									c.getString(1),
									c.getString(2),
									c.getInt(3) == 1,
									object,
									c.getString(4)
							));
						}
					}else{
						if(object == null || (object.getType() != 3 && object.getType() != 6)){
							list.add(new SMSModel(
									c.getString(0),
									c.getString(1),
									c.getString(2),
									c.getInt(3) == 1,
									object,
									c.getString(4)
							));
						}
					}
				} while (c.moveToNext());
			}
			c.close();
			return list;
		} catch (Exception e) {
            er(context, e);
		}
		return null;
	}

	/**
	 * Returns a two-element array: index 0 counts unread general messages, index 1 unread order
	 * messages; no database or an error gives zeros.
	 */
	public synchronized static int[] getNumNotReadedSMS(Context context) {
		if (getDB(context) == null) return new int[]{0, 0};
		try {
			Cursor c = DB.query(
					DATABASE_TABLE_SMS,
					new String[] { "MSG" },
					"READED = 0", null, null, null, null, null);
			int numSMS = 0, numOrders = 0;
			if (c.moveToFirst()) {
				do {
					String MSG = c.getString(0);
					SMSDataModel data = JSONParser.parseSMSData(MSG);
					if(data != null && (data.getType() == 3 || data.getType() == 6)){
						numOrders++;
					}else numSMS++;
				} while (c.moveToNext());
			}
			c.close();
			return new int[]{numSMS, numOrders};
		} catch (Exception e) {
            er(context, e);
		}
		return new int[]{0, 0};
	}

	/**
	 * Counts rows with STATUS 0 and WHOSE 1; insertFeedbackMessage starts whoSend 1 rows at STATUS
	 * 0, and setReadedAllFeedbackMessages moves them to 1.
	 */
	public static synchronized int getNumNotReadedFeedbackMessages(Context context){
		int num = 0;
		if (getDB(context) == null) return 0;
		try {
			Cursor c = DB.query(
					"FEEDBACK_MESSAGES",
					null,
					"STATUS = 0 and WHOSE = 1", null, null, null, null, null);
			if (c.moveToFirst()) {
				num = c.getCount();
			}
			c.close();
		} catch (Exception e) {
            er(context, e);
		}
		return num;
	}

	//*******************main common methods***************************
	private static void er(Context context, Exception e){
		// Only SQLiteFullException opens the dialog; its button starts DynamicInfoActivity with
		// NEW_TASK because the context may not be an Activity.
		e.printStackTrace();
        try{
            if(e instanceof SQLiteFullException){
                MessageDialog.Builder(context)
                        .title("Недостаточно памяти!")
                        .message("Для очистки памяти можно очистить кэш Яндекс Навитора.")
                        .positiveButton("Инструкция", (dialog, which) -> context.startActivity(new Intent(context, DynamicInfoActivity.class).putExtra("page", "39").putExtra("extra_is_show_some_page", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
                        .negativeButton("Закрыть")
                        .build()
                        .show();
            }
        }catch (Exception exe){
            exe.printStackTrace();
        }
    }

    /**
     * INSERT OR REPLACE with VAR_ UNIQUE acts as an upsert: an existing key's row is replaced, not
     * updated, so its ID changes; values are bound as arguments, not concatenated.
     */
    static void setSetting(Context context, String variable, String value)  {

		if(getDB(context) == null) return;
		try {
			getDB(context).execSQL("INSERT OR REPLACE INTO SETT (VAR_, VAL_) VALUES (?, ?);", new Object[]{variable, value});
		} catch (Exception sqe) {
            er(context, sqe);
		}
	}

	/**
	 * Scans every setting and compares keys in Java; VAR_ is UNIQUE, so at most one row matches,
	 * and an absent key returns null.
	 */
	static String getSetting(Context context, String variable)  {
		if(getDB(context) == null) return null;
		String result = null;
		try {
			Cursor c = getDB(context).query("SETT",
					new String[] { "VAR_", "VAL_" }, null,
					null, null, null, null);
			if (c.moveToFirst()) {
				do {
					if (c.getString(0).compareTo(variable) == 0)
						result = c.getString(1);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
            er(context, e);
			Toast.show(context, "Ошибка чтения Базы данных", Toast.ERROR);
			RoboErrorReporter.writeToFile("DB open error delete Order", context);
			result = null;
		}
		return result;
	}

	//***************database properties************************************
	private static final String DATABASE_NAME = "base.db";
	/**
	 * _ID drives ordering and trimming; ID holds the numeric id passed to insertSms; READED is 0
	 * until one of the mark-read methods sets it to 1.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + "SMS" + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER, MSG TEXT, DAT DATE TEXT, READED INTEGER, PHONE TEXT);";
	private static final String DATABASE_TABLE_SMS = "SMS";

	/**
	 * No primary key, and DIST is TEXT, which is why getOrders casts it to REAL for sorting.
	 */
	private static final String DATABASE_CREATE_ORDS = "CREATE TABLE IF NOT EXISTS " + "ORDERS" + " (ID_ORDER INTEGER, TYPE_ INTEGER, TIME_ADD INTEGER, DAT TEXT, A_IN TEXT, A_OUT_1 TEXT, DIST TEXT, NEED_PORTER TEXT, X REAL, Y REAL, TPA INTEGER, OTHER1 INTEGER, OTHER2 INTEGER, OTHER3 TEXT, OTHER4 TEXT);";

	/**
	 * VAR_ UNIQUE is what makes the INSERT OR REPLACE in setSetting overwrite the existing key.
	 */
	private static final String DATABASE_CREATE_SETTINGS = "CREATE TABLE IF NOT EXISTS " + "SETT" + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, VAR_ TEXT UNIQUE, VAL_ TEXT);";

	/**
	 * BTN_ID UNIQUE is what lets the seed in initDefaultConfigInterface skip existing buttons.
	 */
	private static final String DATABASE_CREATE_CONFIG_INTERFACE = "CREATE TABLE IF NOT EXISTS " + "CONFIG_INTERFACE" + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, BTN_ID INTEGER UNIQUE, IN_BASE_MENU INTEGER, POSITION_IN_PARENT INTEGER, EDITABLE INTEGER);";

	/**
	 * NAME UNIQUE makes insertGeozone return false for a repeated name.
	 */
	private static final String DATABASE_CREATE_GEOZONES = "CREATE TABLE IF NOT EXISTS " + "GEOZONES" + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT UNIQUE, POINTS TEXT);";

	/**
	 * STATUS 0 is what the unread count and setReadedAllFeedbackMessages select, 1 is set by the
	 * latter, and 2 is given to messages inserted with whoSend 0.
	 */
	private static final String DATABASE_CREATE_FEEDBACK = "CREATE TABLE IF NOT EXISTS FEEDBACK_MESSAGES (ID INTEGER PRIMARY KEY AUTOINCREMENT, TEXT TEXT, DATE TEXT, WHOSE INTEGER, STATUS INTEGER);";
}
