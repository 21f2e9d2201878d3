package com.zallarix.mychildren.util;

import android.util.Patterns;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;

public class SmsUtil {
	/**
	 * Returns every web URL found in the given text, in order of appearance. The argument is free
	 * text, not one URL.
	 */
	public static List<String> extractURL(String text) {
		List<String> urlList = new ArrayList<>();
		// Match web URLs.
		Pattern urlPattern = Patterns.WEB_URL;
        Matcher urlMatcher = urlPattern.matcher(text);
        StringBuffer sbResult = new StringBuffer();
        while(urlMatcher.find()) {
        	String url1 = urlMatcher.group();
            if (!"".equals(url1)) {
                urlList.add(url1);
            }
        }
        urlMatcher.appendTail(sbResult);
        sbResult.toString();
		return urlList;
	}

	/**
	 * True when the body holds the bytes "AndroidManifest.xml" or links to something containing
	 * ".apk". Any status other than 200 gives false.
	 */
	public static boolean apkPossibility(String downloadURL) throws Exception {
		final HttpClient httpClient = Util.getDefaultHttpClient(null, null, 5000);
		final HttpGet httpGet = new HttpGet(downloadURL);
		boolean bApkExist = (Boolean)httpClient.execute(httpGet, new ResponseHandler<Object>() {
			@Override
	        public Object handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		            InputStream inputStream = response.getEntity().getContent();
		            final byte[] rcvData = new byte[30 * 1024];
	            	boolean bIsApkDetected = false;
	            	int rcvOffset = 0;
	            	int rcvLength;
	            	// Reading ends at end of stream or at the first match. At most 30 KB is held
	            	// at once.
	            	while ((rcvLength = inputStream.read(rcvData, rcvOffset, (rcvData.length - rcvOffset))) > 0) {
	            		rcvOffset += rcvLength;
	            		
            			if (Util.IndexOf(rcvData, "AndroidManifest.xml", rcvOffset) >= 0) {
            				bIsApkDetected = true;
            				break;
            			} if (!bIsApkDetected) {
            				String html = new String(rcvData);
        		            List<String> urlList = extractURL(html);
        		            for (String link : urlList) {
        		            	if (link.toLowerCase().indexOf(".apk") >= 0) {
        		            		bIsApkDetected = true;
        		            		break;
        		            	}
        		            }
            				if (!bIsApkDetected) {
            					// Keep the last bytes so that a match across reads is not missed.
            		            int widening = 512;
            		            int intersection = Math.max(0, rcvOffset - widening);
            		            System.arraycopy(rcvData, intersection, rcvData, 0, rcvOffset - intersection);
            		            rcvOffset = Math.min(widening, rcvOffset);
            				}
            				else break;
            			}
                    }
	            	return bIsApkDetected;
		        }
		        return false;
		    }
		});
		// Aborting drops the connection instead of draining the rest of the body.
		httpGet.abort();
		return bApkExist;
	}
};
