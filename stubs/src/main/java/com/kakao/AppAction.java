// Stand-in for the KakaoLink SDK's AppAction: the per-OS action infos of an app link.
package com.kakao;

import java.util.List;

public final class AppAction {
	final List<AppActionInfo> actionInfos;

	AppAction(List<AppActionInfo> actionInfos) {
		this.actionInfos = actionInfos;
	}
}
