package com.zallarix.mychildren.processor;

import android.content.Context;

/**
 * A push request's PROCESSOR: GCMIntentService creates it by name on the receiving phone and hands
 * it the request's JSON.
 */
public interface ProcessorInf {
	void process(Context context, String message) throws Exception;
}
