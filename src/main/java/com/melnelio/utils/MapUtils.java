/*
 * Computes distances between coordinates and hands route building to an external navigation app.
 * buildRoute reads the navigator choice from Settings under "ROUTE_WITH", with Yandex as the
 * default. It checks that the car position from ServiceBase is known, then launches the matching
 * app. If that app is not installed, it opens the app's store page instead. The ROUTE_WITH_* keys
 * tie both switches in buildRoute to getRouteBuilderName, so a new navigator needs a case in all
 * three.
 */
package com.melnelio.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.melnelio.R;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.services.ServiceBase;
import com.melnelio.services.SoundUtil;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;

import org.jetbrains.annotations.NotNull;

public class MapUtils {
	/**
	 * Delegates to the coordinate overload, so the result is also in kilometres with three
	 * decimals.
	 */
	public static double distanceMap(@NotNull Location loc1, @NotNull Location loc2) {
		return distanceMap(loc1.getLatitude(), loc1.getLongitude(), loc2.getLatitude(), loc2.getLongitude());
	}
	// Great-circle distance in kilometres, rounded to whole metres
	public static double distanceMap(double lat1, double lng1, double lat2, double lng2) {
		// Mean Earth radius in metres, so dist below stays in metres until the final division.
		double earthRadius = 6372795;
		double llat1 = lat1 * Math.PI / 180;
		double llat2 = lat2 * Math.PI / 180;
		double llong1 = lng1 * Math.PI / 180;
		double llong2 = lng2 * Math.PI / 180;
		double cl1 = Math.cos(llat1);
		double cl2 = Math.cos(llat2);
		double sl1 = Math.sin(llat1);
		double sl2 = Math.sin(llat2);
		double delta = llong2 - llong1;
		double cdelta = Math.cos(delta);
		double sdelta = Math.sin(delta);
		// y and x are the two components of the central angle; atan2 of them stays accurate for
		// very short and nearly antipodal distances, where a plain arccos formula loses precision.
		double y = Math.sqrt(Math.pow(cl2 * sdelta, 2) + Math.pow(cl1 * sl2 - sl1 * cl2 * cdelta, 2));
		double x = sl1 * sl2 + cl1 * cl2 * cdelta;
		double ad = Math.atan2(y, x);
		double dist = ad * earthRadius;
		// Rounds metres before dividing: 1234.6 m becomes 1235, which is returned as 1.235 km.
		return (double) Math.round(dist) / 1000;
	}
	public static void buildRoute(Context context, String lat, String lng) {
		// A car position of exactly 0,0 counts as not yet known, so the user gets an alarm sound,
		// vibration and a warning dialog, and no app is launched.
		if (ServiceBase.getLatDouble(true) == 0 && ServiceBase.getLngDouble(true) == 0) {
			SoundUtil.requestPlay(context, R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
			MessageDialog.Builder(context).title("Внимание").message("Не определена координата авто!").build().show();
		} else {
			// A value that matches no case leaves the switch without launching anything or showing
			// a message.
			String routeWith = Settings.getString("ROUTE_WITH", ROUTE_WITH_YANDEX);
			try {
				switch (routeWith) {
					case ROUTE_WITH_GOOGLE: {
						// Create a Uri from an intent string. Use the result to create an Intent.
						Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);
						// Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
						// Make the Intent explicit by setting the Google Maps package
						mapIntent.setPackage("com.google.android.apps.maps");
						// Attempt to start an activity that can handle the Intent
						context.startActivity(mapIntent);

						break;
					}
					case ROUTE_WITH_YANDEX: {
						Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
						// Yandex gets both ends of the route: the current car position as doubles
						// and the destination as the raw strings passed in. The other navigators
						// receive only the destination.
						intent.putExtra("lat_from", ServiceBase.getLatDouble(true));
						intent.putExtra("lon_from", ServiceBase.getLngDouble(true));
						intent.putExtra("lat_to", lat);
						intent.putExtra("lon_to", lng);
						context.startActivity(intent);

						break;
					}
					case ROUTE_WITH_CITYGUID: {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
						// The same command text is sent to bGEO below; only the target package
						// differs.
						String lat_lon = "cgcmd delroute setroute 1 " + lat + " " + lng + " view 0 0 361 -1 0";
						intent.putExtra(Intent.EXTRA_TEXT, lat_lon);
						intent.setPackage("cityguide.probki.net");
						context.startActivity(intent);
						break;
					}
					case ROUTE_WITH_BGEO: {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
						String lat_lon = "cgcmd delroute setroute 1 " + lat + " " + lng + " view 0 0 361 -1 0";
						intent.putExtra(Intent.EXTRA_TEXT, lat_lon);
						intent.setPackage("net.probki.bgeo");
						context.startActivity(intent);
						break;
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();

				// ActivityNotFoundException means the chosen navigator is missing; any other
				// failure only gets a generic error toast.
				if (ex instanceof ActivityNotFoundException) {
					// Navigation app is missing: open its page in the market
					try {
						switch (routeWith) {
							case ROUTE_WITH_GOOGLE: {
								context
										.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
												.parse("market://details?id=com.google.android.apps.maps")));
								break;
							}
							case ROUTE_WITH_YANDEX: {
								context
										.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
												.parse("market://details?id=ru.yandex.yandexnavi")));
								break;
							}
							case ROUTE_WITH_CITYGUID: {
								context
										.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
												.parse("market://details?id=cityguide.probki.net")));
								break;
							}
							case ROUTE_WITH_BGEO: {
								context
										.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
												.parse("market://details?id=net.probki.bgeo")));
								break;
							}
						}
					}
					catch (Exception e) {
						// Reached when the store page cannot be opened either, for example when
						// the device has no market app.
						Toast.show(context, "Приложение не найдено! Скачайте его с маркета", Toast.ERROR);
						return;
					}
				}
				else {
					Toast.show(context, "Ошибка", Toast.ERROR);
				}
			}
		}
	}
	/**
	 * Values stored under the "ROUTE_WITH" setting; they must stay compile-time constants because
	 * both switches use them as case labels.
	 */
	public static final String	ROUTE_WITH_YANDEX					= "route_with_yandex",
			ROUTE_WITH_CITYGUID
					= "route_with_cityguid",
			ROUTE_WITH_BGEO						= "route_with_bgeo",
			ROUTE_WITH_GOOGLE
					= "route_with_google";
	/**
	 * Unknown keys fall back to the Yandex name, matching the Yandex default in buildRoute; a null
	 * key throws NullPointerException from the string switch.
	 */
	public static String getRouteBuilderName(String routeWith) {
		switch (routeWith) {
			case ROUTE_WITH_GOOGLE:
				return "Google Карты";
			case ROUTE_WITH_CITYGUID:
				return "CityGuide";
			case ROUTE_WITH_BGEO:
				return "bGEO";
			default:
				return "Yandex Навигатор";
		}
	}
}
