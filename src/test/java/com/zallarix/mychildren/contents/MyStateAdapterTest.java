/*
 * Builds four MyState entries in time order and checks the info line MyStateAdapter renders for
 * each one. The line gives the stay, which is the gap to the next state, then the battery level
 * and the Wi-Fi state.
 */
package com.zallarix.mychildren.contents;

import android.widget.ListView;
import android.widget.TextView;

import com.altato.mychildren.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyStateAdapterTest {

	@Test
	public void eachRowTellsTheStayUntilTheNextState() {
		// States 90, 60 and 10 minutes apart; the last has no next one.
		long time = 1700000000000L;
		long[] gaps = { 90, 60, 10 };
		ArrayList<MyChildren.MyState> states = new ArrayList<MyChildren.MyState>();
		for (int i = 0; i < 4; i++) {
			MyChildren.MyState state = new MyChildren.MyState();
			// Battery runs 80, 79, 78, 77. Only the first state has Wi-Fi enabled, and its SSID is
			// quoted; the row shows it without the quotes.
			state.state = String.format("{LOCATION_STATE:{TIME:%d,LATITUDE:37.5,LONGITUDE:127,ACCURACY:20},BATTERY_STATE:{BATTERY_LEVEL:%d},"
					+ "WIFI_STATE:{WIFI_ENABLED:%b,SSID:'%s'}}", time, 80 - i, i == 0, i == 0 ? "\"home\"" : "");
			state.tag = new HashMap<String, Object>();
			states.add(state);
			// Advances the time by the gap to the next state, in minutes times 60000 ms. So 90
			// minutes renders as 1h30m, 60 as 1h0m, and 10 as 10m with no hour part.
			time += i < 3 ? gaps[i] * 60000 : 0;
		}

		MyStateAdapter adapter = new MyStateAdapter(RuntimeEnvironment.getApplication(), states);
		ListView listView = new ListView(RuntimeEnvironment.getApplication());
		// The last state has no next one, so its row has no Stay part.
		String[] expected = { "Stay:1h30m, Battery:80%, WIFI On (home)", "Stay:1h0m, Battery:79%, WIFI Off",
				"Stay:10m, Battery:78%, WIFI Off", "Battery:77%, WIFI Off" };
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i], ((TextView) adapter.getView(i, null, listView).findViewById(R.id.txtMyStateInfo)).getText().toString());
		}
	}
}
