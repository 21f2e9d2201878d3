/*
 * Checks the map Client.getChatUserList builds from the Helper database and the chat history kept
 * by Client.updateChatMemberHistory: its order, and for IDs found in several sources, which type,
 * nickname and push ID win.
 */
package com.zallarix.chat.client;

import android.app.Application;

import com.zallarix.chat.ChatUser;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.database.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void chatUsersAreParentsThenChildrenThenHistoryWhichKeepsTheirTypes() {
		Phone.install();
		Helper.addParent(app, "mom", "mom-push");
		Helper.addParent(app, "grandpa", "grandpa-push");
		Helper.addChildren(app, "kid", "", "Kid", "", "kid-push");
		Helper.addChildren(app, "grandpa", "", "Grandpa", "", "grandpa-push");
		Helper.addChildren(app, Phone.DEVICE_ID, "", "Me", "", "my-push");
		Client.updateChatMemberHistory(app, "mom", "mom-new-push", "Mommy");
		Client.updateChatMemberHistory(app, "friend", "friend-push", "Friend");
		Client.updateChatMemberHistory(app, "friend", "friend-push", null);

		List<String> users = new ArrayList<String>();
		for (Map.Entry<String, ChatUser> user : Client.getChatUserList(app).entrySet()) {
			users.add(user.getKey() + " " + user.getValue().userType + " " + user.getValue().userNickName + " " + user.getValue().userPushRegistrationID);
		}
		// grandpa keeps the place it had as a parent but becomes a CHILD with the child's
		// nickname; mom stays PARENT but takes the history's nickname and push ID; this phone's
		// own ID shows as SELF; friend, known only from history, is a USER whose later null
		// nickname left "Friend".
		assertEquals("[mom PARENT Mommy mom-new-push, grandpa CHILD Grandpa grandpa-push, kid CHILD Kid kid-push, "
				+ "phone-1 SELF Me my-push, friend USER Friend friend-push]", users.toString());
	}
}
