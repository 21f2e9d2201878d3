/*
 * Sends a captured or picked file as a memo to chat users, or receives a memo announced by a push
 * message and downloads it, depending on the COMMAND extra. Sending chains dialogs and requests: a
 * share-method dialog, a capture or picker activity, then uploadMemoStep00 (get service URIs),
 * uploadMemoStep01 (create a session and get an ID), and uploadMemoStep02 (multipart upload),
 * before chooseShareUser and sendMemo push the download link to recipients one at a time. Each
 * network step runs on its own thread while holding a Wi-Fi lock and a full wake lock, and posts
 * its result back to the UI thread through commonHandler. Any failure re-enters uploadMemoStep00
 * with retry set, which only shows a retry dialog. Receiving shows a summary dialog and
 * downloadMemo streams the file into the external Download folder. topMostDialog always holds the
 * latest dialog so finish can dismiss it.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.media.Ringtone;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.chat.ChatUser;
import com.zallarix.chat.client.Client;
import com.zallarix.mychildren.Constants;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.PushWakeLock;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.network.http.CustomInputStreamBody;
import com.zallarix.mychildren.network.http.CustomMultiPartEntity;
import com.zallarix.mychildren.util.AdmobUtil;
import com.zallarix.mychildren.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MemoActivity extends CommonActivity implements Constants {

	/**
	 * Fallback endpoint for the first upload step, used only when the MEMO_SERVICE_URI preference
	 * is unset; its JSON reply must carry createSessionURI and attachmentUploadURI.
	 */
	private static final String memoServiceURI = "http://203.0.113.12:8888/getServiceURI";

	/**
	 * Each new dialog overwrites this field, so finish dismisses only the most recently shown one;
	 * earlier dialogs were already dismissed by their own button clicks.
	 */
	private AlertDialog topMostDialog;
	/**
	 * Set by receiveMemo from the notification call and stopped in finish; stays null on the
	 * sending path.
	 */
	private Ringtone ringtone = null;

	/**
	 * Target child when sending; null when the intent carries none. When set, only the chat user
	 * whose ID matches childrenID may receive the memo, and the recipient dialog is skipped.
	 */
	private MyChildren myChildren;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_activity);

		String command = getIntent().getStringExtra("COMMAND");

		if ("SEND_MEMO".equalsIgnoreCase(command)) {
			// Must be read before chooseShareMethod, which uses it to check that the target child
			// is among the current chat users.
			myChildren = getIntent().getParcelableExtra("MY_CHILDREN");
			chooseShareMethod();
			AdmobUtil.ShowFullscreenAD(this, false, null);
		} else if ("RECEIVE_MEMO".equalsIgnoreCase(command)) {
			receiveMemo(getIntent());
		} else
			finish();

	}// onCreate

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For every capture or picker request, a successful result sends the returned content URI
		// into the upload chain, and a cancel reopens the share-method dialog so the user can
		// choose again instead of leaving.
		if (requestCode == REQUEST_CODE_IS_MEMO_VIDEO_CAPTURE) {
			if (resultCode == RESULT_OK)
				uploadMemoStep00(false, data.getData());
			else
				chooseShareMethod();
		} else if (requestCode == REQUEST_CODE_IS_MEMO_PICTURE_CAPTURE) {
			// Only the picture branch checks data and its URI, because ACTION_IMAGE_CAPTURE is
			// started without an output URI and may return no data URI.
			if (resultCode == RESULT_OK && data != null && data.getData() != null)
				uploadMemoStep00(false, data.getData());
			else
				// RESULT_CANCEL, or a camera that gave back no picture URI
				chooseShareMethod();
		} else if (requestCode == REQUEST_CODE_IS_MEMO_AUDIO_CAPTURE) {
			if (resultCode == RESULT_OK)
				uploadMemoStep00(false, data.getData());
			else
				// RESULT_CANCEL
				chooseShareMethod();
		} else if (requestCode == REQUEST_CODE_IS_MEMO_FILE_CHOOSE) {
			if (resultCode == RESULT_OK)
				uploadMemoStep00(false, data.getData());
			else
				// RESULT_CANCEL
				chooseShareMethod();
		}

	}// onActivityResult

	/**
	 * Releases the locks taken by PushWakeLock in receiveMemo and stops the ringtone before
	 * leaving; dismissing the tracked dialog first keeps it from outliving its window when the
	 * activity is destroyed.
	 */
	@Override
	public void finish() {

		PushWakeLock.releaseCpuLock();
		PushWakeLock.releaseWakeUp(this);

		if (ringtone != null)
			try {
				ringtone.stop();
			} catch (Exception e) {
			}

		if (topMostDialog != null)
			topMostDialog.dismiss();

		super.finish();
	}// finish

	/**
	 * Share options offered in chooseShareMethod; the dialog's order comes from the list built
	 * there, not from the order of these constants.
	 */
	public enum ShareMethod {
		VIDEO_CAPTURE(R.string.memo_share_send_video_capture), PICTURE_CAPTURE(
				R.string.memo_share_send_picture_capture), AUDIO_CAPTURE(
				R.string.memo_share_send_audio_capture), FILE_CHOOSE(
				R.string.memo_share_send_file_choose), LATEST_FILE(
				R.string.memo_share_send_latest_file);

		private final int resourceID;

		private ShareMethod(final int resourceID) {
			this.resourceID = resourceID;
		}// ShareMethod

		/**
		 * Resolves the label through the given context, so it follows the current locale.
		 */
		public String getString(final Context context) {
			return context.getString(resourceID);
		}// getString

	}// enum ShareMethod

	/**
	 * Checks that there is someone to send to, builds the list of usable share options, and shows
	 * them in a non-cancelable dialog; the chosen option starts an activity for result or opens
	 * the recent-file list.
	 */
	private void chooseShareMethod() {

		// 현재 대화 가능 사용자 존재 확인
		final Map<String, ChatUser> chatUserList = Client
				.getChatUserList(this);
		// Stops here when nobody is reachable or, with a target child, when that child is not in
		// the chat user map keyed by ID.
		if (chatUserList.size() == 0 || (myChildren != null && !chatUserList.containsKey(myChildren.childrenID))) {
			toasting(R.string.memo_share_no_user, Toast.LENGTH_LONG);
			finish();
			return;
		} // if

		// File Share 가능 여부 확인
		final SharedPreferences pref = getSharedPreferences("pref",
				Context.MODE_PRIVATE);
		// Recent URIs are stored as one string with each entry followed by ';'; an unset
		// preference splits to a single empty string, which is why the LATEST_FILE option also
		// checks that the first entry is not empty.
		final String[] pref_latestFileList = pref.getString(
				"MEMO_LATEST_FILES", "").split("[;]");

		// 파일 선택 가능 여부 확인
		final Intent fileChooseIntent = new Intent(Intent.ACTION_GET_CONTENT);
		fileChooseIntent.addCategory(Intent.CATEGORY_OPENABLE);
		// FILE_CHOOSE is offered only when some installed activity resolves an openable
		// GET_CONTENT intent, so choosing it cannot fail for lack of a handler.
		boolean canFileChoose = getPackageManager().resolveActivity(
				fileChooseIntent, 0) != null;

		// 선택항목 구성
		final List<ShareMethod> shareMethodList = new ArrayList<ShareMethod>();

		// 비디오 촬영
		shareMethodList.add(ShareMethod.VIDEO_CAPTURE);

		// 사진 촬영
		shareMethodList.add(ShareMethod.PICTURE_CAPTURE);

		// 오디오 녹음
		shareMethodList.add(ShareMethod.AUDIO_CAPTURE);

		// 파일 선택
		if (canFileChoose)
			shareMethodList.add(ShareMethod.FILE_CHOOSE);

		// 최근 개체
		if (pref_latestFileList.length > 0
				&& !"".equals(pref_latestFileList[0]))
			shareMethodList.add(ShareMethod.LATEST_FILE);

		// String[] 형식으로 변환
		final String[] shareMethodItem = new String[shareMethodList.size()];
		// Labels are built in the same order as shareMethodList, so the dialog's 'which' index
		// maps straight back to a ShareMethod.
		for (int i = 0; i < shareMethodList.size(); i++)
			shareMethodItem[i] = shareMethodList.get(i).getString(this);

		// 다이얼로그 표시
		topMostDialog = new AlertDialog.Builder(this)
				.setTitle(
						Html.fromHtml(getString(R.string.memo_share_send_title)))
				.setItems(shareMethodItem,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// 'which' is the clicked row, which indexes shareMethodList
								// because both arrays were filled in step.
								ShareMethod shareMethod = shareMethodList
										.get(which);

								if (shareMethod == ShareMethod.VIDEO_CAPTURE) {

									// 비디오 촬영
									final Intent takeVideoIntent = new Intent(
											MediaStore.ACTION_VIDEO_CAPTURE);
									// Quality 0 asks the camera for its low-quality setting,
									// keeping uploads small.
									takeVideoIntent.putExtra(
											MediaStore.EXTRA_VIDEO_QUALITY, 0);
									// Recording is capped at 30 seconds.
									takeVideoIntent.putExtra(
											MediaStore.EXTRA_DURATION_LIMIT, 30);
									// Size cap of 30 * 1024 * 1024 = 31,457,280 bytes, passed as a
									// long as MediaStore expects.
									takeVideoIntent.putExtra(
											MediaStore.EXTRA_SIZE_LIMIT, 30 * 1024 * 1024L);
									startActivityForResult(takeVideoIntent,
											REQUEST_CODE_IS_MEMO_VIDEO_CAPTURE);
								} else if (shareMethod == ShareMethod.PICTURE_CAPTURE) {

									// 사진 촬영
									final Intent takeImageIntent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// No EXTRA_OUTPUT is given, so the camera decides what comes
									// back in the result intent; onActivityResult handles the case
									// with no URI.
									startActivityForResult(takeImageIntent,
											REQUEST_CODE_IS_MEMO_PICTURE_CAPTURE);
								} else if (shareMethod == ShareMethod.AUDIO_CAPTURE) {

									// 오디오 녹음
									final Intent takeAudioIntent = new Intent(
											MediaStore.Audio.Media.RECORD_SOUND_ACTION);
									// Audio uses the recorder's own RECORD_SOUND_ACTION; its
									// result URI is uploaded like the others.
									startActivityForResult(takeAudioIntent,
											REQUEST_CODE_IS_MEMO_AUDIO_CAPTURE);
								} else if (shareMethod == ShareMethod.FILE_CHOOSE) {

									// 파일 선택
									final Intent takeFileIntent = new Intent(
											Intent.ACTION_GET_CONTENT);
									takeFileIntent
											.addCategory(Intent.CATEGORY_OPENABLE);
									takeFileIntent.setType(String.format("%s/*",
											"*"));
									startActivityForResult(takeFileIntent,
											REQUEST_CODE_IS_MEMO_FILE_CHOOSE);

								} else if (shareMethod == ShareMethod.LATEST_FILE) {

									// 최근 항목
									getLatestFile();

								}// if

							}// OnClick
						})
				.setNegativeButton(R.string.memo_share_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel here ends the whole activity, since nothing has been
								// uploaded yet.
								finish();
							}// onClick
						}).setCancelable(false).show();

	}// chooseShareMethod

	/**
	 * Rebuilds the recent-file list, keeping at most 20 distinct entries that can still be opened,
	 * writes the pruned list back, and shows it; picking one uploads it, cancel returns to the
	 * share-method dialog.
	 */
	private void getLatestFile() {

		final SharedPreferences pref = getSharedPreferences("pref",
				Context.MODE_PRIVATE);
		final String[] pref_latestFileList = pref.getString(
				"MEMO_LATEST_FILES", "").split("[;]");
		final List<String> latestFileList = new ArrayList<String>();
		// Once 20 entries are kept the loop breaks, so older entries past that point are dropped
		// from the preference on rewrite.
		for (final String latestFile : pref_latestFileList)
			if (latestFileList.size() < 20) {
				// 최근 목록은 20개 이하로...
				// 더 이상 액세스 되지 않는 개체는 여기서 걸러진다...
				if (!"".equals(latestFile) && !latestFileList.contains(latestFile)) {
					InputStream inputStream = null;
					try {
						// The stream is opened only to probe access: success keeps the entry, any
						// exception skips it, so revoked or deleted URIs disappear from the list.
						inputStream = getContentResolver().openInputStream(Uri.parse(latestFile));
						latestFileList.add(latestFile);
					} catch (Exception e) {
					} finally {
						try {
							// Any exception from close is swallowed, including the one thrown when
							// the open above failed and the stream is still null.
							inputStream.close();
						} catch (Exception ignored) {
						}
					}
				}
			} else
				break;
		// pref update
		final StringBuffer buf = new StringBuffer();
		// Trailing separators are harmless: "a;b;" splits back to [a, b] because split drops
		// trailing empty strings.
		for (final String latestFile : latestFileList)
			buf.append(latestFile).append(";");
		final Editor editor = pref.edit();
		editor.putString("MEMO_LATEST_FILES", buf.toString());
		// commit writes synchronously, so the pruned list is stored before the dialog appears.
		editor.commit();

		// CharSequence[] CONVERT
		final CharSequence[] latestFileCharSeqList = new CharSequence[latestFileList
				.size()];
		for (int i = 0; i < latestFileList.size(); i++) {
			final Uri fileURI = Uri.parse(latestFileList.get(i));

			// Uri Type 가져오기
			final String fileType;
			// The MIME type comes from the URI's extension first; without a match it tries
			// Util.getMimeType, with application/octet-stream as the fallback given to
			// Util.IsNull.
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileURI
					.toString());
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(fileExtension);
			if (mimeType == null)
				fileType = Util.IsNull(Util.getMimeType(this, fileURI),
						"application/octet-stream").toString();
			else
				fileType = mimeType;

			// A null Locale formats without localization; each row shows the full URI, then the
			// type in brackets and the last path segment, such as "[image/jpeg] IMG_1.jpg".
			final String itemDisplay = String.format((Locale) null,
					"<small>%s<br/><b>[%s]</b> %s</small>", fileURI.toString(),
					fileType, fileURI.getLastPathSegment());
			latestFileCharSeqList[i] = Html.fromHtml(itemDisplay);
		}// for

		topMostDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.memo_share_send_latest_file)
				.setItems(latestFileCharSeqList,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Rows were built from latestFileList in order, so 'which' picks
								// the matching stored URI.
								final Uri fileURI = Uri.parse(latestFileList.get(which));

								uploadMemoStep00(false, fileURI);
							}// OnClick
						}).setNegativeButton(R.string.memo_share_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel goes back to the share-method dialog rather than
								// finishing.
								chooseShareMethod();
							}// onClick
						}).setCancelable(false).show();

	}// getLatestFile

	/**
	 * With retry false it moves the URI to the front of the recent list, takes the locks, shows a
	 * progress dialog and asks the service endpoint for the session and upload URIs on a worker
	 * thread. With retry true it only shows a dialog whose retry button calls back here with retry
	 * false.
	 */
	private void uploadMemoStep00(final boolean retry, final Uri memoUri) {

		if (!retry) {
			// 최근 전송 개체 갱신
			final SharedPreferences pref = getSharedPreferences("pref",
					Context.MODE_PRIVATE);
			final Editor editor = pref.edit();
			final String[] pref_latestFileList = pref.getString(
					"MEMO_LATEST_FILES", "").split("[;]");
			final List<String> latestFileList = new ArrayList<String>();
			// The new URI goes first and duplicates are skipped, so sending "a" when "b;a;" is
			// stored gives "a;b;"; no cap is applied here, getLatestFile trims to 20.
			latestFileList.add(memoUri.toString());
			for (final String latestFile : pref_latestFileList)
				if (!"".equals(latestFile)
						&& !latestFileList.contains(latestFile))
					latestFileList.add(latestFile);
			// pref update
			final StringBuffer buf = new StringBuffer();
			for (final String latestFile : latestFileList)
				buf.append(latestFile).append(";");
			editor.putString("MEMO_LATEST_FILES", buf.toString());
			editor.commit();

			final WifiManager wifiManager = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
			// Each step creates and releases its own Wi-Fi and full wake locks, keeping the radio
			// and screen on only while its request runs.
			final WifiLock wifiLock = wifiManager.createWifiLock("wifilock");
			wifiLock.setReferenceCounted(true);
			PowerManager mgr = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			final WakeLock wakeLock = mgr.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, "wakelock");
			wifiLock.acquire();
			wakeLock.acquire();

			final ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDlg.setTitle(R.string.memo_share_send_upload_title);
			progressDlg.setMessage(memoUri.toString());
			// Back cancels the dialog, which aborts the request; execute then throws and the catch
			// below reports an abort and shows the retry dialog.
			progressDlg.setCancelable(true);
			progressDlg.setCanceledOnTouchOutside(false);

			// A stored MEMO_SERVICE_URI preference overrides the built-in endpoint.
			final HttpGet httpGet = new HttpGet(pref.getString("MEMO_SERVICE_URI", memoServiceURI));
			httpGet.setHeader("Connection", "Keep-Alive");
			progressDlg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							httpGet.abort();
						}
					});
			progressDlg.show();

			// The request runs off the UI thread; every dialog, toast or next step is posted to
			// commonHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Becomes TRUE only when step 01 was scheduled; step 01 keeps using the same
					// progress dialog, so it must not be dismissed here in that case.
					Boolean bPhase2 = Boolean.FALSE;
					try {
						final DefaultHttpClient httpClient = new DefaultHttpClient();
						bPhase2 = (Boolean) httpClient
								.execute(
										httpGet,
										new ResponseHandler<Object>() {
											@Override
											public Object handleResponse(
													HttpResponse response)
													throws ClientProtocolException,
													IOException {

												// Only a 200 reply with parsable JSON holding both
												// keys moves on; any other status or a parse error
												// falls through to the failure path below.
												if (response.getStatusLine()
														.getStatusCode() == HttpStatus.SC_OK)
													try {
														final String rtnJsonString = EntityUtils
																.toString(
																		response.getEntity(),
																		"UTF-8");
														final JSONObject jsonRtnObj = new JSONObject(
																rtnJsonString);
														final String createSessionURI = jsonRtnObj
																.getString("createSessionURI");
														final String attachmentUploadURI = jsonRtnObj
																.getString("attachmentUploadURI");

														// Step 01 is posted because it starts a new thread
														// and replaces the dialog's cancel listener, work
														// meant for the UI thread.
														commonHandler
																.post(new Runnable() {
																	@Override
																	public void run() {
																		uploadMemoStep01(
																				progressDlg,
																				createSessionURI,
																				attachmentUploadURI,
																				memoUri);
																	}// run
																});
														return Boolean.TRUE;
													} catch (Exception e) {
														e.printStackTrace();
													}// try

												// 서버 오류
												if (!httpGet.isAborted())
													commonHandler
															.post(new Runnable() {
																@Override
																public void run() {
																	toasting(
																			R.string.memo_share_send_upload_fail,
																			Toast.LENGTH_LONG);
																	uploadMemoStep00(
																			true,
																			memoUri);
																}// run
															});
												// Releases the connection after a failed reply; the
												// retry was already posted above unless the user had
												// aborted, which avoids a second retry dialog.
												httpGet.abort();
												return Boolean.FALSE;
											}// handleResponse
										});
					} catch (final Exception e) {
						// Reached on network errors and on user cancel; isAborted picks the abort
						// or failure message before the retry dialog.
						commonHandler.post(new Runnable() {
							@Override
							public void run() {
								toasting(httpGet.isAborted() ? R.string.memo_share_send_upload_abort : R.string.memo_share_send_upload_fail,
										Toast.LENGTH_LONG);
								uploadMemoStep00(true, memoUri);
							}// run
						});
					}// try
					// Runs on every path: the connection is aborted and both locks are released,
					// ignoring errors from locks that are already released.
					httpGet.abort();
					try {wifiLock.release();} catch (Exception ignored) {}
					try {wakeLock.release();} catch (Exception ignored) {}
					// The dialog is dismissed only when step 01 was not scheduled.
					if (bPhase2 == Boolean.FALSE)
						progressDlg.dismiss();
				}// run
			}).start();

			return;
		}// if

		// if Retry
		topMostDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.memo_share_send_upload_title)
				.setMessage(R.string.memo_share_send_upload_fail)
				.setPositiveButton(R.string.memo_share_retry,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								uploadMemoStep00(false, memoUri);
							}
						})
				.setNegativeButton(R.string.memo_share_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).setCancelable(false).show();

	}// uploadMemoStep00

	/**
	 * Creates an upload session by requesting createSessionURI with the device ID filled in, then
	 * hands the returned smartCamID to step 02; it reuses step 00's progress dialog and follows
	 * the same lock, thread and failure pattern.
	 */
	private void uploadMemoStep01(final ProgressDialog progressDlg,
			final String createSessionURI,
			final String attachmentUploadURI,
			final Uri memoUri) {

		final WifiManager wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		final WifiLock wifiLock = wifiManager.createWifiLock("wifilock");
		wifiLock.setReferenceCounted(true);
		PowerManager mgr = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		final WakeLock wakeLock = mgr.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "wakelock");
		wifiLock.acquire();
		wakeLock.acquire();

		// replaceAll treats the placeholder as a regular expression; "__SMARTCAM_ID__" holds no
		// special characters, so it is replaced literally.
		final HttpGet httpGet = new HttpGet(createSessionURI.replaceAll(
				"__SMARTCAM_ID__", Util.getDeviceID(this)));
		httpGet.setHeader("Connection", "Keep-Alive");
		// Replaces step 00's listener so cancelling now aborts this request, whose earlier request
		// has already finished.
		progressDlg
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						httpGet.abort();
					}
				});

		new Thread(new Runnable() {
			@Override
			public void run() {

				// TRUE only when step 02 was scheduled, so the shared progress dialog stays open
				// for it.
				Boolean bPhase3 = Boolean.FALSE;
				try {
					final DefaultHttpClient httpClient = new DefaultHttpClient();
					bPhase3 = (Boolean) httpClient.execute(httpGet,
							new ResponseHandler<Object>() {
								@Override
								public Object handleResponse(
										HttpResponse response)
										throws ClientProtocolException,
										IOException {

									if (response.getStatusLine()
											.getStatusCode() == HttpStatus.SC_OK)
										try {
											final String rtnJsonString = EntityUtils
													.toString(response.getEntity(),
															"UTF-8");
											final JSONObject jsonRtnObj = new JSONObject(
													rtnJsonString);
											final String smartCamID = jsonRtnObj
													.getString("smartCamID");

											commonHandler.post(new Runnable() {
												@Override
												public void run() {
													uploadMemoStep02(
															progressDlg,
															smartCamID,
															attachmentUploadURI,
															memoUri);
												}// run
											});
											return Boolean.TRUE;
										} catch (Exception e) {
											e.printStackTrace();
										}// try
									
									// 서버 오류
									if (!httpGet.isAborted())
										commonHandler.post(new Runnable() {
											@Override
											public void run() {
												toasting(R.string.memo_share_send_upload_fail,
														Toast.LENGTH_LONG);
												uploadMemoStep00(true, memoUri);
											}// run
										});
									httpGet.abort();
									return Boolean.FALSE;
								}// handleResponse
							});
				} catch (final Exception e) {
					commonHandler.post(new Runnable() {
							@Override
							public void run() {
								toasting(httpGet.isAborted() ? R.string.memo_share_send_upload_abort : R.string.memo_share_send_upload_fail,
										Toast.LENGTH_LONG);
								uploadMemoStep00(true, memoUri);
							}// run
					});
				}// try
				// Cleanup runs on every path, as in step 00.
				httpGet.abort();
				try {wifiLock.release();} catch (Exception ignored) {}
				try {wakeLock.release();} catch (Exception ignored) {}
				if (bPhase3 == Boolean.FALSE)
					progressDlg.dismiss();

			}// run
		}).start();

	}// uploadMemoStep01

	/**
	 * Works out the file's MIME type and length, then uploads it as a multipart POST to
	 * attachmentUploadURI with progress shown in the shared dialog; the reply's content type,
	 * length and download URI go to chooseShareUser.
	 */
	private void uploadMemoStep02(final ProgressDialog progressDlg,
			final String smartCamID,
			final String attachmentUploadURI,
			final Uri memoUri) {

		// 파일 형식 가져오기
		final String uploadMimeType;
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(memoUri.toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
		// Same resolution as in getLatestFile: extension first, then Util.getMimeType, then
		// application/octet-stream.
		if (mimeType == null)
			uploadMimeType = Util.IsNull(Util.getMimeType(this, memoUri), "application/octet-stream").toString();
		else
			uploadMimeType = mimeType;

		// 파일 스트림 가져오기 & 파일 사이즈 가져오기
		long uploadSize = Long.MIN_VALUE;
		InputStream uploadInputStream = null;
		try {
			// The descriptor's length (-1 when it has none, e.g. a pipe) is the size; available() is not.
			final AssetFileDescriptor uploadFileDescriptor = getContentResolver().openAssetFileDescriptor(memoUri, "r");
			uploadInputStream = uploadFileDescriptor.createInputStream();
			uploadSize = uploadFileDescriptor.getLength();
		} catch (Exception e) {
			// A file that cannot be opened ends the chain here on the UI thread: the dialog is
			// closed and the retry dialog shown.
			e.printStackTrace();
			toasting(R.string.memo_share_send_upload_fail, Toast.LENGTH_LONG);
			progressDlg.dismiss();
			uploadMemoStep00(true, memoUri);
			return;
		}
		final InputStream inputStream = uploadInputStream;
		final long uploadFileSize = uploadSize;

		final WifiManager wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		final WifiLock wifiLock = wifiManager.createWifiLock("wifilock");
		wifiLock.setReferenceCounted(true);
		PowerManager mgr = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		final WakeLock wakeLock = mgr.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "wakelock");
		wifiLock.acquire();
		wakeLock.acquire();

		// Upload progress counts bytes, unlike the download, which counts kilobytes.
		progressDlg.setMax((int) uploadFileSize);
		// Fills the URI template: the session ID, the fixed attachment type MEMO, and the MIME
		// type as resolved, such as image/jpeg.
		final HttpPost httpPost = new HttpPost(attachmentUploadURI
				.replaceAll("__SMARTCAM_ID__", smartCamID)
				.replaceAll("__ATTACHMENT_TYPE__", "MEMO")
				.replaceAll("__CONTENT_TYPE__", uploadMimeType));
		httpPost.setHeader("Connection", "Keep-Alive");

		// The listener receives the running count of bytes written and moves the progress bar.
		CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE,
				new CustomMultiPartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						progressDlg.setProgress((int) num);
					}
				});
		// Sent as a single part named "data", with the URI's last path segment as its file name
		// and the descriptor's length as the declared length.
		multipartContent.addPart("data",
				new CustomInputStreamBody(inputStream,
						ContentType.APPLICATION_OCTET_STREAM, memoUri
								.getLastPathSegment()).setContentLength(uploadFileSize));
		httpPost.setEntity(multipartContent);

		progressDlg
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						httpPost.abort();
					}
				});

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					final DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.execute(httpPost, new ResponseHandler<Object>() {
						@Override
						public Object handleResponse(HttpResponse response)
								throws ClientProtocolException, IOException {

							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
								try {

									final String rtnJsonString = EntityUtils.toString(
											response.getEntity(), "UTF-8");
									final JSONObject jsonRtnObj = new JSONObject(rtnJsonString);
									final String contentType = jsonRtnObj.getString("contentType");
									// contentLength is read as an int and widened to long.
									final long contentLength = jsonRtnObj.getInt("contentLength");
									final String downloadURI = jsonRtnObj.getString("downloadURI");

									// A null user list makes chooseShareUser build the list from
									// the current chat users.
									commonHandler.post(new Runnable() {
										@Override
										public void run() {
											// 업로드 종료
											chooseShareUser(false, contentType, contentLength, downloadURI, null);
										}// run
									});

									return Boolean.TRUE;
								} catch (Exception e) {
									e.printStackTrace();
								}// try

							// 서버 오류
							if (!httpPost.isAborted())
								commonHandler.post(new Runnable() {
									@Override
									public void run() {
										toasting(R.string.memo_share_send_upload_fail, Toast.LENGTH_LONG);
										uploadMemoStep00(true, memoUri);
									}// run
								});
							httpPost.abort();
							return Boolean.FALSE;
						}// handleResponse
					});

				} catch (final Exception e) {
					commonHandler.post(new Runnable() {
						@Override
						public void run() {
							toasting(httpPost.isAborted() ? R.string.memo_share_send_upload_abort : R.string.memo_share_send_upload_fail,
									Toast.LENGTH_LONG);
							uploadMemoStep00(true, memoUri);
						}// run
					});
				}// try

				// The dialog is always dismissed here, since the next step shows a choice dialog
				// of its own.
				httpPost.abort();
				try {wifiLock.release();} catch (Exception ignored) {}
				try {wakeLock.release();} catch (Exception ignored) {}
				progressDlg.dismiss();
				// The upload stream is closed only after the request has finished or failed.
				try {inputStream.close();} catch (Exception ignored) {}
			}// run
		}).start();

	}// uploadMemoStep02

	/**
	 * Needs this device's push registration ID for the memo payload. With a null user list it
	 * builds one from the chat users and, when a child is targeted, sends straight away; otherwise
	 * it shows a multi-choice dialog, which on retry lists only the users who failed.
	 */
	private void chooseShareUser(final boolean retry,
			final String memoContentType,
			final long memoContentLength,
			final String memoContentURI,
			List<ChatUser> userList) {

		final String myPushRegistrationID = GCMIntentService
				.getRegistrationID(this);

		// An empty registration ID ends the flow with a message, since it is part of every memo
		// payload.
		if ("".equals(myPushRegistrationID)) {
			toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			finish();
			return;
		}// if

		if (userList == null) {
			// 사용자 목록 가져오기
			final Map<String, ChatUser> chatUserList = Client
					.getChatUserList(this);

			userList = new ArrayList<ChatUser>();
			// Without a target child every chat user is listed; with one, only the user whose
			// userID equals childrenID.
			for (Map.Entry<String, ChatUser> entry : chatUserList.entrySet())
				if (myChildren == null || myChildren.childrenID.equals(entry.getValue().userID))
					userList.add(entry.getValue());

			if (myChildren != null) {
				// The targeted path sends without asking, starting with an empty failure list.
				sendMemo(memoContentType, memoContentLength, memoContentURI, myPushRegistrationID, userList, new ArrayList<ChatUser>());
				return;
			}// if
		}// if

		// 사용자 선택
		final Spanned[] userListDisplay = new Spanned[userList.size()];
		for (int i = 0; i < userList.size(); i++) {
			final ChatUser chatUser = userList.get(i);
			final String itemDisplay = String.format((Locale) null,
					"<small><b>[%s]</b> %s</small>",
					chatUser.userType.displayName(this),
					chatUser.userNickName);
			userListDisplay[i] = Html.fromHtml(itemDisplay);
		}// for

		final List<ChatUser> fUserList = userList;
		// AlertDialog writes each toggle into this array, so the listeners can read the current
		// selection from it.
		final boolean[] checkedItems = new boolean[userListDisplay.length];

		final AlertDialog userListDialog = new AlertDialog.Builder(this)
				.setTitle(Html.fromHtml(getString(retry ? R.string.memo_share_send_retry_title : R.string.memo_share_send_user_choose_title)))
				.setMultiChoiceItems(userListDisplay, checkedItems,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {

								// 하나이상 선택되었는지 여부 확인
								boolean leastOneInvite = false;
								// The positive button is enabled whenever at least one row is
								// checked.
								for (int i = 0; i < checkedItems.length; i++)
									if (checkedItems[i]) {
										leastOneInvite = true;
										break;
									}// if

								// 전송 버튼 Enable 변경
								((AlertDialog) dialog).getButton(
										AlertDialog.BUTTON_POSITIVE)
										.setEnabled(leastOneInvite);
							}// onClick
						})
				.setPositiveButton(retry ? R.string.memo_share_send_retry : R.string.memo_share_send, null)
				.setNegativeButton(R.string.memo_share_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel after a failed round ends the activity; cancel on the
								// first choice returns to the share-method dialog.
								if (retry)
									finish();
								else
									chooseShareMethod();
							}// onClick
						}).setCancelable(false).show();
		topMostDialog = userListDialog;
		
		// getButton works only after show. The button starts disabled, and its own View listener
		// replaces the dialog's handler so it does not dismiss on click; it is dismissed by hand
		// after sending starts.
		userListDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		userListDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final List<ChatUser> sendUserList = new ArrayList<ChatUser>();
						// Checked flags line up with fUserList by index.
						for (int i = 0; i < checkedItems.length; i++)
							if (checkedItems[i]) 
								sendUserList.add(fUserList.get(i));
						sendMemo(memoContentType, memoContentLength, memoContentURI, myPushRegistrationID, sendUserList, new ArrayList<ChatUser>());
						userListDialog.dismiss();
					}// onClick
				});

	}// chooseShareUser

	/**
	 * Sends to the first user in userList, and when that push answers or is cancelled, removes the
	 * user and calls itself again through commonHandler after 100 ms. The lists are shared and
	 * changed across calls, so callers pass fresh ones. When userList is empty it finishes, or
	 * with failures shows the retry dialog: with [A, B], if A fails and B succeeds, the retry
	 * dialog lists only A.
	 */
	private void sendMemo(final String memoContentType,
						  final long memoContentLength,
						  final String memoContentURI,
						  final String myPushRegistrationID,
						  final List<ChatUser> userList,
						  final List<ChatUser> failUserList) {

		if (userList.size() == 0) {

			// 전송 종료
			if (failUserList.size() == 0) {
				toasting(R.string.memo_share_send_finish, Toast.LENGTH_LONG);
				finish();
			} else
				chooseShareUser(true, memoContentType, memoContentLength, memoContentURI, failUserList);

		} else {

			final SharedPreferences pref = getSharedPreferences("pref",
					Context.MODE_PRIVATE);
			final String myNickName = pref.getString("CHAT_NICK_NAME", "");

			// Current time in milliseconds serves as the message ID, both inside the payload and
			// for the push request.
			final long messageID = System.currentTimeMillis();
			final JSONObject memoJSONObject = new JSONObject();
			// Any JSON error is ignored and the payload is sent with the fields set so far.
			try {
				memoJSONObject.put("MESSAGE_ID", messageID);
				memoJSONObject.put("PROCESSOR", "MemoImpl");
				memoJSONObject.put("PERSON_ID", Util.getDeviceID(this));
				memoJSONObject.put("CHAT_NICK_NAME", myNickName);
				memoJSONObject.put("MEMO_CONTENT_TYPE", memoContentType);
				memoJSONObject.put("MEMO_CONTENT_LENGTH", memoContentLength);
				memoJSONObject.put("MEMO_CONTENT_URI", memoContentURI);
				memoJSONObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);
			} catch (Exception ignored) {
			}

			final ChatUser chatUser = userList.get(0);
			final String sendingMessage = String.format((Locale) null, "%s [%s]", getString(R.string.memo_share_send_sending), chatUser.userNickName);
			// Each push shows a progress message naming the recipient; the response listener and
			// the cancel listener both lead to the next recipient.
			PushRequester.getDefault().requestWithProgress(
					messageID,
					"REQUEST_MESSAGE",
					memoJSONObject.toString(),
					this, commonHandler,
					null,
					sendingMessage,
					chatUser.userPushRegistrationID,
					new PushRequester.OnPushResponseListener() {
						@Override
						public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseData) {
							// A recipient counts as failed when the push was not delivered or was
							// delivered with no response.
							if (!deliveryMessage)
								failUserList.add(chatUser);
							else
								if (noResponse) failUserList.add(chatUser);
							// Removing the user shrinks the shared list, so the next call moves on
							// to the following recipient.
							userList.remove(chatUser);
							commonHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									sendMemo(memoContentType, memoContentLength, memoContentURI, myPushRegistrationID, userList, failUserList);
								}// run
							}, 100);
						}// onPushResponse
					},
					null,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the push progress marks this recipient as failed, then
							// continues with the rest.
							failUserList.add(chatUser);
							userList.remove(chatUser);
							commonHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									sendMemo(memoContentType, memoContentLength, memoContentURI, myPushRegistrationID, userList, failUserList);
								}// run
							}, 100);
						}// onCancel
					});

		}// if

	}// sendMemo

	/**
	 * Wakes the device, builds a summary of sender, type and size from the push extras, and shows
	 * a download dialog while a notification ringtone plays; finish releases both.
	 */
	private void receiveMemo(final Intent intent) {

		PushWakeLock.acquireWakeUp(this, true, true, true, true);

		final String personID = intent.getStringExtra("PERSON_ID");
		final String chatNickName_PUSH = (String) Util.iif(Util.IsNull(intent.getStringExtra("CHAT_NICK_NAME"), ""), "", getString(R.string.chat_no_name));
		final String memoContentType = intent.getStringExtra("MEMO_CONTENT_TYPE");
		final long memoContentLength = intent.getLongExtra("MEMO_CONTENT_LENGTH", 0); // bytes
		final String memoContentURI = intent.getStringExtra("MEMO_CONTENT_URI");

		final Map<String, ChatUser> chatUserList = Client.getChatUserList(this);
		final ChatUser chatUser = chatUserList.get(personID);
		// A sender found in the chat user map by PERSON_ID supplies nickname and type; otherwise
		// the nickname from the push is used with type USER.
		final String memoNickName = chatUser != null ? chatUser.userNickName : chatNickName_PUSH;
		final ChatUser.UserType memoUserType = chatUser != null ? chatUser.userType : ChatUser.UserType.USER;

		// Sizes of 1024 bytes or more are shown in whole KB by integer division, so 5000 bytes
		// shows as "4 KB" and 900 as "900 bytes".
		final String memoDispMessage = String.format((Locale) null, "%s : [%s] %s<br/>%s : %s<br/>%s : %s %s",
				getString(R.string.memo_share_receive_send_user),
				memoUserType.displayName(this),
				memoNickName,
				getString(R.string.memo_share_receive_memo_type),
				memoContentType,
				getString(R.string.memo_share_receive_memo_size),
				Long.toString(memoContentLength >= 1024 ? memoContentLength / 1024 : memoContentLength),
				memoContentLength >= 1024 ? "KB" : "bytes");

		topMostDialog = new AlertDialog.Builder(this)
				.setTitle(Html.fromHtml(getString(R.string.memo_share_receive_title)))
				.setMessage(Html.fromHtml(memoDispMessage))
				.setPositiveButton(R.string.memo_share_download,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The first download is never a resume.
								downloadMemo(false, memoContentType, memoContentLength, memoContentURI, false);
							}// onClick
						})
				.setNegativeButton(R.string.memo_share_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}// onClick
						}).setCancelable(false).show();
		// The returned ringtone is kept so finish can stop it.
		ringtone = NotificationCenter.NotifyMode.notify(this);

	}// receiveMemo

	/**
	 * With retry set, it only shows a retry dialog that calls back with retry false. Otherwise it
	 * downloads memoContentURI on a worker thread into Download on external storage, resuming with
	 * a Range header when inheritDownload is set and otherwise picking a free file name.
	 */
	private void downloadMemo(final boolean retry,
							  final String memoContentType,
							  final long memoContentLength,
							  final String memoContentURI,
							  final boolean inheritDownload) {

		if (retry) {

			topMostDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.memo_share_receive_download_title)
					.setMessage(R.string.memo_share_receive_download_fail)
					.setPositiveButton(R.string.memo_share_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry keeps the same inheritDownload value as the failed attempt.
							downloadMemo(false, memoContentType, memoContentLength, memoContentURI, inheritDownload);
						}
					})
					.setNegativeButton(R.string.memo_share_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(false).show();

		} else {

			final WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			final WifiLock wifiLock = wifiManager.createWifiLock("wifilock");
			wifiLock.setReferenceCounted(true);
			PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			final WakeLock wakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
			wifiLock.acquire();
			wakeLock.acquire();

			final Uri memoURI = Uri.parse(memoContentURI);

			final ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDlg.setTitle(R.string.memo_share_receive_download_title);
			progressDlg.setMessage(memoURI.getLastPathSegment());
			progressDlg.setCancelable(true);
			progressDlg.setCanceledOnTouchOutside(false);

			// DownloadFile 생성 및 설정
			final String saveRoot = String.format((Locale) null, "%s/Download", Environment.getExternalStorageDirectory());

			// File.getName strips any directories from the last path segment; String.valueOf turns
			// a missing segment into the text "null".
			final String memoFileName = new File(String.valueOf(Uri.parse(memoContentURI).getLastPathSegment())).getName();
			File tempFile = new File(String.format((Locale) null, "%s/%s", saveRoot, memoFileName));

			// 이어받기가 아니면 중복 파일이름에 대한 처리
			if (!inheritDownload) {
				String fileNameMain;
				String fileNameExt;
				int fileIndex = 1;
				// Taken names get a counter before the extension, so memo.jpg becomes memo(1).jpg,
				// then memo(2).jpg, and so on; after 9999 tries the last candidate is used even if
				// it exists.
				while (tempFile.exists() && fileIndex < 10000) {
					fileNameMain = memoFileName.lastIndexOf(".") < 0 ? memoFileName : memoFileName.substring(0, memoFileName.lastIndexOf("."));
					fileNameExt = memoFileName.lastIndexOf(".") < 0 ? "" : memoFileName.substring(memoFileName.lastIndexOf("."));
					tempFile = new File(String.format((Locale) null, "%s/%s(%d)%s", saveRoot, fileNameMain, fileIndex, fileNameExt));
					fileIndex++;
				}
			}// if
			final File downloadFile = tempFile;
			final HttpGet httpGet = new HttpGet(memoContentURI);
			// 이어받기인 경우 처리
			if (inheritDownload) {
				// Asks only for the bytes not yet saved; with 4096 bytes on disk the header is
				// "bytes=4096-".
				httpGet.setHeader("Range", "bytes=" + downloadFile.length() + "-");
			}

			progressDlg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							httpGet.abort();
						}
					});
			progressDlg.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final DefaultHttpClient httpClient = new DefaultHttpClient();
						httpClient.execute(
								httpGet,
								new ResponseHandler<Object>() {
									@Override
									public Object handleResponse(final HttpResponse response)
											throws ClientProtocolException,
											IOException {
										// 컨텐츠 크기 확인
										long remoteFileLength = memoContentLength;
										try {
											// The response's Content-Length overrides the
											// announced length; when the header is missing or
											// unparsable, the exception is ignored and the
											// announced length stays.
											remoteFileLength = Long.parseLong(response.getFirstHeader("Content-Length").getValue());
										} catch (Exception ignored) {
										}


										// 저장장소에 대한 여유 확인 - 여유 공간의 90% 이상 다운로드를 허용하지 않기 위함...
										final File availableSpaceFile = Environment.getExternalStorageDirectory();
										final StatFs statFs = new StatFs(availableSpaceFile.getPath());
										// Only 90% of free space may be used: with 1,000,000 free
										// bytes, anything over 900,000 is refused. The request is
										// aborted and no retry is posted.
										final float availablePer = ((float) ((long) statFs.getFreeBlocks() * statFs.getBlockSize())) * 0.9F;
										if (availablePer < remoteFileLength) {
											commonHandler.post(new Runnable() {
												@Override
												public void run() {
													toasting(R.string.memo_share_receive_download_no_available_space, Toast.LENGTH_LONG);
												}// run
											});
											// User Abort로 처리
											httpGet.abort();
										} else {
											// 전송시 용량 누적 및 전체 용량 대비
											if (!inheritDownload)
												downloadFile.delete();
											// A fresh download deletes the file first, so this
											// adds 0; on a resume, 4096 bytes on disk plus a
											// 6000-byte Content-Length gives an expected total of
											// 10,096.
											remoteFileLength += downloadFile.length();
											// Progress is counted in kilobytes, keeping large
											// files within int range.
											progressDlg.setMax((int) (remoteFileLength / 1024));

											// 다운로드처리
											if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||  // Range가 없는 경우
													response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) { // Range가 있는경우
												new File(saveRoot).mkdirs();
												FileOutputStream fos = null;
												try {
													// The second argument appends when resuming and
													// truncates otherwise.
													fos = new FileOutputStream(
															downloadFile,
															inheritDownload);
													final byte[] buffer = new byte[1024 * 100];
													final InputStream is = response.getEntity()
															.getContent();
													long sumLength = downloadFile.length();
													long availableLength;
													// Reads in 100 KB chunks until the stream returns -1
													// at its end.
													while ((availableLength = is.read(buffer, 0, buffer.length)) > 0) {
														fos.write(buffer, 0, (int) availableLength);
														sumLength += availableLength;
														final int progressValue = (int) (sumLength / 1024);
														// The maximum grows if more data arrives than was
														// expected.
														if (progressValue > progressDlg.getMax())
															progressDlg
																	.setMax(progressValue);
														progressDlg.setProgress(progressValue);
													}// while

													// Only a total at least as large as expected counts
													// as success; a short stream or an exception falls
													// through to the failure path below.
													if (sumLength >= remoteFileLength) {
														commonHandler
																.post(new Runnable() {
																	@Override
																	public void run() {
																		toasting(String.format((Locale) null,
																											   "%s [%s]",
																							   getString(R.string.memo_share_receive_download_finish),
																											   downloadFile.getName()),
																				Toast.LENGTH_LONG);
																		finish();
																		// 갤러리에 등록해주기
																		try {
																			// The media scanner broadcast makes the saved file
																			// show up in gallery and media apps; errors are
																			// ignored so the viewer step still runs.
																			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(downloadFile)));
																		} catch (Exception ignored) {
																		} catch (Error ignored) {
																		}
																		// 파일을 보여주도록 처리...
																		try {
																			final String fileExtension = MimeTypeMap.getFileExtensionFromUrl(downloadFile.getAbsolutePath());
																			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
																			// If the extension gives no type, Util.getMimeType
																			// is tried, then the announced type in lower case.
																			if (mimeType == null)
																				mimeType = Util.IsNull(Util.getMimeType(MemoActivity.this, Uri.parse(downloadFile.getAbsolutePath())), memoContentType.toLowerCase()).toString();
																			final Intent intent = new Intent(Intent.ACTION_VIEW);
																			intent.setDataAndType(Uri.fromFile(downloadFile), mimeType);
																			startActivity(intent);
																		} catch (Exception e) {
																			e.printStackTrace();
																		}// try
																	}
																});
														return null;
													}
												} catch (final Exception e) {
													e.printStackTrace();
												} finally {
													try {
														fos.close();
													} catch (Exception ignored) {
													}// try
												}// try
											}// if
											// 오류 또는 종료하기
											if (!httpGet.isAborted())
												commonHandler.post(new Runnable() {
													@Override
													public void run() {
														toasting(R.string.memo_share_receive_download_fail,
																Toast.LENGTH_LONG);
														// On failure the partial file is deleted before the
														// retry dialog is posted.
														downloadFile.delete();
														downloadMemo(true, memoContentType, memoContentLength, memoContentURI, inheritDownload);
													}// run
												});
											httpGet.abort();

										}// if
										return null;
									}// handleResponse
								});
					} catch (final Exception e) {
						// Network errors and user cancels land here; isAborted picks the abort or
						// failure message.
						e.printStackTrace();
						commonHandler
								.post(new Runnable() {
									@Override
									public void run() {
										toasting(httpGet.isAborted() ?
														R.string.memo_share_receive_download_abort :
														R.string.memo_share_receive_download_fail,
												Toast.LENGTH_LONG);
										downloadFile.delete();
										downloadMemo(true, memoContentType, memoContentLength, memoContentURI, inheritDownload);
									}// run
								});
					}// try
					// Runs after every outcome: the connection is aborted, both locks are released
					// and the progress dialog is closed.
					httpGet.abort();
					try {wifiLock.release();} catch (Exception ignored) {}
					try {wakeLock.release();} catch (Exception ignored) {}
					progressDlg.dismiss();
				}// run
			}).start();

		}// if

	}// downloadMemo

}// MemoActivity
