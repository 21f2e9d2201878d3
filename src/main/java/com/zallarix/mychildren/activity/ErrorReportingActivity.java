/*
 * Catches uncaught exceptions for the whole app and shows their stack trace in a dialog after a
 * restart. SetUncaughtExceptionHandler must be called with the Application first, since the
 * handler reads it from a static field. When a thread dies, the handler turns the Throwable into
 * text and schedules this activity through AlarmManager with that text as the STACK_TRACE extra.
 * It then exits the process. On launch, onCreate shows the text and offers to send it through an
 * e-mail chooser, and dismissing the dialog finishes the activity.
 */
package com.zallarix.mychildren.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ErrorReportingActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no extra, for example when the activity is started directly, placeholder text is
		// shown.
		String stackTrace = getIntent().getStringExtra("STACK_TRACE");
		if (stackTrace == null)
			stackTrace = "No information";
		// A final copy is needed so the anonymous click listener can capture it.
		final String reportText = stackTrace;
		
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle("Error Reporting")
		.setMessage(stackTrace)
		.setPositiveButton("E-mail", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				String[] recipients = new String[] { "developer@app-support.example" };
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Reports an error in the developer.");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, reportText);
				// The message/rfc822 type narrows the chooser to apps that handle e-mail.
				emailIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(emailIntent, "E-mail"));
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.setCancelable(false)
		.create();
		// Either button dismisses the non-cancelable dialog, so this listener is the one place the
		// activity closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();

		// This runs after show() so the dialog's content views exist; it shrinks the message to
		// 10dp so long traces fit, and any failure keeps the default size.
		try{
			TextView txtMessage = (TextView) dialog.findViewById(android.R.id.message);
			txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		} catch (Exception|Error e){}
	}

	private static Application application;

	/**
	 * This stores the Application for the handler and replaces the process-wide default handler,
	 * so it must run before any crash is to be reported.
	 */
	public static void SetUncaughtExceptionHandler(Application application) {
		ErrorReportingActivity.application = application;

		Thread
		.setDefaultUncaughtExceptionHandler(UnCaughtExceptionHandler);
	}

	private static final Thread.UncaughtExceptionHandler UnCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Context context = application.getApplicationContext();
			Intent intent = new Intent(context, ErrorReportingActivity.class);
			// NEW_TASK is needed because the activity is started from an application context, not
			// from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("STACK_TRACE", getStackTrace(ex));

			// FLAG_ONE_SHOT lets the pending intent fire only once.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					21542, intent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager mgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// An alarm set to the current time fires right away, outside this process, so the
			// report screen can start after the process exits below.
			long triggetAtTime = System.currentTimeMillis();
			mgr.set(AlarmManager.RTC, triggetAtTime, pendingIntent);
			System.exit(2);
		}
	};

	/**
	 * Renders printStackTrace output into a String; a null throwable yields an empty string.
	 */
	private static String getStackTrace(Throwable e) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		Throwable thr = e;
		if (thr != null) {
			thr.printStackTrace(printWriter);
			thr = thr.getCause();
		}
		String stacktraceAsString = result.toString();
		printWriter.close();

		return stacktraceAsString;
	}

}
