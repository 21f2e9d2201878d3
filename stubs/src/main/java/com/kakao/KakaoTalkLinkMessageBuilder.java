// Stand-in for the KakaoLink SDK's KakaoTalkLinkMessageBuilder: build() makes the link text, a
// kakaolink://send URI carrying the sending app's package (appid), the message text (msg) and, per OS
// added, "<os>_execparam" and "<os>_marketparam" (each value URI-encoded).
package com.kakao;

import android.net.Uri;

public final class KakaoTalkLinkMessageBuilder {
	private final Uri.Builder uri;

	KakaoTalkLinkMessageBuilder(String appId) {
		uri = new Uri.Builder().scheme("kakaolink").authority("send").appendQueryParameter("appid", appId);
	}

	public KakaoTalkLinkMessageBuilder addAppLink(String text, AppAction appAction) {
		uri.appendQueryParameter("msg", text);
		for (AppActionInfo info : appAction.actionInfos) {
			if (info.executeParam != null) {
				uri.appendQueryParameter(info.os + "_execparam", info.executeParam);
			}
			if (info.marketParam != null) {
				uri.appendQueryParameter(info.os + "_marketparam", info.marketParam);
			}
		}
		return this;
	}

	public String build() {
		return uri.build().toString();
	}
}
