/*
 * Exercises MemoActivity end to end against a local MemoFileServer. The send side uploads a chosen
 * file under a progress dialog, lets the user choose family members and delivers by push; the
 * receiving side saves the file into Download. setUp stores the server's URI in the "pref"
 * preferences under MEMO_SERVICE_URI for the activity to read, so it must run before any activity
 * is built; tearDown stops the server. The helpers chain: upload opens the screen and returns a
 * camera result, and sendTo picks members and runs the started services. receivedMemo then finds
 * the RECEIVE_MEMO activity intent that delivery started, while until pumps the looper as HTTP
 * threads work.
 */
package com.zallarix.mychildren.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.Phone;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import memofileserver.MemoFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MemoActivityTest {
	/**
	 * Started anew for each test, so no uploaded file carries over between tests.
	 */
	private MemoFileServer server;
	/**
	 * Set by upload to the dialog shown right after the camera result, so sendMemo can read its
	 * max and progress once the send is over.
	 */
	private ProgressDialog uploadProgress;

	@Before
	public void setUp() throws Exception {
		// Takes files of up to 64 KB.
		server = new MemoFileServer(0, 64 * 1024);
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the URI is stored before any activity reads it.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("MEMO_SERVICE_URI", server.getServiceURI()).commit();
		// The member choice then lists this phone first, which sendTo's row 0 relies on.
		Phone.installAsOwnChild();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sendMemo() throws Exception {
		// 20000 bytes stays under the 64 KB limit, so the upload succeeds and row 0, this phone,
		// gets the memo.
		File picture = memoFile("picture.jpg", 20000);
		MemoActivity sender = sendTo(picture, 0);

		until(sender::isFinishing);
		assertEquals("The memo was sent.", ShadowToast.getTextOfLatestToast());
		// The progress bar counted the upload up to the file's size.
		assertEquals(20000, uploadProgress.getMax());
		assertEquals(20000, uploadProgress.getProgress());

		// PERSON_ID names the sending device, and the length and URI point at the uploaded file.
		Intent received = receivedMemo();
		assertEquals(Phone.DEVICE_ID, received.getStringExtra("PERSON_ID"));
		assertEquals(20000, received.getLongExtra("MEMO_CONTENT_LENGTH", 0));
		assertTrue(received.getStringExtra("MEMO_CONTENT_URI").endsWith("/picture.jpg"));
	}

	@Test
	public void aCameraThatGivesBackNoPictureURILeadsBackToTheChoice() {
		// The MEMO menu starts MemoActivity, whose first dialog lists the ways to get a file; item
		// 1 starts a capture for result.
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		shadowOf(main).clickMenuItem(Constants.MENU_MEMO);
		MemoActivity sender = Robolectric.buildActivity(MemoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(methods).clickOnItem(1);
		// Only a thumbnail in the "data" extra, as cameras give when no place to save to is named.
		ShadowActivity.IntentForResult capture = shadowOf(sender).getNextStartedActivityForResult();
		shadowOf(sender).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
		ShadowLooper.idleMainLooper();
		// A new dialog with the same number of entries means the choice was shown again instead of
		// an upload starting, and the screen stays open.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != methods);
		assertEquals(methods.getListView().getCount(), ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		assertFalse(sender.isFinishing());
	}

	@Test
	public void failedMembersAreOfferedAgain() throws Exception {
		// A second member whose push id no service knows; sending to rows 0 and 1 reaches this
		// phone but not Tom.
		Helper.addChildren(RuntimeEnvironment.getApplication(), "child-2", "", "Tom", "", "push-id-nobody-has");
		MemoActivity sender = sendTo(memoFile("song.mp3", 3000), 0, 1);

		// Tom's push id is registered nowhere: the push service refuses the send to him.
		until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Not delivered"));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		// The retry dialog lists only the member who failed.
		assertEquals(1, retry.getListView().getCount());
		assertTrue(retry.getListView().getAdapter().getItem(0).toString().contains("Tom"));
		assertEquals("Send again", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(sender.isFinishing());
		// The member who was reached got the memo.
		assertEquals(Phone.DEVICE_ID, receivedMemo().getStringExtra("PERSON_ID"));
	}

	@Test
	public void aChildWhoIsNotAFamilyMemberGetsNoMemo() {
		// child-9 was never added to the database, so the send is refused before any upload and
		// the screen closes.
		MemoActivity sender = Robolectric.buildActivity(MemoActivity.class, new Intent(RuntimeEnvironment.getApplication(), MemoActivity.class)
				.putExtra("COMMAND", "SEND_MEMO").putExtra("MY_CHILDREN", new MyChildren("child-9"))).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("There is no family member to send a memo to.", ShadowToast.getTextOfLatestToast());
		assertTrue(sender.isFinishing());
	}

	@Test
	public void receiveMemo() throws Exception {
		File video = memoFile("clip.mp4", 5000);
		// The intent from a real delivery is reused below to build the receiving screen three
		// times.
		until(sendTo(video, 0)::isFinishing);
		Intent received = receivedMemo();
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		// All 1000 blocks free and available: room for the 5000-byte clip.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);

		MemoActivity receiver = Robolectric.buildActivity(MemoActivity.class, received).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The size line turns 5000 bytes into 4 KB, so it divides by 1024 and drops the fraction:
		// 5000 / 1024 = 4.88, shown as 4.
		assertEquals("From : [Me] Me\nType : video/mp4\nSize : 4 KB", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(receiver::isFinishing);
		assertEquals("The memo was saved [clip.mp4]", ShadowToast.getTextOfLatestToast());
		// The saved bytes must equal the sent file, and an ACTION_VIEW intent then opens the saved
		// copy by file URI.
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(download, "clip.mp4").toPath()));
		Intent view = shadowOf(receiver).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(download, "clip.mp4")), view.getData());

		// The same memo again: the name that exists gets "(1)".
		receiver = Robolectric.buildActivity(MemoActivity.class, received).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(receiver::isFinishing);
		assertEquals("The memo was saved [clip(1).mp4]", ShadowToast.getTextOfLatestToast());
		assertEquals(5000, new File(download, "clip(1).mp4").length());

		// Too little space: refused, nothing saved.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1, 1);
		receiver = Robolectric.buildActivity(MemoActivity.class, received).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> "Not enough free space for this memo.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(download, "clip(2).mp4").exists());
	}

	@Test
	public void uploadFailure() throws Exception {
		// Over the server's size limit: it answers 413 to the upload (step 2).
		MemoActivity sender = upload(memoFile("big.bin", 70000));

		assertEquals("The memo could not be uploaded.", ShadowToast.getTextOfLatestToast());
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The memo could not be uploaded.", shadowOf(retry).getMessage().toString());
		assertEquals("Retry", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(sender.isFinishing());
	}

	/**
	 * The Random is seeded with the size, so a given name and size always give the same bytes; the
	 * file goes in the cache directory.
	 */
	private static File memoFile(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/**
	 * Opens the send screen from the main screen's menu, takes "picture" and returns the file as the camera would, then waits
	 * until the upload ends in the member choice or the retry dialog.
	 */
	private MemoActivity upload(File file) {
		MyChildrenActivity main = Robolectric.buildActivity(MyChildrenActivity.class).setup().get();
		shadowOf(main).clickMenuItem(Constants.MENU_MEMO);
		MemoActivity sender = Robolectric.buildActivity(MemoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult capture = shadowOf(sender).getNextStartedActivityForResult();
		shadowOf(sender).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The dialog shown right after the camera result is the upload progress; a different
		// latest alert dialog means the upload has ended one way or the other.
		uploadProgress = (ProgressDialog) ShadowDialog.getLatestDialog();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != uploadProgress);
		return sender;
	}

	/**
	 * Uploads the file and sends the memo to the members at these rows of the choice (this phone
	 * first).
	 */
	private MemoActivity sendTo(File file, int... rows) {
		MemoActivity sender = upload(file);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Each click toggles a row of the multi-choice list; the positive button then sends to all
		// checked rows.
		for (int row : rows)
			shadowOf(choice).clickOnItem(row);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The first member is this phone: its push, MemoImpl and the reply.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Phone.runStartedServices();
		return sender;
	}

	private static Intent receivedMemo() {
		Application app = RuntimeEnvironment.getApplication();
		// Drains the started activity queue until a RECEIVE_MEMO intent appears; other intents are
		// thrown away, and an empty queue fails the test.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
			if ("RECEIVE_MEMO".equals(intent.getStringExtra("COMMAND")))
				return intent;
		throw new AssertionError("no memo received");
	}

	/**
	 * Runs the main looper (its clock too) until the HTTP threads have done what is asked.
	 */
	private static void until(BooleanSupplier done) {
		// Up to 500 rounds, each sleeping 20 ms and advancing the looper clock 20 ms, about 10 s
		// in all; the final assert fails the test if the condition still does not hold.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		assertTrue(done.getAsBoolean());
	}
}
