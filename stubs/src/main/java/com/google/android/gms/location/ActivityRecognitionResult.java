// Stand-in for Google Play services' ActivityRecognitionResult. No detection runs on this machine: an intent
// has a result only when it carries the int[] extras "activity_types" and "activity_confidences" (same
// length), e.g. one a test sends to ReceiveActivityService.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {
	private static final String EXTRA_TYPES = "activity_types";
	private static final String EXTRA_CONFIDENCES = "activity_confidences";

	private final List<DetectedActivity> probableActivities;

	private ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
		this.probableActivities = probableActivities;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.getIntArrayExtra(EXTRA_TYPES) != null
				&& intent.getIntArrayExtra(EXTRA_CONFIDENCES) != null;
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!hasResult(intent)) {
			return null;
		}
		int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
		int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
		List<DetectedActivity> activities = new ArrayList<DetectedActivity>();
		for (int i = 0; i < Math.min(types.length, confidences.length); i++) {
			activities.add(new DetectedActivity(types[i], confidences[i]));
		}
		return new ActivityRecognitionResult(activities);
	}

	public List<DetectedActivity> getProbableActivities() {
		return probableActivities;
	}
}
