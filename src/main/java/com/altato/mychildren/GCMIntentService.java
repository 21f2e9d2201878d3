/*
 * Receives GCM push callbacks and sends push messages for the app. On registration it stores the
 * new registration ID through Helper.addMe. When a different, non-empty ID was stored before, a
 * background thread sends a RefreshMeImpl request to every child and every parent that Helper
 * lists, recording each one as an alarm before it is sent. Incoming messages are routed by
 * whichever extra is present: REQUEST_MESSAGE goes to a processor class named in its JSON,
 * RESPONSE_MESSAGE becomes an ordered broadcast inside this package, and SIMPLE_MESSAGE opens
 * WakeAlert. deliveryMessage sends one data message, follows a canonical registration ID by
 * updating three Helper stores and resending, and retries once after an exception.
 */
package com.altato.mychildren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.WakeAlert;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.processor.ProcessorInf;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService implements Constants {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String API_KEY = "YOUR_GCM_API_KEY";

	/**
	 * Passes SENDER_ID to GCMBaseIntentService, which uses it as the sender ID for registration.
	 */
	public GCMIntentService() {
		super(GCMIntentService.SENDER_ID);
	}

	/**
	 * Static entry point for callers that have a registration ID but no service instance; it
	 * builds a throwaway instance and runs the same handler.
	 */
	public static final void onRegistered(Context context,
			final String registrationId, boolean recovery) {
		final GCMIntentService gcmIntentService = new GCMIntentService();

		gcmIntentService.onRegistered(context, registrationId);
	}

	@Override
	protected void onRegistered(final Context context,
			final String registrationId) {
		final String id = Util.getDeviceID(context);
		// Read before addMe, so the comparison below sees the value stored before this
		// registration.
		String prevID = Helper.getMe(context, id);

		Helper.addMe(context, id, registrationId);

		// Peers are told only when an earlier ID existed and differs. A first registration, with
		// an empty prevID, or a repeat of the same ID sends nothing. The sends run on a new
		// thread, off the callback thread.
		if (!"".equals(prevID) && !prevID.equals(registrationId)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 부모, 자녀가 모두 자신의 변경된 등록ID를 상대방에게 전달해준다.
					String parentID = Util.getDeviceID(context);

					ArrayList<MyChildren> myChildrenList = Helper
							.getChildrenList(context);
					for (MyChildren myChildren : myChildrenList) {
						try {
							// The current milliseconds serve as both the alarm ID and the refresh
							// time, so the two fields carry the same value for one message.
							String alarmID = "" + System.currentTimeMillis();
							String refreshTime = alarmID;
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("PROCESSOR", "RefreshMeImpl");
							jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID",
									registrationId);
							// PARENT marks the sender as the parent of the receiving child; ID and
							// PUSH_REGISTRATION_ID carry this device and its new registration.
							jsonObject.put("REFRESH_TYPE", "PARENT");
							jsonObject.put("ID", id);
							jsonObject.put("PUSH_REGISTRATION_ID",
									registrationId);
							jsonObject.put("CHILDREN_ID", myChildren.childrenID);
							jsonObject.put("ALARM_ID", alarmID);
							jsonObject.put("PARENT_ID", parentID);
							String refreshMessage = jsonObject.toString();

							// 알람을 등록하기
							Helper.addAlarm(context, myChildren.childrenID,
									alarmID, parentID, refreshMessage,
									myChildren.pushRegistrationID, refreshTime);

							// Sent after the alarm is recorded, to the child's stored registration
							// ID. The boolean result is ignored, and an exception only skips this
							// child.
							deliveryMessage(context, "" + System.currentTimeMillis(),
									"REQUEST_MESSAGE", refreshMessage,
									myChildren.pushRegistrationID);

							// Sleeping 1 ms makes the next System.currentTimeMillis call return a
							// later value, which keeps the alarm IDs in this loop distinct.
							Thread.sleep(1);
						} catch (Exception e) {
						}
					}

					// 자녀의 등록ID를 부모에게 갱신해 주기
					String childrenID = Util.getDeviceID(context);

					// Second pass: the same device also acts as a child and tells each of its
					// parents, using CHILDREN as the type and its own device ID as CHILDREN_ID.
					ArrayList<MyChildren.Parent> parentList = Helper
							.getParentList(context);
					for (MyChildren.Parent parent : parentList) {
						try {
							String alarmID = "" + System.currentTimeMillis();
							String refreshTime = alarmID;
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("PROCESSOR", "RefreshMeImpl");
							jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID",
									registrationId);
							jsonObject.put("REFRESH_TYPE", "CHILDREN");
							jsonObject.put("ID", id);
							jsonObject.put("PUSH_REGISTRATION_ID",
									registrationId);
							jsonObject.put("CHILDREN_ID", childrenID);
							jsonObject.put("ALARM_ID", alarmID);
							jsonObject.put("PARENT_ID", parent.parentID);
							String refreshMessage = jsonObject.toString();

							// 알람을 등록하기
							Helper.addAlarm(context, childrenID, alarmID,
									parent.parentID, refreshMessage,
									parent.pushRegistrationID, refreshTime);

							deliveryMessage(context, "" + System.currentTimeMillis(),
									"REQUEST_MESSAGE", refreshMessage,
									parent.pushRegistrationID);

							Thread.sleep(1);
						} catch (Exception e) {
						}
					}
				}
			}).start();
		}

		// Records today's date as yyyyMMdd under GCM_REGIST_YYYYMMDD in the private "pref" file on
		// every registration, whether or not peers were notified; a failure is only printed.
		try {
			SharedPreferences pref = context.getSharedPreferences("pref", MODE_PRIVATE);
			String todayYYYYMMDD = DateFormatUtil.format("yyyyMMdd", new Date());

			SharedPreferences.Editor edit = pref.edit();
			edit.putString("GCM_REGIST_YYYYMMDD", todayYYYYMMDD);
			edit.commit();

		} catch (Exception ignore) {
			ignore.printStackTrace();
		}

	}

	@Override
	protected void onUnregistered(final Context context,
			final String registrationId) {
	}

	/**
	 * Returns whatever Helper.getMe holds for this device's ID, which is the value onRegistered
	 * stores through addMe.
	 */
	public static final String getRegistrationID(Context context) {
		String id = Util.getDeviceID(context);
		return Helper.getMe(context, id);
	}

	/**
	 * Checks the extras in a fixed order and handles only the first non-empty one of
	 * REQUEST_MESSAGE, RESPONSE_MESSAGE and SIMPLE_MESSAGE; a message with none of them is
	 * dropped.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String requestMessage = intent.getStringExtra("REQUEST_MESSAGE");
		if (requestMessage != null && !"".equals(requestMessage)) {
			onRequestMessage(context, requestMessage);
		} else {
			String responseMessage = intent.getStringExtra("RESPONSE_MESSAGE");
			if (responseMessage != null && !"".equals(responseMessage)) {
				onResponseMessage(context, responseMessage);
			} else {
				String simpleMessage = intent.getStringExtra("SIMPLE_MESSAGE");
				if (simpleMessage != null && !"".equals(simpleMessage)) {
					onSimpleMessage(context, simpleMessage);
				}
			}
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	private void onSimpleMessage(final Context context, String simpleMessage) {
		try {
			// Literal '+', '/' and '=' are escaped before URL-decoding so they survive; otherwise
			// '+' would turn into a space. For example, "a+b%20c" becomes "a%2Bb%20c" and decodes
			// to "a+b c". On a decode error the raw text is used.
			simpleMessage = URLDecoder.decode(
					simpleMessage.replaceAll("[+]", "%2B")
							.replaceAll("[/]", "%2F")
							.replaceAll("[=]", "%3D"), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		final String message = simpleMessage;
		try {
			Intent i = new Intent(context, WakeAlert.class);
			// NEW_TASK is required to start an activity from a service context, and MULTIPLE_TASK
			// lets each alert open in its own task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			i.putExtra("title", getString(R.string.app_name));
			i.putExtra("msg", message);
			i.putExtra("ringtonePlay", true);
			i.putExtra("autoDismiss", false);
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 서버로 부터 받은 요청메시지를 PROCESSOR 에 지정된 처리기로 처리한다.
	 * 
	 * @param context
	 * @param requestMessage
	 */
	private void onRequestMessage(Context context, String requestMessage) {
		try {
			// Same escaping and decoding as in onSimpleMessage, so that '+', '/' and '=' in the
			// JSON survive.
			requestMessage = URLDecoder.decode(
					requestMessage.replaceAll("[+]", "%2B")
							.replaceAll("[/]", "%2F")
							.replaceAll("[=]", "%3D"), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		final String message = requestMessage;
		try {
			JSONObject jsonObject = new JSONObject(message);
			String processor = jsonObject.getString("PROCESSOR");

			// A PROCESSOR value that starts with "com." is used as a full class name; any other
			// value is looked up in com.zallarix.mychildren.processor, so "RefreshMeImpl" resolves
			// to com.zallarix.mychildren.processor.RefreshMeImpl. asSubclass throws if the class
			// does not implement ProcessorInf. Any failure is printed and the message is dropped.
			Class<? extends ProcessorInf> clsProcessor = Class
					.forName(processor.startsWith("com.") ? processor
							: ("com.zallarix.mychildren.processor" + "."
									+ processor), false,
							GCMIntentService.class.getClassLoader())
					.asSubclass(ProcessorInf.class);

			ProcessorInf objProcessor = clsProcessor.newInstance();

			// The processor receives the decoded JSON text, not the parsed object.
			objProcessor.process(context, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 서버로 부터 받은 응답메시지를 ordered broadcast 를 통해 송신자에게 전달한다.
	 * 
	 * @param context
	 * @param responseMessage
	 */
	private void onResponseMessage(Context context, String responseMessage) {
		try {
			responseMessage = URLDecoder.decode(
					responseMessage.replaceAll("[+]", "%2B")
							.replaceAll("[/]", "%2F")
							.replaceAll("[=]", "%3D"), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			final String message = responseMessage;
			JSONObject jsonObject = new JSONObject(message);
			// MESSAGE_ID is required; without it getLong throws and nothing is broadcast.
			long messageID = jsonObject.getLong("MESSAGE_ID");

			String actionName;
			if (jsonObject.has("ACTION_NAME")) {
				actionName = jsonObject.getString("ACTION_NAME");
			} else {
				actionName = "android.intent.action.mychildren.response";
			}
			Intent intent = new Intent(actionName);
			// setPackage limits delivery to this app's receivers. Ordered delivery lets a
			// higher-priority receiver act first and abort the broadcast.
			intent.setPackage(context.getPackageName());
			intent.putExtra("MESSAGE_ID", messageID);
			intent.putExtra("RESPONSE_STRING", responseMessage);
			context.sendOrderedBroadcast(intent, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Permits network access on the calling thread through StrictMode, available from API 9, so
	 * callers on the main thread can send. It then sends with one retry allowed and returns true
	 * only when GCM reported no error.
	 */
	public static final boolean deliveryMessage(Context context,
			String collapseKey, String messageKey, Object messageValue,
			String registrationID) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.permitNetwork().build());
			}
		} catch (Exception ignore) {
		} catch (Error ignore) {
		}

		return deliveryMessage(context, collapseKey, messageKey, messageValue,
				registrationID, true);
	}

	/**
	 * sendRetryOnce allows one resend after an exception; the resend passes false, so it cannot
	 * repeat.
	 */
	private static final boolean deliveryMessage(Context context,
			String collapseKey, String messageKey, Object messageValue,
			String registrationID, boolean sendRetryOnce) {

		boolean result = false;

		try {
			Sender sender = new Sender(API_KEY);

			// timeToLive 0 makes GCM deliver immediately or discard the message, and
			// delayWhileIdle false sends even to an idle device.
			Message message = new Message.Builder().collapseKey(null)
					.delayWhileIdle(false).timeToLive(0)
					.addData(messageKey, messageValue.toString()).build();

			// A single HTTP attempt; retries come only from the catch block below.
			Result gcmResult = sender.sendNoRetry(message, registrationID);

			if (DEBUG_MODE) {
				System.out.println("getCanonicalRegistrationId - "
						+ gcmResult.getCanonicalRegistrationId());
				System.out.println("getErrorCodeName - "
						+ gcmResult.getErrorCodeName());
				System.out.println("getMessageId - "
						+ gcmResult.getMessageId());
				System.out
						.println("registrationID - " + registrationID);
			}

			String changedRegistrationId = gcmResult
					.getCanonicalRegistrationId();

			// canonical registrationID 가 다르면 변경된 registrationID 로 저장 후 재전송한다.
			if (changedRegistrationId != null
					&& !registrationID.equalsIgnoreCase(changedRegistrationId)) {

				// The old ID is replaced by the canonical one in this app's Helper and in the chat
				// server and client Helper stores, and the message is then resent to the canonical
				// ID. The comparison ignores case, so a resend that gets back the same canonical
				// ID ends the recursion.
				Helper.setPushRegistrationID(context, registrationID,
						changedRegistrationId);

				com.zallarix.chat.server.database.Helper
						.setPushRegistrationID(context, registrationID,
								changedRegistrationId);

				com.zallarix.chat.client.database.Helper
						.setPushRegistrationID(context, registrationID,
								changedRegistrationId);

				if (DEBUG_MODE) {
					System.out.println("changedRegistrationId - "
							+ registrationID + " > " + changedRegistrationId);
				}

				result = deliveryMessage(context, collapseKey, messageKey,
						messageValue, changedRegistrationId, sendRetryOnce);
			} else {
				// Success means the result carries no error code name.
				result = gcmResult.getErrorCodeName() == null;
			}

		} catch (Exception e) {
			e.printStackTrace();

			// Any exception, from building the sender to reading the result, gets one more full
			// attempt to the same ID.
			if (sendRetryOnce) {
				result = deliveryMessage(context, collapseKey, messageKey,
						messageValue, registrationID, false);
			}
		}
		return result;
	}
}
