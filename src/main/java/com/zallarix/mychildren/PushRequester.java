/*
 * Sends a push message to another device and waits up to 30 seconds for a matching response
 * broadcast, reporting success, send failure or timeout to a listener. request starts a timer
 * thread, registers a receiver for the response action and sends on a second thread. A response or
 * a failed send interrupts the timer; either way the timer then unregisters the receiver.
 * RequestContext holds the timer and receiver so a caller can end the wait early, and
 * requestWithProgress wraps request in a progress dialog whose dismissal does that.
 */
package com.zallarix.mychildren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.altato.mychildren.Manifest;
import com.altato.mychildren.R;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.activity.CommonActivity;

public class PushRequester implements Constants {
	/**
	 * Lazily created shared instance; instances carry no state of their own, since per-request
	 * state lives in RequestContext.
	 */
	private static PushRequester defaultInstance;
	public static PushRequester getDefault() {
		if(defaultInstance == null) defaultInstance = new PushRequester();
		return defaultInstance;
	}
	
	public static PushRequester newInstance() {
		return new PushRequester();
	}
	
	private PushRequester() {
		
	}
	
	public static interface OnPushResponseListener {
		/**
		 * @param result 메시지 전달 성공 여부.
		 * @param smsFallback 제한 시간 내에 응답이 없었던 경우.
		 * @param responseMessage 수신된 응답 메시지.
		 */
		public void onPushResponse(boolean result, boolean smsFallback, String responseMessage);
	}
	
	/**
	 * Interrupting waitThread ends the wait and, through the timer thread, unregisters
	 * responseReceiver.
	 */
	public class RequestContext {
		public Thread waitThread;
		public BroadcastReceiver responseReceiver;
	}
	
	public RequestContext request(final long messageID,
			final String messageType, final String messageValue,
			final Context context, final String pushRegistrationID,
			final OnPushResponseListener onPushResponseListener) {
		return request(messageID, messageType, messageValue, context, pushRegistrationID, onPushResponseListener, null);
	}
	
	/**
	 * _requestContext 가 null 이면 새로 생성하여 반환한다.
	 */
	public RequestContext request(final long messageID,
			final String messageType, final String messageValue,
			final Context context, final String pushRegistrationID,
			final OnPushResponseListener onPushResponseListener, RequestContext _requestContext) {
		
		if(_requestContext == null) _requestContext = new RequestContext();
		
		final RequestContext requestContext = _requestContext;
		
		// On timeout the listener gets result true with smsFallback true; an interrupt skips that
		// call, because whoever interrupted reports its own outcome.
		requestContext.waitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean smsFallback = false;
				
				try {
					Thread.sleep(30000L);
					smsFallback = true;
				} catch (InterruptedException e) {
					/*
					 * 응답 수신, 전달 실패 등으로 대기가 중단된 경우임.
					 */
				}
				
				// Runs after timeout and interrupt alike; a receiver that is already unregistered
				// makes this throw, which is ignored.
				try {
					context.unregisterReceiver(requestContext.responseReceiver);
				}catch(Exception e){
					//이미 unregister 된 경우임.
				}
				
				if(smsFallback) {
					if(onPushResponseListener != null) {
						onPushResponseListener.onPushResponse(true, true, null);
					}
				}
			}
		});
		
		requestContext.waitThread.start();

		/*
		 * 응답을 받으면 안드로이드 단말에서 Broadcast 한다.
		 */
		requestContext.responseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing MESSAGE_ID reads as -1; responses for other ids are ignored and the
				// wait goes on.
				long receiveMessageID = intent.getLongExtra("MESSAGE_ID", -1);
				String responseString = intent.getStringExtra("RESPONSE_STRING");
				
				if(receiveMessageID == messageID) {
					/*
					 * 성공.
					 */

					try {
						requestContext.waitThread.interrupt();
					} catch (Exception e) {}
					
					if(onPushResponseListener != null) {
						onPushResponseListener.onPushResponse(true, false, responseString);
					}

				}
			}
		};

		IntentFilter confirmFilter = new IntentFilter("android.intent.action.mychildren.response");
		// Top priority, and only senders holding the C2D_MESSAGE permission can reach this
		// receiver.
		confirmFilter.setPriority(Integer.MAX_VALUE);
		context.registerReceiver(requestContext.responseReceiver, confirmFilter, Manifest.permission.C2D_MESSAGE, null);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The id sent is the current time in milliseconds as text, not messageID, yet the
				// response is still matched on messageID.
				boolean result = GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), messageType,
						messageValue, pushRegistrationID);
				
				// A successful send reports nothing here, leaving the response or the timeout to
				// call the listener.
				if(result == false) {
					//Push 실패.
					try {
						requestContext.waitThread.interrupt();
					} catch (Exception e) {}
					
					if(onPushResponseListener != null) {
						onPushResponseListener.onPushResponse(result, false, null);
					}
				}
			}
		}).start();
		
		// Returned before any outcome; interrupting its waitThread abandons the wait, unregisters
		// the receiver and calls no listener.
		return requestContext;
	}
	
	public void requestWithProgress(long messageID, String messageType,
			String messageValue, Context context, Handler toastHandler,
			String pushRegistrationID, OnPushResponseListener onPushResponseListener,
			DialogInterface.OnDismissListener onDismissListener)  {
		requestWithProgress(messageID, messageType, messageValue, context, toastHandler, pushRegistrationID, onPushResponseListener, onDismissListener, null);
	}
	
	public void requestWithProgress(long messageID, String messageType,
			String messageValue, Context context, Handler toastHandler,
			String pushRegistrationID, OnPushResponseListener onPushResponseListener,
			DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnCancelListener onCancelListener) {
		requestWithProgress(messageID, messageType, messageValue, context, toastHandler, null, context.getString(R.string.wait_message), pushRegistrationID, onPushResponseListener, onDismissListener, onCancelListener);
	}
	
	/**
	 * @param progressTitle null 이면 title 없이.
	 */
	public void requestWithProgress(final long messageID, final String messageType, final String messageValue,
			final Context context, Handler toastHandler, String progressTitle, String progressMessage,
			final String pushRegistrationID, final OnPushResponseListener onPushResponseListener,
			final DialogInterface.OnDismissListener onDismissListener, final DialogInterface.OnCancelListener onCancelListener
			 ) {
		// Shared by the dismiss listener and request; waitThread stays null until the dialog has
		// shown, so a dismiss before that throws NullPointerException, which the catch absorbs.
		final RequestContext requestContext = new RequestContext();
		
		final CommonActivity.SimpleProgress simpleProgress = new CommonActivity.SimpleProgress(toastHandler, progressTitle, progressMessage, true, true, onCancelListener);
		simpleProgress.show(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Results that arrive after the dialog was cancelled or dismissed are dropped, and
				// the request only starts once the dialog is on screen.
				OnPushResponseListener _onPushResponseListener = new OnPushResponseListener() {
					@Override
					public void onPushResponse(boolean result,
							boolean smsFallback, String responseMessage) {
						if(simpleProgress.isShowing()) {
							if(onPushResponseListener != null) onPushResponseListener.onPushResponse(result, smsFallback, responseMessage);
						}
						simpleProgress.hide();
					}
				};
				PushRequester.this.request(messageID, messageType, messageValue, context, pushRegistrationID, _onPushResponseListener, requestContext);
			}
		});
		
		simpleProgress.setDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					// Dismissal ends the wait, which unregisters the receiver without a timeout
					// callback.
					requestContext.waitThread.interrupt();
				} catch (Exception e) {}
				
				if(onDismissListener != null) onDismissListener.onDismiss(dialog);
			}
		});
	}
}
