/*
 * Keeps the app's current server in static fields and builds request URLs from it. When
 * isServerAssigned fails, getURL runs changeServer, which reads the GLE setting and takes one of
 * two routes. It either runs a CheckServerWithin probe, retried on the main thread 5 seconds after
 * each failure, or asks CheckServerExternally for an IP and ports. A successful check sets the
 * base URL and emits 0 on a shared PublishSubject, while going offline completes and drops that
 * subject. The request path is built lazily from the WORK_CITY setting and appended by getURL.
 */
package com.melnelio.ipConfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melnelio.check.Check;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.interfaces.CheckServerCompleteListener;
import com.melnelio.log.Log;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.utils.MTextUtils;

import rx.subjects.PublishSubject;

public class MServer {
    private static String PATH;

    public static String SERVER_IP = "";
    public static Integer SERVER_PORT = 0;
    public static Integer TCP_SERVER_PORT = 0;
    public static String TCP_SERVER_IP = "";
    public static String GLE = "0";

    private static final String BASE_PATH = "/android/taxi_";
    private static MServer instance;

    static String URL = "";
    public static String WORK_CITY;
    private static final String LOG = "MServer";

    private PublishSubject<Integer> publishSubject;

    private MServer() {
    }

    public static MServer newInstance() {
        if (instance == null) {
            instance = new MServer();
        }
        return instance;
    }

    /**
     * A server counts as assigned only when URL and SERVER_IP are non-empty and SERVER_PORT is
     * non-zero.
     */
    public static boolean isServerAssigned() {
        return !MTextUtils.isEmpty(URL) && !MTextUtils.isEmpty(SERVER_IP) && SERVER_PORT != 0;
    }

    public static boolean isDefaultServer()
    {
        return SERVER_IP != null && SERVER_IP.equals(Config.defaultServer);
    }

    public synchronized String getURL(Context ctx) {
        if (!isServerAssigned())
        {
            changeServer(ctx);
        }

        String out = URL + getRequestsPath(ctx);
        // In a _spb or _msk URL with the autopilot status SHIFT_CLOSED, every .php gets an _off
        // suffix, so /android/taxi_spb.php becomes /android/taxi_spb_off.php.
        if((out.contains("_spb") || out.contains("_msk")) && ServiceBase.WorkedData.getAutopilotStatus() == Constants.Statuses.BaseTaxovichkofStatuses.SHIFT_CLOSED)
            out = out.replace(".php", "_off.php");

        return out;
    }

    public synchronized String getUrlApiGeneralMap() {
        return URL + "/api/api_general_map2.php?";
    }

    public synchronized String getUrlApiGeneralRoute() {
        return URL + "/api/api_general_route.php?";
    }

    public static String getInspectionUrl() {
        return URL + "/android/taxi_spb_inspection.php";
    }

    public static String getStubImgInspectionUrl(String stubImgName)
    {
        return URL + "/android/taxi_spb_inspection/template/" + stubImgName;
    }

    public synchronized String getUrlApiIMG() {
        return URL + "/api/api_images_taxi_spb.php?";
    }

    /**
     * Writes the static URL, so every caller and each static getter sees the new base.
     */
    final void setURL(String URL) {
        this.URL = URL;
    }

    public synchronized String getRequestsPath(Context ctx)
    {
        if(MTextUtils.isEmpty(PATH))
            setRequestsPath(ctx);

        // Returns an empty string rather than null when no city is set, so getURL then yields just
        // the base URL.
        return !MTextUtils.isEmpty(PATH) ? PATH : "";
    }

    /**
     * A stored city gives PATH /android/taxi_<city>.php. With no city, VERSION_CITY 0 only prompts
     * the user and leaves PATH as it was, 1 stores spb as the city, and other values change
     * nothing.
     */
    public synchronized void setRequestsPath(Context ctx)
    {
        MServer.WORK_CITY = Settings.getString("WORK_CITY", null);

        if(MTextUtils.isEmpty(MServer.WORK_CITY))
        {
            if(EnterActivity.VERSION_CITY == 0) {
                Toast.show(ctx, "Необходимо выбрать город", Toast.INFO);
            }
            else if(EnterActivity.VERSION_CITY == 1)
            {
                Settings.setSetting("WORK_CITY", "spb");
                MServer.WORK_CITY  = "spb";
                PATH = BASE_PATH + MServer.WORK_CITY + ".php";
            }
        }
        else
            PATH = BASE_PATH + MServer.WORK_CITY + ".php";
    }

    /**
     * Created lazily so that a new subject replaces one dropped after completion in changeServer.
     */
    public PublishSubject<Integer> getPublishSubject() {
        if (publishSubject == null)
            publishSubject = PublishSubject.create();
        return publishSubject;
    }

    public synchronized void changeServer(final Context ctx) {
        // Reread on every call with a default of "1", so the external check runs unless "0" is
        // stored.
        GLE = Settings.getString("GLE", "1");

        // Completing the subject ends it, so the next check gets a new one for its subscribers.
        if (!Check.isOnline(ctx)) {
            MServer.this.getPublishSubject().onCompleted();
            publishSubject = null;
            return;
        }

        Log.i(LOG, "Change Server");
        if(GLE.equals("0")) {
            new CheckServerWithin() {
                @Override
                public void complete(boolean isSuccess) {
                    if (isSuccess) {
                        setURL("http://" + SERVER_IP + ":" + SERVER_PORT);
                        MServer.this.getPublishSubject().onNext(0);
                    } else {
                        Log.d(LOG, "ER 0 URL=" + URL);
                        // Retry the check after a delay
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // Unqualified start resolves to this CheckServerWithin object, so the
                            // same complete callback receives the retry's outcome and can schedule
                            // another.
                            start(ctx, true);
                        }, 5000);
                    }
                }
            }.start(ctx, true);
        }
        else
        {
            CheckServerExternally.start(ctx, new CheckServerCompleteListener() {
                @Override
                public void complete(int status) {
                    // Status 1 only shows a toast and emits nothing, and status 0 switches the
                    // server. Any other status keeps the old server but still emits 0.
                    if(status == 1){
                        Toast.show(ctx, "Нет подключения к интернету!", Toast.ERROR);
                    }
                    else {
                        if(status == 0) {
                            SERVER_IP = CheckServerExternally.IP;
                            // A non-numeric first port throws here after SERVER_IP has already
                            // changed, leaving URL and the subject untouched.
                            SERVER_PORT = Integer.parseInt(CheckServerExternally.PORT[0]);
                            setURL("http://" + SERVER_IP + ":" + SERVER_PORT);
                            // The TCP IP is assigned after the port parse, so a missing or bad
                            // second port keeps the old TCP IP and port together.
                            try
                            {
                                TCP_SERVER_PORT = Integer.parseInt(CheckServerExternally.PORT[1]);
                                TCP_SERVER_IP = CheckServerExternally.IP;
                            }
                            catch (Exception ex)
                            {}
                        }
                        MServer.this.getPublishSubject().onNext(0);
                    }
                }
            });
        }
    }
}
