/*
 * Base activity for screens that share dialogs, toasts, a registry of live activities and
 * home-press detection. Each activity has a CommonHandler on its creating thread. The handler
 * draws progress dialogs, alert dialogs and a press-twice-to-exit toast from messages that
 * SimpleProgress, SimpleDialog and other callers post to it. onCreate adds the activity to a
 * static list and registers a receiver, and onDestroy undoes both and unbinds the view tree under
 * getRootViewId. onUserLeaveHint starts a polling thread that broadcasts a custom action when
 * Util.homeDetecting reports true, and that broadcast makes each registered CommonActivity finish.
 */
package com.zallarix.mychildren.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.zallarix.mychildren.util.Util;
import com.zallarix.mychildren.util.ViewUnbindHelper;

import java.util.ArrayList;

public abstract class CommonActivity extends SlidingActivity {

	/**
	 * Custom broadcast action sent by onUserLeaveHint and received by homeDetectReceiver in each
	 * CommonActivity whose registration succeeded.
	 */
	protected final static String ACTION_HOME_DETECT="android.intent.action.HOME_DETECT";
	/**
	 * Finishes this activity when the home-detect broadcast arrives, so one detected home press
	 * closes each live instance that registered this receiver, not just the one leaving.
	 */
	protected final BroadcastReceiver homeDetectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			finish();
		}
	};

	/**
	 * Callback for ASYNC_HANDLER messages: the handler casts msg.obj to this type and passes it
	 * the whole message, so callers can run code on the handler's thread.
	 */
	public interface AsyncHandler {

		void onHandleMessage(Message msg);
	}

	/**
	 * Message codes read by CommonHandler.handleMessage; SimpleProgress and SimpleDialog send the
	 * first three with themselves as msg.obj.
	 */
	public static final int PROCESS_START 		= 1;
	public static final int PROCESS_END 			= 2;
	public static final int SHOW_SIMPLE_DIALOG 	= 3;
	public static final int ASYNC_HANDLER 			= 4;
	public static final int EXIT_TOAST			= 5;
	public static final int EXIT_TOAST_CONFIRM 	= 6;

	protected  Toast messageToast;
	protected  Toast exitToast;
	protected  Dialog processDialog;
	/**
	 * Holds at most one progress dialog at a time plus the exit toast; the cases catch and print
	 * their exceptions so a failing dialog or callback does not propagate out of handleMessage.
	 */
	public static class CommonHandler extends Handler {
		private Context context;
		private Dialog processDialog;
		private Toast exitToast;

		public CommonHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			SimpleProgress sp;
			SimpleDialog sd;
			AsyncHandler asyncHandler;
			boolean isMessage;
			switch(msg.what) {
				// If a dialog already exists, a queued PROCESS_END is dropped so the current
				// dialog stays up for the new caller; otherwise a fresh dialog is built from the
				// SimpleProgress in msg.obj.
				case PROCESS_START:
					synchronized(this) {
						try {
							if (processDialog != null) {
								removeMessages(PROCESS_END);
							} else {
								sp = (SimpleProgress) msg.obj;
								try {
									processDialog = new Dialog(context);
									processDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

									// Transparent window background so only the progressing layout
									// shows.
									processDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

									processDialog.setContentView(R.layout.progressing);
									processDialog.setTitle(sp.getTitle());
									processDialog.setCancelable(sp.getCancelable());
									processDialog.setOnCancelListener(sp.getCancelListener());
									processDialog.setOnShowListener(sp.getShowListener());
									// Every dismissal, a user cancel included, goes through
									// ProgressDismissListener, which queues PROCESS_END so
									// processDialog is cleared and the next PROCESS_START builds a
									// new dialog.
									processDialog.setOnDismissListener(new ProgressDismissListener(this, sp));
									TextView txtMessage = (TextView)processDialog.findViewById(R.id.txtMessage);

									// A null or empty message hides the text view rather than
									// leaving a blank line.
									if (sp.getMessage() == null || sp.getMessage().equals("")) {
										txtMessage.setVisibility(View.GONE);
									} else {
										txtMessage.setText(sp.getMessage());
										txtMessage.setVisibility(View.VISIBLE);
									}
									// Handed back to the SimpleProgress so its isShowing can query
									// this dialog.
									sp.setDialog(processDialog);
									processDialog.show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				// Dismissing here fires the dismiss listener, which queues one more PROCESS_END;
				// that message finds processDialog already null and does nothing.
				case PROCESS_END:
					synchronized(this) {
						try {
							if (processDialog != null) {
								processDialog.dismiss();
								processDialog = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case SHOW_SIMPLE_DIALOG:
					// A new AlertDialog is shown each time and no reference is kept, so its
					// dismissal needs no bookkeeping here.
					sd = (SimpleDialog) msg.obj;
					try {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
						alertBuilder.setTitle(sd.getTitle());
						alertBuilder.setMessage(sd.getMessage());
						alertBuilder.setPositiveButton(sd.getOkButtonTitle(), sd.getOkClickListener());
						alertBuilder.setNegativeButton(sd.getCancelButtonTitle(), sd.getCancelClickListener());
						alertBuilder.show();
					} catch ( Exception e ) {
						e.printStackTrace();
					}
					break;
				case ASYNC_HANDLER:
					try {
						asyncHandler = (AsyncHandler)msg.obj;
						asyncHandler.onHandleMessage(msg);
					} catch ( Exception e ) {
						e.printStackTrace();
					}
					break;
				// A pending EXIT_TOAST_CONFIRM means the previous EXIT_TOAST came less than 3000
				// ms ago. Example: a first EXIT_TOAST at 0 ms shows the toast and schedules the
				// confirm for 3000 ms; a second at 1500 ms finds it pending and finishes all
				// registered activities, while one at 4000 ms just shows the toast again.
				case EXIT_TOAST:
					try {
						isMessage = hasMessages(EXIT_TOAST_CONFIRM);
						if (isMessage) {
							if (exitToast != null) {
								exitToast.cancel();
								exitToast = null;
							}
							CommonActivity.exitAllActivity();
						} else {
							// msg.obj must be the toast text as a String.
							exitToast = Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG);
							exitToast.show();
							sendMessageDelayed(Message.obtain(this, EXIT_TOAST_CONFIRM), 3000);
						}
					} catch ( Exception e ) {
						e.printStackTrace();
					}
					break;
				// Arrives 3000 ms after the first press and hides the toast, closing the window
				// for a second press.
				case EXIT_TOAST_CONFIRM:
					try {
						if (exitToast != null) {
							exitToast.cancel();
						}
					} catch ( Exception e ) {
						e.printStackTrace();
					}
					break;
			}
		}
	}

	/**
	 * Created during field initialisation, so it is bound to the Looper of the thread that
	 * constructs the activity.
	 */
	public Handler commonHandler = new CommonHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first so exitAllActivity can reach this instance.
		addActivity(this);

		// The sliding menu gets an empty placeholder behind view, and TOUCHMODE_NONE stops swipes
		// on the content from opening it.
		setBehindContentView(new View(this));
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

		//홈아이콘 테스킹
		try {
			// Failure is ignored; onDestroy likewise ignores the unregister failure that would
			// then follow.
			registerReceiver(homeDetectReceiver, new IntentFilter(ACTION_HOME_DETECT));
		} catch (Exception e) {
		}

		try {
			// StrictMode exists from API 9, and catching Error also covers a class that cannot be
			// loaded; permitNetwork lets this thread do network I/O without a policy violation.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )  {
				StrictMode.setThreadPolicy( new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
			}
		} catch ( Exception e ) {
		} catch(Error e) {

		}
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
	}

	@Override
	protected void onUserLeaveHint() {
		// Polls on a background thread so the callback returns at once: up to 10 checks 250 ms
		// apart, about 2.5 s in all, broadcasting once on the first positive result and then
		// stopping.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(int i=0;i<10;i++) {
					try {	Thread.sleep(250); } catch(Exception e) { }

					if (Util.homeDetecting(getApplicationContext())) {
						sendBroadcast(new Intent(ACTION_HOME_DETECT));
						break;
					}
				}
			}
		}).start();

		super.onUserLeaveHint();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		if (exitToast != null) {
			exitToast.cancel();
		}
		System.gc();
		System.out.println("Runtime.getRuntime().freeMemory() = "+Runtime.getRuntime().freeMemory());
		super.finish();
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(homeDetectReceiver);
		} catch (Exception e) {
		}

		// Removed from the registry before the views are released so exitAllActivity no longer
		// reaches this instance.
		removeActivity(this);
		// This lookup only picks which log line to print; unbinding below runs either way.
		int contentViewId = this.getRootViewId();
		View contentView = this.findViewById(contentViewId);
		if (contentView != null) {
			System.out.println("Detect view for unbind References");
		} else {
			System.out.println("No view for unbind References");
		}

		ViewUnbindHelper.unbindReferences(this, getRootViewId());

		System.gc();
		System.out.println("Runtime.getRuntime().freeMemory() = "+Runtime.getRuntime().freeMemory());
		super.onDestroy();
	}

	/**
	 * Subclasses can override this to point the unbinding in onDestroy at another container;
	 * getRootView does not use it.
	 */
	public int getRootViewId() {
		return R.id.RootViewContainer;
	}

	public View getRootView() {
		return this.findViewById(R.id.RootViewContainer);
	}

	protected void onAutoReleaseLockScreen() {

	}

	protected void onUserReleaseLockScreen() {

	}

	protected void onReleaseLockScreen() {

	}

	/**
	 * Posts to commonHandler so the toast is built on the handler's thread even when called from a
	 * worker; cancelling the previous messageToast keeps only the newest one visible.
	 */
	public void toasting(final int resourceID, final int duration) {
		commonHandler.post(new Runnable() {
			@Override
			public void run() {
				if (messageToast != null) {
					messageToast.cancel();
				}
				messageToast = Toast.makeText(CommonActivity.this, resourceID, duration);
				messageToast.show();
			}
		});
	}

	/**
	 * Same as the resource overload, with literal text.
	 */
	public void toasting(final String message, final int duration) {
		commonHandler.post(new Runnable() {
			@Override
			public void run() {
				if (messageToast != null) {
					messageToast.cancel();
				}
				messageToast = Toast.makeText(CommonActivity.this, message, duration);
				messageToast.show();
			}
		});
	}

	/**
	 * Same again for styled text such as Html.fromHtml output.
	 */
	public void toasting(final Spanned spannedMessage, final int duration) {
		commonHandler.post(new Runnable() {
			@Override
			public void run() {
				if (messageToast != null) {
					messageToast.cancel();
				}
				messageToast = Toast.makeText(CommonActivity.this, spannedMessage, duration);
				messageToast.show();
			}
		});
	}
	/****************************************************************
	 * Type			: static
	 * Method Name	: addActivity
	 * Description	: 액티비티를 리스트에 등록한다.
	 * Parameters	: Activity activity
	 * Return Type	: void
	 ****************************************************************/
	private static final ArrayList<Activity> activityList = new ArrayList<Activity>();
	/**
	 * Remove-then-add keeps each activity in the list at most once and moves a re-registered one
	 * to the end.
	 */
	public static void addActivity(Activity activity)
	{
		synchronized(activityList)
		{
			activityList.remove(activity);
			activityList.add(activity);
		}
	}

	/****************************************************************
	 * Type			: static
	 * Method Name	: removeActivity
	 * Description	: 등록된 액티비티를 삭제한다.
	 * Parameters	: Activity activity
	 * Return Type	: void
	 ****************************************************************/
	public static void removeActivity(Activity activity)
	{
		// Called from onDestroy; removing an activity that is not in the list changes nothing.
		synchronized(activityList)
		{
			activityList.remove(activity);
		}
	}

	/****************************************************************
	 * Type			: static
	 * Method Name	: exitAllActivity
	 * Description	: 등록된 모든 액티비티를 종료한다.
	 * Parameters	: none
	 * Return Type	: void
	 ****************************************************************/
	public static void exitAllActivity()
	{
		// Finishes each registered activity while holding the lock; entries leave the list only
		// when each activity reaches onDestroy.
		synchronized(activityList)
		{
			for (Activity activity : activityList) {
				activity.finish();
			}
		}
	}
	/**
	 * Describes one progress dialog and drives it through the handler given at construction; the
	 * handler builds and shows the Dialog and passes it back through setDialog.
	 */
	public static class SimpleProgress {
		private Handler handler;
		private Dialog dialog;
		private String title;
		private String message;
		private boolean indeterminate;
		private boolean cancelable;
		private OnCancelListener onCancelListener;
		private OnShowListener onShowListener;
		private OnDismissListener onDismissListener;
		private Object userData;
		public String getTitle() {
			return title;
		}
		public String getMessage() {
			return message;
		}
		public Boolean getIndeterminate() {
			return indeterminate;
		}
		public Boolean getCancelable() {
			return cancelable;
		}
		public OnCancelListener getCancelListener() {
			return onCancelListener;
		}
		public OnShowListener getShowListener() {
			return onShowListener;
		}
		public OnDismissListener getDismissListener() {
			return onDismissListener;
		}
		public Object getUserData() {
			return userData;
		}
		public Dialog getDialog() {
			return dialog;
		}
		/**
		 * True only when a dialog has been attached and is currently showing.
		 */
		public boolean isShowing() {
			return !(dialog == null || !dialog.isShowing());
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		public void setIndeterminate(boolean indeterminate) {
			this.indeterminate = indeterminate;
		}
		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}
		public void setCancelListener(OnCancelListener onCancelListener) {
			this.onCancelListener = onCancelListener;
		}
		public void setDismissListener(OnDismissListener onDismissListener) {
			this.onDismissListener = onDismissListener;
		}
		public void setUserData(Object userData) {
			this.userData = userData;
		}
		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}
		/**
		 * Messages go to this handler, which must handle PROCESS_START and PROCESS_END as
		 * CommonHandler does.
		 */
		public SimpleProgress(Handler handler, String title, String message, boolean indeterminate, boolean cancelable, OnCancelListener onCancelListener) {
			this.handler = handler;
			this.title = title;
			this.message = message;
			this.indeterminate = indeterminate;
			this.cancelable = cancelable;
			this.onCancelListener	=	onCancelListener;
		}
		public void show() {
			show(null);
		}
		/**
		 * The show listener is stored before the message is sent because the handler reads it
		 * while building the dialog.
		 */
		public void show(OnShowListener onShowListener) {
			this.onShowListener = onShowListener;
			handler.sendMessage(Message.obtain(handler, CommonActivity.PROCESS_START, this));
		}
		/**
		 * Sends PROCESS_END whichever SimpleProgress opened the dialog, since the handler keeps
		 * only one.
		 */
		public void hide() {
			handler.sendMessage(Message.obtain(handler, CommonActivity.PROCESS_END, this));
		}
	}
	/**
	 * Constructing one immediately queues SHOW_SIMPLE_DIALOG on the given handler, so there is no
	 * separate show call.
	 */
	public static class SimpleDialog {
		private String title;
		private String message;
		private String okButtonTitle;
		private String cancelButtonTitle;
		private OnClickListener onOkClickListener;
		private OnClickListener onCancelClickListener;
		public String getTitle() {
			return title;
		}
		public String getMessage() {
			return message;
		}
		public String getOkButtonTitle() {
			return okButtonTitle;
		}
		public String getCancelButtonTitle() {
			return cancelButtonTitle;
		}
		public OnClickListener getOkClickListener() {
			return onOkClickListener;
		}
		public OnClickListener getCancelClickListener() {
			return onCancelClickListener;
		}
		public SimpleDialog(Handler handler, String title, String message, String okButtonTitle, String cancelButtonTitle, OnClickListener onOkClickListener, OnClickListener onCancelClickListener) {
			this.title = title;
			this.message = message;
			this.okButtonTitle = okButtonTitle;
			this.cancelButtonTitle = cancelButtonTitle;
			this.onOkClickListener = onOkClickListener;
			this.onCancelClickListener = onCancelClickListener;

			// Sent after all fields are set because the handler reads them when it processes the
			// message.
			handler.sendMessage(Message.obtain(handler, CommonActivity.SHOW_SIMPLE_DIALOG, this));
		}
	}
}
