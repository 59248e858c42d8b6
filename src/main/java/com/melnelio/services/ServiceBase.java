/*
 * Runs as a long-lived started service that holds a partial wake lock, shows a persistent
 * notification and drives a one-second timer task, while turning server responses and Bluetooth
 * button messages into app state, sounds, notifications and dialogs. Responses tagged SERVICE_BASE
 * or INSTRUCTION arrive through the Sender subject. Instruction answers open a web page, and the
 * rest go to acceptJson, which updates the static WorkedData and SOSState values that other
 * classes read through their accessors. The location getters expose the static curLocation only
 * while it is fresh. start is guarded by isRunning, and onDestroy tears everything down and,
 * unless isStopServiceRequred is set, schedules the service to start again one second later.
 */
package com.melnelio.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.melnelio.R;
import com.melnelio.bt.BT;
import com.melnelio.constants.Constants;
import com.melnelio.constants.Constants.Statuses.BaseTaxovichkofStatuses;
import com.melnelio.crash_processing.RoboErrorReporter;
import com.melnelio.db.DBUtils;
import com.melnelio.db.Settings;
import com.melnelio.gcm.RegistrationGCM;
import com.melnelio.inspectors.MainActivityInspector;
import com.melnelio.ipConfig.CheckServerExternally;
import com.melnelio.location.MLocation;
import com.melnelio.log.Log;
import com.melnelio.model.HC06Model;
import com.melnelio.model.HotOrderModel;
import com.melnelio.model.ResponseModel;
import com.melnelio.notify.Notify;
import com.melnelio.parser.JSONParser;
import com.melnelio.receivers.SMSReceiver;
import com.melnelio.send_query.Sender;
import com.melnelio.send_query.TransactionControl;
import com.melnelio.services.taximeter.ServiceTaximeter;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_activity.SMSListActivity;
import com.melnelio.ui_activity.SMSOrdersActivity;
import com.melnelio.ui_activity.URLViewerActivity;
import com.melnelio.ui_dialog.BookingOrderDialog;
import com.melnelio.ui_dialog.ConfirmOrderDialog;
import com.melnelio.ui_dialog.HotOrdersDialog;
import com.melnelio.ui_dialog.NewSMSDialog;
import com.melnelio.utils.MTextUtils;
import com.melnelio.utils.WifiHotspotUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public class ServiceBase extends Service {
	private final static String TAG = "LogServiceBase";

	/**
	 * Период таймера в секундах
	 */
	public final static int BASE_TIME_REPEAT_SEC = 1;

	/**
	 * Событие изменения статуса запроса Базовый сервис
	 */
	public static final String ACTION_AUTOPILOT_STATUS_CHANGED = "autopilotStatus";

	/**
	 * Действие при закрытии ServiceBase
	 */
	public static final String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";

	/**
	 * Действие когда пришло новое SMS
	 */
	public final static String ACTION_NEW_SMS = "servNewSms";

	/**
	 * Действие на результат запроса Хочу Домой
	 */
	public final static String ACTION_ANSWER_HOME_REQUEST = "servNewNotify";

	/**
	 * Broadcast by acceptJson when a type 5 message is stored as a feedback reply, with
	 * EXTRA_EMPTY_FEEDBACK set to false.
	 */
	public static final String ACTION_NEW_FEEDBACK_MESSAGE = "ACTION_NEW_FEEDBACK_MESSAGE";

	/**
	 * Действие включения GPS
	 */
	public final static String ACTION_ENABLE_GPS = "actionEnableGPS";

	/**
	 * Действие на воспроизведения звукового сигнала
	 */
	public static final String ACTION_PLAY_SOUND = "ACTION_PLAY_SOUND";

	public static final String EXTRA_SOUND_RES_ID = "EXTRA_SOUND_RES_ID";
	/**
	 * float, 0.0 - 1.0 (0.8 when missing)
	 */
	public static final String EXTRA_SOUND_VOLUME = "EXTRA_SOUND_VOLUME";

	/**
	 * Registered in onCreate; the INSTRUCTION response handled in subscribe opens the page named
	 * by requredInstructionPageName.
	 */
	public static final String ACTION_OPEN_INSTRUCTION = "ACTION_OPEN_INSTRUCTION";
	public static final String EXTRA_INSTRUCTION_PAGE_NAME = "EXTRA_INSTRUCTION_PAGE_NAME";
	/**
	 * Key put on EnterActivity intents by acceptJson: 9 for a new order, 14 for plain messages,
	 * 141 for order details, and the raw sts value for home-request answers.
	 */
	public static final String EXTRA_STATUS = "status";

	/**
	 * Started in start and stopped in onDestroy; its message stream feeds subscribeBT.
	 */
	private BT bt = BT.newInstance();

	short intvl = 0;

	Handler mainThreadHandler = new Handler();

	/**
	 * Broadcast whenever SOS handling runs: a button request that setStatus accepted, a response
	 * carrying sos_en equal to 1, or sts 90.
	 */
	public static final String ACTION_SOS_STATUS_CHANGED = "ACTION_SOS_STATUS_CHANGED";

	/**
	 * До Android 13 приёмники приложения регистрируются с этим разрешением (signature, см. манифест),
	 * так что их рассылки доходят только от самого приложения
	 */
	public static final String PERMISSION_OWN_BROADCASTS = "com.melnelio.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

	/**
	 * Запущен ли сервис.
	 */
	private static boolean isRunning = false;

	/**
	 * Used only to fill in the date of a stored message when the server sends no DAT.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	/**
	 * Максимальный возраст локации в мс, после которого координаты не отдаются.
	 */
	private static final int MAX_DIF_TIME_LOCATION = 60000 * 3;

	/**
	 * Служебные данные по запросам на сервер базового сервиса.
	 */
	public static class WorkedData
	{
		/**
		 * Starts at -100 until the first response carrying "sa" is stored. setAutopilotStatus
		 * moves the old value into PREV_BASE_STATUS.
		 */
		private static int BASE_STATUS = -100;
		/**
		 * Read by acceptJson after the new status is stored, so it holds the status before this
		 * response and lets transitions such as BREAK to SELECTION_ORDER be detected.
		 */
		static int PREV_BASE_STATUS = -1;

		/**
		 * Rewritten on every response that carries "sa": true only when "aa" equals 18.
		 */
		private static boolean NEED_AUTO_INSPECTION = false;

		static boolean NEED_UPDATE_INDETERMINATELY = false;

		/**
		 * Kept between orders; a new-order response replaces it with "tTSO" and leaves it
		 * unchanged when that key is absent.
		 */
		public static int MAX_SECONDS_FOR_VIEW_ORDER = 30;

		/**
		 * Counts consecutive responses with sts -1. Any other sts except 64 resets it to 0, and
		 * sts 64 leaves it untouched.
		 */
		static int NUM_REQUEST_WITH_INCORRECT_UIID = 0;

		private static boolean NEED_GPS = false;

		/// Количество секунд между соседними запросами.
		static int FREQUENCY_REQUESTS = 30;
		/// Количество текущих секунд до следующего запроса. Уменьшается на 1 каждую секунду.
		private static int CURR_ATTEMPT_REQUEST = 0;

		/**
		 * Any non-zero "wg" sets it, and while it is set acceptJson always marks GPS as needed.
		 */
		private static boolean SET_IS_WATCH_GPS = false;
		/**
		 * Grows as one line per addLastAction, formatted "yyyy-MM-dd HH:mm:ss action", until
		 * clearLastAction empties it.
		 */
		private static String LAST_USER_ACTION = "";
		/**
		 * Read-once flag: isFinishedLastAction returns it and clears it.
		 */
		private static boolean IS_FINISHED_USER_ACTION = false;

		/**
		 * Milliseconds of the last new-order response. It is 0 until the first order, so
		 * secFromAddedNewOrder before then returns seconds since the epoch.
		 */
		private static long TIME_ADDED_ORDER = 0;
		/**
		 * 1 for ADDED_ORDER_DEFAULT, 5 for ADDED_ORDER_TOMORROW and 0 for hot orders. Any response
		 * whose sts is not 64 resets it to 0 before the new value is set.
		 */
		private static short ADDED_ORDER_TYPE = 0;
		/**
		 * Set together with ADDED_ORDER_TYPE, but acceptJson does not reset it, so it keeps the
		 * type of the last added order.
		 */
		private static short ADDEDE_ORDER_TYPE2 = 0;
		/**
		 * Reset to 0 by acceptJson on every response whose sts is not 64.
		 */
		private static short NEED_CHECK_SERVER = 0;

		/**
		 * -1 means no order on offer. It is set to -1 while the orders table is rewritten and to
		 * the sts value once the new orders are inserted.
		 */
		private static int ADDED_ORDER = -1;

		/**
		 * Taken from "type_auto_curr" or "tac". When both are present, "tac" wins because it is
		 * read second.
		 */
		static int CURR_TYPE_AUTO = -1;

		/**
		 * Needs seconds, unlike the outer df; it is used only from the synchronized addLastAction.
		 */
		private final static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		/**
		 * Set through userRequredCloseBreak. acceptJson clears it when the status leaves BREAK for
		 * ONLY_NON_CASH or SELECTION_ORDER, and while it is set that transition plays no
		 * break-ended sound.
		 */
		static boolean user_requred_close_break = false; // пользователь сам закрыл перерыв

		static boolean isNeedUpdateIndeterminately()
		{
			return NEED_UPDATE_INDETERMINATELY;
		}

		/**
		 * The counter is set to frequency minus 2, so the timer's count-up reaches frequency minus 1
		 * on the next tick and the request goes out on the tick after; the force flag makes it go
		 * out even when the position has not changed. Example: with frequency 30, the forced send
		 * comes about 2 seconds later, and the counter then restarts at 0.
		 */
		public static void needUpdateIndeterminately()
		{
			// If the frequency is 1, this sets the counter to -1, which still reaches the send on
			// the second tick.
			setCurAttemptRequest(getFrequencyRequests() - 2);
			NEED_UPDATE_INDETERMINATELY = true;
		}

		/**
		 * Stays false once the stored status is AUTO_INSPECTION_SENDED, even if the server still
		 * sends "aa" equal to 18.
		 */
		public static boolean isNeedAutoInspection()
		{
			return NEED_AUTO_INSPECTION && BASE_STATUS != BaseTaxovichkofStatuses.AUTO_INSPECTION_SENDED;
		}

		static void setNeedAutoInspection(boolean needAutoInspection)
		{
			NEED_AUTO_INSPECTION = needAutoInspection;
		}

		public static int getCurrTypeAuto()
		{
			return CURR_TYPE_AUTO;
		}

		public static void setCurrTypeAuto(int currTypeAuto)
		{
			CURR_TYPE_AUTO = currTypeAuto;
		}

		/**
		 * May be in two ways:
		 * 1. FREQUENCY_REQUESTS=10 on start order
		 * 2. FREQUENCY_REQUESTS=30 be default or parsed by key "FREQUENCY" or "F"
		 */
		public synchronized static int getFrequencyRequests()
		{
			return FREQUENCY_REQUESTS;
		}

		/**
		 * No bounds are applied here. acceptJson clamps the server value before calling this and
		 * sets 10 directly for a new order.
		 */
		synchronized static void setFrequencyRequests(int frequency)
		{
			FREQUENCY_REQUESTS = frequency;
		}

		synchronized static int getCurAttemptRequest()
		{
			return CURR_ATTEMPT_REQUEST;
		}

		synchronized static void setCurAttemptRequest(int curAttemptRequest)
		{
			CURR_ATTEMPT_REQUEST = curAttemptRequest;
		}

		/**
		 * Нужна ли локация.
		 *
		 * @return значение необходимости локации
		 */
		synchronized static boolean isNeedGPS()
		{
			return NEED_GPS;
		}

		synchronized static void setNeedGPS(boolean needGPS)
		{
			NEED_GPS = needGPS;
		}

		synchronized static boolean isWatchGPS()
		{
			return SET_IS_WATCH_GPS;
		}

		/**
		 * Any non-zero value counts as true, for example 2 or -1.
		 */
		synchronized static void setWatchGPS(int watchGPS)
		{
			SET_IS_WATCH_GPS = watchGPS != 0;
		}

		synchronized static void setTimeAddedNewOrder()
		{
			TIME_ADDED_ORDER = System.currentTimeMillis();
		}

		/**
		 * Integer division truncates: 2500 ms since the order gives 2.
		 */
		public synchronized static long secFromAddedNewOrder()
		{
			return (System.currentTimeMillis() - TIME_ADDED_ORDER) / 1000;
		}

		public synchronized static short getAddedOrderType()
		{
			return ADDED_ORDER_TYPE;
		}

		public synchronized static void setAddedOrderType(short addedOrderType)
		{
			ADDED_ORDER_TYPE = addedOrderType;
		}

		public synchronized static short getAddedOrderType2()
		{
			return ADDEDE_ORDER_TYPE2;
		}

		public synchronized static void setAddedOrderType2(short addedOrderType)
		{
			ADDEDE_ORDER_TYPE2 = addedOrderType;
		}

		public synchronized static short getNeedCheckServer()
		{
			return NEED_CHECK_SERVER;
		}

		public synchronized static void setNeedCheckServer(short needCheckServer)
		{
			NEED_CHECK_SERVER = needCheckServer;
		}

		/**
		 * Shifts the current status into PREV_BASE_STATUS on every call. Storing the same value
		 * twice, for example 5 then 5, therefore leaves both fields at 5.
		 */
		synchronized static void setAutopilotStatus(int status)
		{
			Log.i("LOG_BASE_STATUS", "Receive Status " + status);
			PREV_BASE_STATUS = BASE_STATUS;
			BASE_STATUS = status;
		}

		public synchronized static int getAutopilotStatus()
		{
			return BASE_STATUS;
		}

		public synchronized static void setAddedOrder(int addedOrder)
		{
			ADDED_ORDER = addedOrder;
		}

		public synchronized static int getAddedOrder()
		{
			return ADDED_ORDER;
		}

		/**
		 * Each call also overwrites the finished flag, so only the flag of the most recent action
		 * is kept.
		 */
		public synchronized static void addLastAction(String action, boolean isFinished)
		{
			Calendar cal = Calendar.getInstance();

			String formattedDate = df.format(cal.getTime());

			LAST_USER_ACTION = LAST_USER_ACTION + formattedDate + " " + action + "\n";

			IS_FINISHED_USER_ACTION = isFinished;
		}

		public synchronized static String getLastAction()
		{
			return LAST_USER_ACTION;
		}

		public synchronized static void clearLastAction()
		{
			LAST_USER_ACTION = "";
		}

		/**
		 * A second call returns false until addLastAction is called again with true.
		 */
		public synchronized static boolean isFinishedLastAction()
		{
			boolean isFinished = IS_FINISHED_USER_ACTION;
			IS_FINISHED_USER_ACTION = false;
			return isFinished;
		}

		public static void userRequredCloseBreak()
		{
			user_requred_close_break = true;
		}
	}

	/**
	 * Локация
	 */
	static Location curLocation = null;

	SoundPool soundPool;
	/**
	 * Singleton fetched in onCreate; onDestroy stops its updates.
	 */
	MLocation mLocation;

	static long LEFT_TIME_SEND_LOCATION = 0;

	/**
	 * Acquired in onCreate without a timeout, so the CPU stays awake until onDestroy releases it.
	 */
	private PowerManager.WakeLock wl;

	private Timer baseTimer;

	/**
	 * Запущен ли сервис.
	 *
	 * @return true, если запущен.
	 */
	public static boolean isRunning()
	{
		// Static, so it reflects whether any instance in this process has run start and not yet
		// been destroyed.
		return isRunning;
	}

	@Override
	public void onCreate()
	{

		super.onCreate();

		// Зарегистрируемся на GCM при необходимости
		TransactionControl.getInstance().setServiceContext(this);
		RegistrationGCM regid = new RegistrationGCM(this);
		regid.getRegId();

		// Блокируем уход в спячку
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps only the CPU running; the screen may still turn off.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Constants.PROG_NAME_S);
		wl.acquire();

		mLocation = MLocation.getInstance(this);

		// Only these three actions reach the receiver. Both registration branches below limit who
		// may send them.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_STOP_SERVICE);
		intentFilter.addAction(ACTION_PLAY_SOUND);
		intentFilter.addAction(ACTION_OPEN_INSTRUCTION);

		// From Android 13 on, the receiver must declare whether it is exported. Not exported
		// limits these actions to broadcasts from within the app; before 13 the app's own
		// signature permission does the same.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter, PERMISSION_OWN_BROADCASTS, null);

		// onStartCommand calls start as well, and the isRunning guard makes the second call do
		// nothing.
		start();
	}

	@Override
	public void onDestroy()
	{
		// isRunning must be cleared here so that a fresh instance's start rebuilds the
		// subscriptions, timer and notification.
		super.onDestroy();


		Notify.getInstance(this).closeBaseNotify();

		isRunning = false;

		mLocation.removeUpdates();

		bt.stop();

		// Exceptions are swallowed so that the rest of the teardown still runs, for example when
		// the receiver was never registered.
		try {
			unregisterReceiver(receiver);
		} catch (Exception ignored) {
		}

		if (wl != null && wl.isHeld())
			wl.release();

		if (baseTimer != null) {
			baseTimer.cancel();
			baseTimer = null;
		}

		// A restart is scheduled only when nothing has set isStopServiceRequred. onTaskRemoved
		// calls stopSelf without setting it, so removing the task leads to a restart one second
		// later.
		if (!isStopServiceRequred)
			restartService();

		// The field holds only the latest subscriber, because subscribe replaces it on every
		// resubscription.
		if (subscriber != null)
			subscriber.unsubscribe();

		if (subscriberBT != null)
			subscriberBT.unsubscribe();

	}

	/**
	 * START_STICKY asks the system to recreate the service after it kills the process. start runs
	 * again but does nothing while isRunning is already true.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		start();
		return START_STICKY;
	}

	private Subscriber<ResponseModel> subscriber;

	/**
	 * Builds a new Subscriber each time because a terminated rx Subscriber receives no more items.
	 * onCompleted and onError therefore call subscribe again to keep listening.
	 */
	private void subscribe()
	{
		subscriber = new Subscriber<ResponseModel>()
		{
			@Override
			public void onCompleted()
			{
				Log.d(TAG, "onCompleted");
				subscribe();
			}

			@Override
			public void onError(Throwable e)
			{
				Log.d(TAG, "onError " + e.getMessage());
				subscribe();
			}

			@Override
			public void onNext(ResponseModel responseModel)
			{
				// Only OK responses with a body are acted on. A NO_INTERNET error changes the
				// status to NO_CONNECTION, and every other error is ignored.
				if (responseModel.status == ResponseModel.STATUS.OK
						&& responseModel.response != null) {
					if (responseModel.TAG == Constants.Trans.INSTRUCTION) {
						String url = responseModel.response.optString("url", "");
						// The page opens only when both the URL and the requested page name are
						// non-empty.
						if (!MTextUtils.isEmpty(url)
								&& !MTextUtils.isEmpty(requredInstructionPageName)) {
							Intent intent = new Intent(ServiceBase.this, URLViewerActivity.class);
							intent.putExtra("url", url);
							intent.putExtra("EXTRA_PAGE_NAME", requredInstructionPageName);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							// Clearing the name means a later INSTRUCTION response that nobody
							// asked for opens nothing.
							requredInstructionPageName = null;
						}
					} else {
						acceptJson(responseModel.response);
					}
				} else if (responseModel.status == ResponseModel.STATUS.ERROR
						&& responseModel.errorType == ResponseModel.ERROR_TYPE.NO_INTERNET) {
					WorkedData.setAutopilotStatus(BaseTaxovichkofStatuses.NO_CONNECTION);
					sendBroadcast(new Intent(ACTION_AUTOPILOT_STATUS_CHANGED));
				}
			}
		};
		Log.d(TAG, "ServiceBase subscribe");
		// Only responses tagged SERVICE_BASE or INSTRUCTION reach this subscriber.
		Sender.newInstance().getPublishSubject()
				.filter(responseModel -> responseModel.TAG == Constants.Trans.SERVICE_BASE
						|| responseModel.TAG == Constants.Trans.INSTRUCTION)
				.subscribe(subscriber);
	}

	// Страница инструкции, которую нужно открыть после ответа на запрос.
	String requredInstructionPageName = null;

	/**
	 * Built with this service and registered in onCreate for the stop, sound and instruction
	 * actions.
	 */
	private BroadcastReceiver receiver = new ServiceBaseActionReceiver(this);

	/**
	 * The status is cached in a static field and persisted under the "SOS_STATUS" setting, so it
	 * survives a restart of the service.
	 */
	public static class SOSState {
		private static int status = SOSState.SOS_DISABLED;

		public static final int SOS_DISABLED = 0;

		public static final int SOS_REQURED_ENABLED = 1;

		static final int SOS_ENABLED = 2;

		public static final int SOS_DEBUG = 3;

		/**
		 * Reloads from Settings on every call and overwrites the cached field.
		 */
		public static int getStatus() {
			status = Settings.getInt("SOS_STATUS", SOS_DISABLED);
			return status;
		}

		/**
		 * Установить статус SOS
		 *
		 * @param newStatus статус
		 * @return если статус был установлен true, иначе false.
		 */
		public static boolean setStatus(int newStatus) {
			// Refuses a repeat of the current status and refuses to step from SOS_ENABLED back to
			// SOS_REQURED_ENABLED. Example: cached 2 with request 1 returns false and stores
			// nothing, while cached 0 with request 1 stores 1 and returns true.
			boolean change = true;
			if (status != newStatus &&
					!(status == SOS_ENABLED && newStatus == SOS_REQURED_ENABLED)
					) {
				Log.i("SOS", "CHANGE SOS STATUS ON SERVICE " + newStatus);
				status = newStatus;

				Settings.setSetting("SOS_STATUS", status);
			} else {
				change = false;
			}

			return change;
		}

		/**
		 * Reads the cached field without reloading it from Settings.
		 */
		public static boolean isEnabledOrRequred() {
			return status == SOS_ENABLED || status == SOS_REQURED_ENABLED;
		}
	}

	private void subscribeBT()
	{
		subscriberBT = new Subscriber<HC06Model>()
		{
			@Override
			public void onCompleted()
			{

			}

			@Override
			public void onError(Throwable e)
			{

			}

			@Override
			public void onNext(HC06Model hc06Model)
			{
				Map<Integer, String> data = bt.parseMess(hc06Model.data);
				if (data != null) {
					// The first parsed field selects the action, and only "0x01" is handled.
					switch (data.get(0)) {
						case "0x01":
							// In SOS_DEBUG a button message changes nothing. Otherwise the
							// broadcast goes out only when setStatus accepted the change, so a
							// press while SOS is already requested or enabled is silent.
							if (SOSState.getStatus() != SOSState.SOS_DEBUG) {
								if (SOSState.setStatus(SOSState.SOS_REQURED_ENABLED))
									sendBroadcast(new Intent(ACTION_SOS_STATUS_CHANGED));
							}
							break;
					}
				}
			}
		};

		// Only type 0 messages from the Bluetooth stream are handled here.
		bt.getPublishSubject()
				.filter(hc06Model -> hc06Model.type == 0)
				.subscribe(subscriberBT);
	}

	private Subscriber<HC06Model> subscriberBT;

	private void start()
	{
		// The guard makes repeated calls from onCreate and onStartCommand run the setup only once
		// per instance.
		if (!isRunning) {
			// Subscribes to responses before the timer is scheduled.
			subscribe();

			isRunning = true;

			Log.d(TAG, "service start");

			Notify.getInstance(this).showBaseNotify();

			bt.start();
			subscribeBT();

			if (baseTimer != null)
				baseTimer.cancel();

			baseTimer = new Timer();

			// The first run comes after 1000 ms and later runs every BASE_TIME_REPEAT_SEC times
			// 1000 ms. Fixed-rate scheduling catches up on runs that were delayed.
			baseTimer.scheduleAtFixedRate(new ServiceBaseTimerTask(this), 1000, BASE_TIME_REPEAT_SEC * 1000);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is started, not bound, so binding returns no interface.
		return null;
	}

	@Override
	public void onLowMemory()
	{
		System.gc();
	}

	/***
	 * @param allowNetworkProvider если false - координаты от network-провайдера не отдаём
	 */
	public static double getLatDouble(boolean allowNetworkProvider)
	{
		// Returns 0 when there is no location, when the fix is older than MAX_DIF_TIME_LOCATION,
		// or when it came from the network provider and that is not allowed. Example: a fix 200 s
		// old gives 0, because 200000 ms exceeds 180000 ms.
		return curLocation != null
				&& System.currentTimeMillis() - curLocation.getTime() <= MAX_DIF_TIME_LOCATION
				&& (allowNetworkProvider || !curLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER))
				? curLocation.getLatitude() : 0;
	}

	/***
	 * @param allowNetworkProvider если false - координаты от network-провайдера не отдаём
	 */
	public static double getLngDouble(boolean allowNetworkProvider)
	{
		// Same freshness and provider rules as getLatDouble, so a caller gets 0 for both
		// coordinates or for neither.
		return curLocation != null
				&& System.currentTimeMillis() - curLocation.getTime() <= MAX_DIF_TIME_LOCATION
				&& (allowNetworkProvider || !curLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER))
				? curLocation.getLongitude() : 0;
	}

	@SuppressWarnings("SameParameterValue")
	public static float getSpeed()
	{
		// Applies only the age check; the provider of the fix does not matter here.
		return curLocation != null
				&& System.currentTimeMillis() - curLocation.getTime() <= MAX_DIF_TIME_LOCATION
				? curLocation.getSpeed() : 0f;
	}

	/**
	 * Serializes hot and booking order lists into the "orders_list" extra of their dialogs.
	 */
	private Gson gson = new Gson();

	/**
	 * An sts of 64 only forces an early request and applies nothing else. Any other sts first
	 * resets the pending order flags and applies SOS and TCP, then sts -1 only counts a bad
	 * identifier. Every other value updates the status, request frequency, GPS need and transition
	 * sounds, and finally dispatches on sts.
	 */
	private void acceptJson(JSONObject jObj)
	{
		if (jObj != null) {
			Log.i(TAG, "Response " + jObj.toString());

			// Stays -1 when the response has no "sa". The GPS and transition checks below then
			// compare against -1, while the stored status keeps its old value.
			int autopilotStatus = -1;

            // Used by the notifications later in the same response; a "vb:" option in a message
            // can replace it.
            SoundUtil.TYPE_VIBRO vibroType = SoundUtil.TYPE_VIBRO.VIBRO_8;

            // A missing "sts" reads as 0.
            int STS = jObj.optInt("sts", 0);
            if (STS == 64) {
                WorkedData.needUpdateIndeterminately();
            } else {
                if (WorkedData.getAddedOrderType() > 0)
                    WorkedData.setAddedOrderType((short) 0);

                if (WorkedData.getNeedCheckServer() > 0)
                    WorkedData.setNeedCheckServer((short) 0);

                // The broadcast and the button message go out even when setStatus reports no
                // change, for example when SOS is already enabled.
                if (jObj.has("sos_en") && jObj.optInt("sos_en") == 1) {
                    SOSState.setStatus(SOSState.SOS_ENABLED);
                    sendBroadcast(new Intent(ACTION_SOS_STATUS_CHANGED));
                    bt.sendSOSEnabledMessToButton();
                }

				// Any value other than 1, including a missing key read as -1, switches TCP off.
				int useTCP = jObj.optInt("tcp", -1);
				Sender.newInstance().setUseTCP(useTCP == 1);

			    if (STS == -1) {
					// The check runs before the increment, so the alarm first fires on the 21st
					// consecutive -1, when the counter is already 20. It then fires again on every
					// further -1.
					if (WorkedData.NUM_REQUEST_WITH_INCORRECT_UIID >= 20) {
						SoundUtil.requestPlay(this, R.raw.alarm, 100);
						Log.i(TAG, "Service stopped because of NUM_REQUEST_WITH_INCORRECT_UIID");
						RoboErrorReporter.writeToFile("Service stopped because of NUM_REQUEST_WITH_INCORRECT_UIID", this);
						Settings.setSetting("phoneNumber", ""); //Если ошибка при регистрации номера
						Settings.setSetting("IMEI", ""); // или IMEI, удаляем эти параметры из настроек.
					}

					WorkedData.NUM_REQUEST_WITH_INCORRECT_UIID++;
			    } else {
					WorkedData.NUM_REQUEST_WITH_INCORRECT_UIID = 0;

					try {
						if (jObj.has("type_auto_curr")) {
							WorkedData.setCurrTypeAuto(jObj.getInt("type_auto_curr"));
						}

						if (jObj.has("tac")) {
							WorkedData.setCurrTypeAuto(jObj.getInt("tac"));
						}

						if( jObj.has("sa") ) {
							autopilotStatus = jObj.getInt("sa");

							switch (autopilotStatus) {
								// need_inspection plays only when the status changes into one of
								// these two values. The recorded time also holds off the
								// take-photo reminder below for another 590000 ms.
								case BaseTaxovichkofStatuses.AUTO_INSPECTION_NOT_PASSED:
								case BaseTaxovichkofStatuses.NEED_AUTO_INSPECTION:
									if (WorkedData.getAutopilotStatus() != autopilotStatus) {
										SoundUtil.requestPlay(this, R.raw.need_inspection, 90);
										leftTimePlayTakePhotoSound = System.currentTimeMillis();
									}
									break;
								// After this replacement the checks below that test for
								// NO_COORDINATES, such as the GPS need and the lost-GPS sound, no
								// longer match this response.
								case BaseTaxovichkofStatuses.NO_COORDINATES:
									if( MLocation.getInstance(this).isMockLocationEnabled())
										autopilotStatus = BaseTaxovichkofStatuses.ENABLED_MOCK_LOCATION;
									break;
							case BaseTaxovichkofStatuses.CLIENT_IN_CAR:

								// The hotspot is turned on unless the "IS_OUR_PHONE" setting is
								// "1" or the hotspot is already on.
								if ( !Settings.getString( "IS_OUR_PHONE", "0" ).equals( "1" )
										&& !WifiHotspotUtils.isHotspotEnabled(this) ) {
									WifiHotspotUtils.enableHotspot(this, true);
								}

								// The taximeter is restarted only if it is not running and its
								// saved previous state was RUNNING or PAUSE.
								if (!ServiceTaximeter.isRunning) {
									ServiceTaximeter.TaximeterState taximeterState = ServiceTaximeter.TaximeterState.from(
											Settings.getInt("TAXIMETER_PREV_STATUS", ServiceTaximeter.TaximeterState.NOT_RUNNING.getVal())
									);
									if (taximeterState == ServiceTaximeter.TaximeterState.RUNNING
											|| taximeterState == ServiceTaximeter.TaximeterState.PAUSE)
										startService(new Intent(this, ServiceTaximeter.class));
								}
								break;
							}

							// A missing "aa" reads as -1, so no inspection is needed.
							boolean needAuto = jObj.optInt("aa", -1) == 18;

							WorkedData.setNeedAutoInspection(needAuto);

							// The reminder needs the setting on, which it is by default, an
							// inspection need, no trip status, and more than 590000 ms, about 9
							// minutes 50 seconds, since the last inspection sound.
							// leftTimePlayTakePhotoSound starts at -1, so the first eligible
							// response plays at once.
							if (Settings.getBoolean("SOUND_NEED_INSPECTION", true)
									&& (needAuto
									|| autopilotStatus == BaseTaxovichkofStatuses.NEED_AUTO_INSPECTION
									|| autopilotStatus == BaseTaxovichkofStatuses.AUTO_INSPECTION_NOT_PASSED
									)
									&& autopilotStatus != BaseTaxovichkofStatuses.CLIENT_IN_CAR
									&& autopilotStatus != BaseTaxovichkofStatuses.CLIENT_NOTIFIED
									&& autopilotStatus != BaseTaxovichkofStatuses.BY_ROUTE
									&& autopilotStatus != BaseTaxovichkofStatuses.BY_ROUTE2
									&& autopilotStatus != BaseTaxovichkofStatuses.NOT_ARRIVED
									&& (System.currentTimeMillis() - leftTimePlayTakePhotoSound) > 590000) {

								leftTimePlayTakePhotoSound = System.currentTimeMillis();
								SoundUtil.requestPlay(this, R.raw.take_photo_sound, 100);
							}

							// Stored last, so the comparison in the switch above sees the previous
							// status.
							WorkedData.setAutopilotStatus(autopilotStatus);
						}
					} catch (Exception e) {
						e.printStackTrace();
						RoboErrorReporter.writeToFile(e.toString(), this);
					}


					// Sent on every such response, whether or not the status changed.
					sendBroadcast(new Intent(ACTION_AUTOPILOT_STATUS_CHANGED));

					// "F" overrides "FREQUENCY", and the server value is multiplied by 10. A value
					// of 0 or less becomes 5, and a result over 600 falls back to 30. Examples:
					// F=3 gives 30, F=61 gives 610 and then 30, and no key gives 30. If
					// FREQUENCY=4 is read and F then fails to parse, 4 is kept unmultiplied.
					int frequencyRequests = 30;
					try {
						if (jObj.has("FREQUENCY")) {
							frequencyRequests = jObj.getInt("FREQUENCY");
						}

						if (jObj.has("F")) {
							frequencyRequests = jObj.getInt("F");
						}

						if (frequencyRequests <= 0)
							frequencyRequests = 5;
						else if (jObj.has("F") || jObj.has("FREQUENCY"))
							frequencyRequests *= 10;
					} catch (JSONException e) {
						RoboErrorReporter.writeToFile(e.toString(), this);
					}

					if (frequencyRequests > 600)
						frequencyRequests = 30;

					// For a new-order response, the order branch below overwrites this with 10.
					WorkedData.setFrequencyRequests(frequencyRequests);

					try {
						if (jObj.has("wg")) {
							WorkedData.setWatchGPS(jObj.getInt("wg"));
						}
					} catch (Exception ignored) {
					}

					// Apart from the listed statuses and the watch flag, GPS is needed only when
					// the shift is closed and the "ILS_GPS" setting is on.
					if (autopilotStatus == BaseTaxovichkofStatuses.SELECTION_ORDER
							|| (autopilotStatus >= 3 && autopilotStatus <= 8)
							|| (autopilotStatus >= 21 && autopilotStatus <= 22)
							|| autopilotStatus == BaseTaxovichkofStatuses.ONLY_NON_CASH
							|| autopilotStatus == BaseTaxovichkofStatuses.NO_COORDINATES
							|| WorkedData.isWatchGPS())
						WorkedData.setNeedGPS(true);
					else WorkedData.setNeedGPS(
								autopilotStatus == BaseTaxovichkofStatuses.SHIFT_CLOSED
										&& Settings.getBoolean("ILS_GPS", false)
						);

					// The lost-GPS sound plays only on the step from SELECTION_ORDER straight to
					// NO_COORDINATES.
					if (WorkedData.PREV_BASE_STATUS == BaseTaxovichkofStatuses.SELECTION_ORDER
							&& autopilotStatus == BaseTaxovichkofStatuses.NO_COORDINATES) {
						SoundUtil.requestPlay(this, SoundUtil.TYPE_SOUND.TYPE_LOST_GPS, 90);
					}

					if (WorkedData.PREV_BASE_STATUS == BaseTaxovichkofStatuses.BREAK
							&& (autopilotStatus == BaseTaxovichkofStatuses.ONLY_NON_CASH
									|| autopilotStatus == BaseTaxovichkofStatuses.SELECTION_ORDER) ) {

						if (!WorkedData.user_requred_close_break) { //завершение перерыва не пользователем (автоматически)
							SoundUtil.requestPlay(this, R.raw.break_break, 70);
						}

						WorkedData.user_requred_close_break = false;
					}

					// The setting is cleared after playing, so the sound plays once each time
					// something enables it.
					if( autopilotStatus == BaseTaxovichkofStatuses.CLIENT_IN_CAR
							&& Settings.getBoolean("ENABLED_PLAY_SOUND_CLIENT_IN_CAR", false) ) {

						Log.d("DEBUG", "Client In Car Play" );

						SoundUtil.requestPlay( ServiceBase.this, R.raw.status_22, 70 );

						Settings.setSetting( "ENABLED_PLAY_SOUND_CLIENT_IN_CAR", false );
					}

					switch (STS) {
						case Constants.Statuses.ADDED_ORDER_DEFAULT:
						case Constants.Statuses.ADDED_ORDER_TOMORROW:
						case Constants.Statuses.ADDED_ORDER_HOT:
							// Without "orders" the response is logged and no order state changes.
							if (!jObj.has("orders")) {
								RoboErrorReporter.writeToFile("parametr orders not found", this);
								break;
							}
							short orderType = 0;

							// Taken before parsing, so the time is renewed even if the orders fail
							// to parse.
							WorkedData.setTimeAddedNewOrder();

							try {
								JSONArray jsonItem = jObj.getJSONArray("orders");

								// The old orders are removed and the added order is cleared before
								// insertion. A parse failure therefore leaves no order on offer
								// and plays no sound.
								DBUtils.deleteAllFromOrders(this);

								WorkedData.setAddedOrder(-1);

								WorkedData.MAX_SECONDS_FOR_VIEW_ORDER = jObj.optInt("tTSO", WorkedData.MAX_SECONDS_FOR_VIEW_ORDER);

								MainActivityInspector.insertOrdersToDB(this, STS, jsonItem);

								if (STS == Constants.Statuses.ADDED_ORDER_DEFAULT)
									orderType = 1;
								else if (STS == Constants.Statuses.ADDED_ORDER_TOMORROW)
									orderType = 5;
							} catch (JSONException e) {
								RoboErrorReporter.writeToFile(e.toString(), this);
								e.printStackTrace();
								break;
							}

							SoundUtil.requestPlay(this, R.raw.order, 90);

							// The pool value is set to STS so that the timer's requests report
							// which order response was received, until the offer closes.
							WorkedData.setAddedOrder(STS);

                            WorkedData.setAddedOrderType(orderType);
                            WorkedData.setAddedOrderType2(orderType);
                            WorkedData.addLastAction("ADD:" + Short.toString(orderType)
                                    + ":SECFROMNEWORD:" + Long.toString(WorkedData.secFromAddedNewOrder()), false);

                            // Set after the clamped server frequency, so it is the value that
                            // stays after this response.
                            WorkedData.setFrequencyRequests(10);

                            Notify.getInstance(this).show(
                                    "Новый заказ",
                                    vibroType,
                                    new Intent(this, EnterActivity.class)
                                            .putExtra(EXTRA_STATUS, 9),
                                    Notify.Type.ORDER
                            );

							if (WorkedData.getLastAction().compareTo("") != 0) {
								WorkedData.addLastAction("ACT1:RECIEVER:9:SECFROMNEWORD:"
										+ Long.toString(WorkedData.secFromAddedNewOrder()), false);
							}
							// Pool 0 is passed to the dialog.
							startActivity(new Intent(this, ConfirmOrderDialog.class)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
									.putExtra("pool", 0));
							break;
						// Each entry must have "ID", "A_IN" and "DIST", with "DAT" optional. A
						// missing required key aborts the remaining entries through the
						// JSONException catch, and entries already stored stay stored.
						case 14:
							int type = 0;
							int tone = R.raw.sms_0;
							int volume = 100;

							JSONObject messData = null;
							try {
								String DAT = null;
								String MSG;
								String PHONE;
								String ID;
								if (jObj.has("orders")) {
									JSONArray jsonItem = jObj.getJSONArray("orders");
									for (int i = 0; i < jsonItem.length(); i++) {
										JSONObject c = jsonItem.getJSONObject(i);
										ID = c.getString("ID");
										DAT = c.optString("DAT", null);
										MSG = c.getString("A_IN");
										PHONE = c.getString("DIST");

										try {
											// The message body may itself be JSON carrying "tp".
											// Every type other than 3 marks tone -404, which later
											// selects the default SMS sound.
											messData = new JSONObject(MSG);

											type = messData.optInt("tp", 0);

											if (type != 3)
												tone = -404;
										} catch (Exception e) {
											// MSG is not valid JSON here, so type 3 is recognised
											// by a raw substring. Any other text is treated as a
											// plain message with no tone of its own.
											if (MSG.contains("\"tp\":\"3\"")) {
												type = 3;
											} else
												tone = -404;

											messData = new JSONObject();

											messData.put("text", MSG);
										}

										// When the SMS parser accepts the text, acceptJson
										// returns. The remaining entries, the sounds, the
										// notification and the broadcasts of this response are
										// skipped, and earlier entries stay stored.
										if (SMSReceiver.parseSms(MSG, this)) {
											SoundUtil.requestPlay(this, R.raw.s_3, 80);
											return;
										}


										// Defaults to the current time in "yyyy-MM-dd HH:mm".
										if (MTextUtils.isEmpty(DAT))
											DAT = df.format(new Date());

										// Example: "OPT[v:80,r:1]Text" becomes "v:80,r:1]Text" and
										// the bracket index is 8, giving options "v:80,r:1" and
										// text "Text". Volume becomes 80, capped at 100, and r:1
										// selects change_order. An r value other than 0 or 1 is
										// used directly as the resource id.
										if (MSG.startsWith("OPT[") && MSG.contains("]")) {
											MSG = MSG.substring(4);
											int IND = MSG.indexOf("]");
											String OPT = MSG.substring(0, IND);
											MSG = MSG.substring(IND + 1);
											messData.put("text", MSG);

											Log.d(Constants.LOG_TAG, "OPT: " + OPT);

											String[] exp = OPT.split(",");

											for (String anExp : exp) {
												if (anExp.contains("v:")) {
													volume = Integer.parseInt(anExp.substring(2));
													if (volume > 100) {
														volume = 100;
													}
												} else if (anExp.contains("r:")) {
													tone = Integer.parseInt(anExp.substring(2));
													if (tone == 0) {
														tone = R.raw.r_0;
													} else if (tone == 1) {
														tone = R.raw.change_order;
													}
												} else if (anExp.contains("vb:")) {
													vibroType = SoundUtil.TYPE_VIBRO.from(Integer.parseInt(anExp.substring(3)));
												}
											}
										}

										else if (MSG.startsWith("CMD[") && MSG.contains("]")) {
											// Drops the prefix and the last character, so
											// "CMD[SEND_LOG]" becomes "SEND_LOG".
											String CMD = MSG.substring(4);
											CMD = CMD.substring(0, CMD.length() - 1); //avoid ]

											Log.d(Constants.LOG_TAG, "CMD: " + CMD);

											if (CMD.equals("ERASE_DSW")) {
												CheckServerExternally.removeAll(this);
											} else if (CMD.equals("SEND_LOG")) {
												// One log file is sent for each listed tag.
												for (String tag : new String[]{Log.LOG_ENTER_ACTIVITY, Log.LOG_KEYGER, Log.LOG_LOCATION, Log.LOG_HTTP_SENDER,
														Log.LOG_TCP_SENDER, Log.LOG_BASE_STATUS, Log.LOG_TAXIMETER, Log.LOG_BASE_SENDER})
													Log.sendLogFile(this, tag);
											}

											// Commands are not stored, and the response ends
											// without a sound, notification or broadcast.
											return;
										}

										// Type 5 text goes to the feedback table. Everything else
										// is stored as an SMS, with any OPT prefix already
										// stripped from MSG.
										if (type == 5 && messData.has("text")) {
											DBUtils.insertFeedbackMessage(this,
													messData.optString("text"), DAT, 1);
										} else {
											DBUtils.insertSms(this, ID, MSG, DAT, PHONE);
										}
									}
								}
								// type, tone and volume hold the values from the last processed
								// message. The sound and notification below follow the last order
								// only.
								if (type == 6) {
									// Type 6 is never 3, so its tone is -404 and the default SMS
									// sound plays as well as this one.
									SoundUtil.requestPlay(this, R.raw.order_canceled, volume);
								}

								if (tone != -404) {
									SoundUtil.requestPlay(this, tone, volume);
								} else
									SoundUtil.requestPlay(this, SoundUtil.TYPE_SOUND.TYPE_SMS, 90);

								Intent intent = new Intent(this, EnterActivity.class);

								String text = null;
								if (messData != null)
									text = messData.optString("text", null);
								// Types outside 0 to 6 show no notification but still trigger the
								// ACTION_NEW_SMS broadcast below.
								switch (type) {
									case 0:
									case 1:
									case 2:
									case 4:
									case 5:
									case 6:
										Notify.Type notifyType = Notify.Type.NEW_MESSAGE;
										String title = "Новое сообщение";
										switch (type) {
											case 0:
												intent.putExtra(EXTRA_STATUS, 14);
												break;
											case 1:
												title = "Требуется помощь";
												notifyType = Notify.Type.SOS;
												break;
											case 2:
												notifyType = Notify.Type.SOS_CANCELED;
												title = "Помощь оказана";
												break;
											case 4:
												title = "Осмотр авто";
												notifyType = Notify.Type.AUTO_INSPECTION;
												break;
											case 5:
												title = "Ответ техподдержки";
												notifyType = Notify.Type.FEEDBACK;
												break;
											case 6:
												title = "Заказ снят";
												notifyType = Notify.Type.ORDER;
												break;
										}
										if (text == null)
											Notify.getInstance(this).show(title, SoundUtil.TYPE_VIBRO.VIBRO_2, intent, notifyType);
										else
											Notify.getInstance(this).show(title, text, SoundUtil.TYPE_VIBRO.VIBRO_2, intent, notifyType);

										if (Settings.getBoolean("NEW_MESS_DIALOG_ENABLED", false)
												&& !SMSListActivity.isRunning)
											startActivity(new Intent(this, NewSMSDialog.class)
													.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

										break;
									case 3:
										intent.putExtra(EXTRA_STATUS, 141);// тип диалога = заказ
										Notify.getInstance(this)
												.show("Получены детали заказа", vibroType, intent, Notify.Type.ORDER);

										if (Settings.getBoolean("NEW_MESS_DIALOG_ENABLED", false)
												&& !SMSOrdersActivity.isRunning)
											startActivity(new Intent(this, NewSMSDialog.class)
													.putExtra("EXTRA_IS_ORDERS", true)
													.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
										break;
								}

								if (type == 5)
									sendBroadcast(new Intent(ACTION_NEW_FEEDBACK_MESSAGE).putExtra("EXTRA_EMPTY_FEEDBACK", false));
								else
									sendBroadcast(new Intent(ACTION_NEW_SMS));
							} catch (JSONException e) {
								RoboErrorReporter.writeToFile(e.toString(), this);
							}
							break;
						case 18:
						case 19:
						case 22:
							// Answers to the home request pass the raw sts on to EnterActivity and
							// to the broadcast.
							SoundUtil.requestPlay(this, R.raw.alert, 90);
							Notify.getInstance(this).show("Ответ на запрос Хочу Домой",
									vibroType, new Intent(this, EnterActivity.class)
											.putExtra(EXTRA_STATUS, STS), Notify.Type.GO_HOME);
							sendBroadcast(new Intent(ACTION_ANSWER_HOME_REQUEST).putExtra("EXTRA_NEW_ORDER", true).putExtra("EXTRA_STATUS", STS));
							break;
						case 47:
							try {
								if (jObj.has("orders")) {
									String mess = "";
									JSONArray jsonItem = jObj.getJSONArray("orders");
									for (int i = 0; i < jsonItem.length(); i++) {
										JSONObject c = jsonItem.getJSONObject(i);
										// The texts are joined with no separator into a single
										// notification that has no intent.
										mess = mess + c.getString("A_IN");
									}
									SoundUtil.requestPlay(this, R.raw.sms_0, 90);
									Notify.getInstance(this).show(mess, vibroType, null, Notify.Type.DEF);
								}
							} catch (JSONException e) {
								RoboErrorReporter.writeToFile(e.toString(), this);
							}
							break;
						case 90:
							// The broadcast is sent even when the status was already disabled.
							SOSState.setStatus(SOSState.SOS_DISABLED);
							sendBroadcast(new Intent(ACTION_SOS_STATUS_CHANGED));
							break;
						case 68:
							if (jObj.has("orders")) {
								List<HotOrderModel> hotOrders = JSONParser.getHotOrders(jObj);
								// The dialog and the sound appear only for a non-empty list.
								if (hotOrders != null && hotOrders.size() > 0) {
									startActivity(new Intent(this, HotOrdersDialog.class)
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
											.putExtra("orders_list", gson.toJson(hotOrders)));
									SoundUtil.requestPlay(this, SoundUtil.TYPE_SOUND.TYPE_HOT_ORDER, 100);
								}
							}
							break;
						case 82:
						case 83:
							if (jObj.has("orders")) {
								List<HotOrderModel> bookingOrders = JSONParser.getBookingOrders(jObj);
								if (bookingOrders != null && bookingOrders.size() > 0) {
									// is_confirm is true only for sts 83, which also selects the
									// confirm sound.
									startActivity(new Intent(this, BookingOrderDialog.class)
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
											.putExtra("orders_list", gson.toJson(bookingOrders))
											.putExtra("is_confirm", STS == 83)
									);
									SoundUtil.requestPlay(this, STS == 82
											? R.raw.booking_sound
											: R.raw.confirm_booking_sound, 100);
								}
							}
							break;
						case 85:
							// The message is stored with id "0", an empty phone number and the
							// "CTM" time, which may be empty.
							DBUtils.insertSms(this, "0",
									"Бронирование заказа отменено по причине его изменения.\n"
											+ jObj.optString("A_IN"),
									jObj.optString("CTM", ""), "");
							SoundUtil.requestPlay(this, SoundUtil.TYPE_SOUND.TYPE_SMS, 90);

							Notify.getInstance(this).show(
									"Новое СМС сообщение",
									vibroType,
									new Intent(this, EnterActivity.class)
											.putExtra(EXTRA_STATUS, 14),
									Notify.Type.NEW_MESSAGE)
							;

							sendBroadcast(new Intent(ACTION_NEW_SMS));
							break;
					}
                }
            }
        }
    }

	/**
	 * When left false, onDestroy schedules a restart.
	 */
	boolean isStopServiceRequred = false;

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		// This stops the service, which leads to onDestroy and, while the flag is false, to a
		// restart.
		stopSelf();
		Log.d(TAG, "onTaskRemoved");
	}

	static long LAST_SHOW_DIALOG_ENABLE_GPS = -1;

    long timeSetStatusArrived = -1;
    long numAttemptSendSOS = 0;

    private void restartService()
    {
		Log.d(TAG, "RestartService");

        // An explicit intent to this same service class and package.
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // PendingIntent.FLAG_ONE_SHOT lets the alarm intent fire once. Request code 1 fixes its
        // identity, so a second restart before the first fires reuses the same PendingIntent.
        // FLAG_IMMUTABLE: nothing fills the intent in, and API 31 and above want it declared.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(
                getApplicationContext(), 1, restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the device.
        // While the device sleeps, the restart comes at the next wake.
        alarmService.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
    }

	/**
	 * -1 lets the first take-photo reminder play at once. It is an instance field, so each new
	 * service instance starts over.
	 */
	private long leftTimePlayTakePhotoSound = -1;
}
