// Stand-in for the KakaoLink SDK's AppActionBuilder: collects the per-OS action infos of an app link.
package com.kakao;

import java.util.ArrayList;
import java.util.List;

public final class AppActionBuilder {
	private final List<AppActionInfo> actionInfos = new ArrayList<AppActionInfo>();

	public AppActionBuilder() {
	}

	public AppActionBuilder addActionInfo(AppActionInfo actionInfo) {
		actionInfos.add(actionInfo);
		return this;
	}

	public AppAction build() {
		return new AppAction(new ArrayList<AppActionInfo>(actionInfos));
	}
}
