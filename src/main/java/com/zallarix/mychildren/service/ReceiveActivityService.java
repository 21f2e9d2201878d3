/*
 * For each activity-recognition result, launches a WakeAlert for every probable activity with a
 * confidence of at least 50, in a new task. The title is the activity name followed by the
 * confidence, for example "ON_FOOT [72]", and the message is the current time. Several activities
 * above the threshold produce several alerts.
 */
package com.zallarix.mychildren.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.zallarix.mychildren.WakeAlert;
import com.zallarix.mychildren.util.DateFormatUtil;

import java.util.Date;

public class ReceiveActivityService extends IntentService {
	public ReceiveActivityService() {
		super("ReceiveActivityService");
	}

	@Override
	protected void onHandleIntent(Intent mIntent) {
		// An intent that carries no recognition result is ignored.
		if(ActivityRecognitionResult.hasResult(mIntent)) {
		  ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(mIntent);
		  for(DetectedActivity detectedActivity : result.getProbableActivities()) {
		    final int activityType = detectedActivity.getType();
		    final int confidence = detectedActivity.getConfidence();
		    
	    	if(confidence >= 50) {
				String title = "";
				switch(activityType) {
					case DetectedActivity.IN_VEHICLE : title="IN_VEHICLE"; break;
					case DetectedActivity.ON_BICYCLE : title="ON_BICYCLE"; break;
					case DetectedActivity.ON_FOOT : title="ON_FOOT"; break;
					case DetectedActivity.STILL : title="STILL"; break;
					case DetectedActivity.UNKNOWN : title="UNKNOWN"; break;
					case DetectedActivity.TILTING : title="TILTING"; break;
					// Any other type, such as WALKING or RUNNING, gets this fixed string as its
					// title.
					default: title="ABCDEFGHIJKLMNOPQRSTUVWXYZ"; break;
				}
			
				String message = DateFormatUtil.format("MM-dd HH:mm:ss", new Date());
				final Intent intent = new Intent(ReceiveActivityService.this, WakeAlert.class);			
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);			
				intent.putExtra("title", new StringBuilder(title).append(" [").append(confidence).append("]").toString());
				intent.putExtra("msg", message);
				// autoDismiss is false, so the alert is not meant to close itself.
				intent.putExtra("autoDismiss", false);			
				ReceiveActivityService.this.startActivity(intent);  		
	    	}
		  }
		}
	  }
	  
	/**
	 * Returns false for STILL, TILTING and UNKNOWN and true for every other type, including
	 * integers that match no constant.
	 */
	public boolean isMoving( int type )
	{
	  switch( type )
	  {
		  case DetectedActivity.STILL : return false;
		  case DetectedActivity.TILTING : return false;
		  case DetectedActivity.UNKNOWN : return false;
		  default : return true;
	  }
	}
}
