package com.zallarix.mychildren.processor;

import android.content.Context;
import android.graphics.Bitmap;

import com.altato.mychildren.GCMIntentService;
import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.contents.TimeLock;
import com.zallarix.mychildren.service.TimeLockService;
import com.zallarix.mychildren.util.Base64;
import com.zallarix.mychildren.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parent's TimeLockControlActivity sets or asks the child's time lock (COMMAND with its PAYLOAD).
 * The reply carries RESULT "SUCC" and the command's RESULT_MESSAGE; the SET_ commands answer with
 * the status, as STATUS does, and are noted in the notification center.
 */
public class TimeLockControlImpl implements Constants, ProcessorInf {

	@Override
	public void process(final Context context, String inputData) throws Exception {
		JSONObject request = new JSONObject(inputData);
		final long MESSAGE_ID = request.getLong("MESSAGE_ID");
		final String REQUESTER_PUSH_REGISTRATION_ID = request.getString("REQUESTER_PUSH_REGISTRATION_ID");
		String command = request.getString("COMMAND");
		JSONObject payload = request.getJSONObject("PAYLOAD");

		// The child may never have opened the time lock: prepared as TimeLockActivity does.
		TimeLock.DBHelper.createFromAsset(context, false);
		TimeLock.DBHelper.initDefaultSetting(context);
		TimeLock.AppInfo.setTimeLockDefaultExceptApp(context);
		TimeLock.Setting.initDayRemainPerDay(context);

		final JSONObject response = new JSONObject();
		response.put("MESSAGE_ID", MESSAGE_ID);
		try {
			TimeLock.Setting setting = TimeLock.DBHelper.getSetting(context);
			NotificationCenter.TYPE type = null;
			int message = 0;
			if ("SET_DAY_TIME".equals(command)) {
				setting.dayTime = payload.getLong("DAY_TIME");
				TimeLock.DBHelper.setSetting(context, setting);
				type = NotificationCenter.TYPE.TIMELOCK_SET_DAY_TIME;
				message = R.string.time_lock_control_day_time;
			} else if ("SET_DAY_REMAIN".equals(command)) {
				setting.dayRemain = payload.getLong("DAY_REMAIN");
				TimeLock.DBHelper.setSetting(context, setting);
				type = NotificationCenter.TYPE.TIMELOCK_SET_DAY_REMAIN;
				message = R.string.time_lock_control_day_remain;
			} else if ("SET_EXCEPT_APP_LIST".equals(command)) {
				setting.exceptAppList = Util.decompress(Base64.decode(payload.getString("EXCEPT_APP_LIST")));
				TimeLock.DBHelper.setSetting(context, setting);
				TimeLockService.Start(context, TimeLock.Setting.getAppInfoList(context), false, true);
				type = NotificationCenter.TYPE.TIMELOCK_SET_EXCEPT_APPLIST;
				message = R.string.time_lock_control_except_app;
			} else if ("SET_SERVICE".equals(command)) {
				setting.autoStart = payload.getBoolean("START_TIME_LOCK");
				TimeLock.DBHelper.setSetting(context, setting);
				if (setting.autoStart) {
					TimeLockService.Start(context, TimeLock.Setting.getAppInfoList(context), true, false);
					type = NotificationCenter.TYPE.TIMELOCK_SET_SERVICE_START;
					message = R.string.time_lock_control_service_start;
				} else {
					TimeLockService.StopTimeLock(context, false);
					type = NotificationCenter.TYPE.TIMELOCK_SET_SERVICE_STOP;
					message = R.string.time_lock_control_service_stop;
				}
			} else if ("SET_PASSWORD".equals(command)) {
				setting.password = payload.getString("PASSWORD");
				TimeLock.DBHelper.setSetting(context, setting);
				type = NotificationCenter.TYPE.TIMELOCK_SET_PASSWORD;
				message = R.string.time_lock_control_password;
			}

			if ("GET_ALL_APPLICATION".equals(command)) {
				List<TimeLock.AppInfo> allApplication = TimeLock.AppInfo.getAllApplication(context, false);
				int index = payload.getInt("INDEX");
				int count = payload.getInt("COUNT");
				JSONArray applicationList = new JSONArray();
				for (int i = index; i < allApplication.size() && i < index + count; i++) {
					JSONObject application = new JSONObject();
					application.put("LABEL", allApplication.get(i).label);
					application.put("PACKAGE_NAME", allApplication.get(i).packageName);
					applicationList.put(application);
				}
				JSONObject result = new JSONObject();
				result.put("TOTAL_COUNT", allApplication.size());
				result.put("APPLICATION_LIST", applicationList);
				response.put("RESULT_MESSAGE", Base64.encodeBytes(Util.compress(result.toString())));
			} else if ("GET_HISTORY".equals(command)) {
				List<TimeLock.History> historyList = TimeLock.DBHelper.getHistory(context, payload.getString("YYYYMMDD"));
				JSONArray appStatArray = new JSONArray();
				for (TimeLock.History.Stats.Application appStat : TimeLock.History.Stats.Application.getStats(historyList)) {
					JSONObject appStatObject = new JSONObject();
					appStatObject.put("PACKAGE_NAME", appStat.packageName);
					appStatObject.put("LABEL", appStat.label);
					appStatObject.put("FLAGS", appStat.flags);
					appStatObject.put("USE_MILLIS_SECONDS", appStat.useMillisSeconds);
					appStatArray.put(appStatObject);
				}
				response.put("RESULT_MESSAGE", Base64.encodeBytes(Util.compress(appStatArray.toString())));
			} else if ("GET_APPLICATION_ICON".equals(command)) {
				Bitmap bitmap = TimeLock.getBitmap(context.getPackageManager().getApplicationIcon(payload.getString("PACKAGE_NAME")));
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
				response.put("RESULT_MESSAGE", Base64.encodeBytes(Util.compress(Base64.encodeBytes(png.toByteArray()))));
			} else {
				final TimeLock.Setting finalSetting = TimeLock.DBHelper.getSetting(context);
				TimeLockService.startedTimeLockCheck(context, new TimeLockService.OnStartedTimeLockCheckListener() {
					@Override
					public void onStartedTimeLockCheck(boolean startedTimeLock) {
						try {
							// A null PASSWORD leaves the key out (the parent then takes the default); the
							// other keys must be there, a null goes as "null" as the DB keeps it.
							JSONObject settingObject = new JSONObject();
							settingObject.put("PASSWORD", finalSetting.password);
							settingObject.put("AUTO_START", finalSetting.autoStart);
							settingObject.put("DAY_TIME", finalSetting.dayTime);
							settingObject.put("DAY_REMAIN", finalSetting.dayRemain);
							settingObject.put("INIT_DAY_REMAIN", String.valueOf(finalSetting.initDayRemain));
							settingObject.put("EXCEPT_APP_LIST", String.valueOf(finalSetting.exceptAppList));
							JSONObject status = new JSONObject();
							status.put("STARTED_TIME_LOCK", startedTimeLock);
							status.put("SETTING", Base64.encodeBytes(Util.compress(settingObject.toString())));
							response.put("RESULT_MESSAGE", status);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			response.put("RESULT", "SUCC");

			if (type != null) {
				NotificationCenter.notify(context, type, context.getString(message), context.getString(message), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.put("RESULT", "FAIL");
			response.put("RESULT_MESSAGE", context.getString(R.string.time_lock_control_fail));
		}
		GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "RESPONSE_MESSAGE", response, REQUESTER_PUSH_REGISTRATION_ID);
	}
}
