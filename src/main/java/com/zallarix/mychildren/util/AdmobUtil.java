/*
 * Shows an interstitial ad, limited by two values in the private "pref" preferences: a half-day
 * stamp, written only once an unforced ad has opened, and a millisecond time, written once an
 * attempt passes the checks. The listener shows the ad as soon as it loads and passes every ad
 * event on to an optional AdmobListener. The boolean result only says whether a load was started.
 */
package com.zallarix.mychildren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

public class AdmobUtil {

	/**
	 * Each callback runs inside its own try/catch, so an exception thrown by an implementation is
	 * dropped and, for onAdmobLoaded, does not stop the ad from being shown.
	 */
	public interface AdmobListener {
		public void onAdmobLoaded();
		public void onAdmobOpened();
		public void onAdmobClosed();
		public void onAdmobFailedToLoad(int errorCode);
		public void onAdmobLeftApplication();
	}
	
	public static boolean ShowFullscreenAD(final Context context, final boolean forceShow, final AdmobListener admobListener) {
		// shown at most once per half-day period (pref.FULLSCREEN_AD_EXPOSED_YYYYMMDD) and never twice within a minute (pref.FULLSCREEN_AD_EXPOSED_TIME)
		final SharedPreferences pref = context.getSharedPreferences("pref", context.MODE_PRIVATE);
		final String exposeYYYYMMDD = pref.getString("FULLSCREEN_AD_EXPOSED_YYYYMMDD", "");
		// The "a" field adds the AM/PM marker, so a morning and an afternoon of the same day give
		// different strings.
		final String todayYYYYMMDD = DateFormatUtil.format("yyyyMMdd a", new Date());
		if(!forceShow) {
			if(todayYYYYMMDD.equals(exposeYYYYMMDD)) {
				return false;
			}
		}
		
		final long exposeTimeMillis = pref.getLong("FULLSCREEN_AD_EXPOSED_TIME", 0);
		// Math.abs also blocks when the stored time is up to a minute in the future, for example
		// after the clock moved back; forceShow does not bypass this check.
		if(Math.abs(System.currentTimeMillis() - exposeTimeMillis)<1*60*1000/*1min*/) {
			return false;
		}
		// The time is stamped before the version check and before loading, so an attempt that
		// later fails to load still blocks the next one for a minute.
		pref.edit().putLong("FULLSCREEN_AD_EXPOSED_TIME", System.currentTimeMillis()).commit();

		final InterstitialAd interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(context.getResources().getString(R.string.my_ad_unit_id_fullscreen));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
			interstitialAd.setAdListener(new AdListener() {
			    @Override
			    public void onAdLoaded() {
			        super.onAdLoaded();
			        
		        	if(admobListener!=null) try{ admobListener.onAdmobLoaded(); } catch(Exception e){}

		        	interstitialAd.show();
			    }

			    @Override
			    public void onAdOpened() {
			    	super.onAdOpened();

			    	if(admobListener!=null) try{ admobListener.onAdmobOpened(); } catch(Exception e){}
			    	
			    	// Forced shows leave the half-day stamp untouched, so they do not use up the
			    	// regular slot.
			    	if(!forceShow) {
				    	final SharedPreferences.Editor editor = pref.edit();
				    	editor.putString("FULLSCREEN_AD_EXPOSED_YYYYMMDD", todayYYYYMMDD);
				    	editor.commit();
				    	
				    	Toast.makeText(context, R.string.fullscreen_ad_is_one_by_day, Toast.LENGTH_LONG).show();
			        }
	        	}
	        
			    @Override
			    public void onAdClosed() {
			    	super.onAdClosed();

			    	if(admobListener!=null) try{ admobListener.onAdmobClosed(); } catch(Exception e){}
			    }
			    
			    @Override
			    public void onAdFailedToLoad(int errorCode) {
			    	super.onAdFailedToLoad(errorCode);

			    	if(admobListener!=null) try{ admobListener.onAdmobFailedToLoad(errorCode); } catch(Exception e){}
			    }
			    
			    @Override
			    public void onAdLeftApplication() {
			    	super.onAdLeftApplication();

			    	if(admobListener!=null) try{ admobListener.onAdmobLeftApplication(); } catch(Exception e){}
			    }
			});
			
	        final AdRequest adRequest = new AdRequest.Builder().build();
	        interstitialAd.loadAd(adRequest);
	        return true;
		}
		return false;
	}
}
