/*
 * Compares the installed version code with the one reported for the first app in a market
 * response; if the installed one is lower, it shows an update dialog whose confirm button is
 * handled by UpdateDialogClickListener.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.content.Context;

import com.altato.mychildren.R;
import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;

class UpdateCheckCallback implements MarketSession.Callback<Market.AppsResponse> {
	private final Context context;

	UpdateCheckCallback(Context context) {
		this.context = context;
	}

	@Override
	public void onResult(Market.ResponseContext context, Market.AppsResponse response) {
		try {
			Market.App app = response.getApp(0);
			int marketVersionCode = app.getVersionCode();
			
			int appVersionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
			if(appVersionCode < marketVersionCode) {
		        new AlertDialog.Builder(this.context).setTitle(app.getVersion())
		        									 .setMessage(R.string.update_check_message)
		        									 .setPositiveButton(R.string.update_check_update, new UpdateDialogClickListener(this, this.context))
		        									 .setNegativeButton(R.string.update_check_cancel, null).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
