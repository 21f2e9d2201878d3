// Stand-in for the KakaoLink SDK's AppActionInfo: for one OS, the parameters the KakaoTalk link hands to the
// app when opened (execute) or to the store when the app is missing (market).
package com.kakao;

public final class AppActionInfo {
	final String os;
	final String executeParam;
	final String marketParam;

	AppActionInfo(String os, String executeParam, String marketParam) {
		this.os = os;
		this.executeParam = executeParam;
		this.marketParam = marketParam;
	}
}
