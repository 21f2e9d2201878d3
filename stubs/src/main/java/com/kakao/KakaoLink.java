// Stand-in for the KakaoLink SDK's KakaoLink: KakaoTalk is another program, so sendMessage starts ACTION_VIEW
// of the kakaolink:// link text made by KakaoTalkLinkMessageBuilder (ActivityNotFoundException when no app
// handles it).
package com.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class KakaoLink {
	private final String appId;

	private KakaoLink(String appId) {
		this.appId = appId;
	}

	public static KakaoLink getKakaoLink(Context context) {
		return new KakaoLink(context.getPackageName());
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder(appId);
	}

	public void sendMessage(String linkMessage, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkMessage));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
