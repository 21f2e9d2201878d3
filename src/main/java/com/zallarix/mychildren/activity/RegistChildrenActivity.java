/*
 * Registers a child device with this parent device by exchanging push registration IDs over one of
 * several channels: the device itself, a scanned QR code, a UDP broadcast scan on the local
 * network, SMS, or a KakaoLink message. Every channel ends the same way. A RegistParentImpl
 * request goes through PushRequester to the child's push ID, and the returned CHILDREN_ID is saved
 * with Helper.addChildren together with the name, phone number, shrunken profile image and push
 * ID. The SMS and KakaoTalk channels take two steps: a random four-digit code goes out with the
 * parent's push ID, a broadcast receiver stores the child's reply push ID as the finish button's
 * tag, and the finish handler compares the typed code with the code kept as the code field's tag.
 * When launched with intent data, the activity instead plays the child side of the KakaoTalk link:
 * it sends the code back to the parent and closes.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.zxing.client.android.CaptureActivity;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.zallarix.mychildren.Constants;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.PushRequester.OnPushResponseListener;
import com.zallarix.mychildren.WakeAlert;
import com.zallarix.mychildren.contents.MyChildren.ItsMe;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.Base64;
import com.zallarix.mychildren.util.Util;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 자녀 등록을 처리하는 액티비티
 * @see CommonActivity
 * @see Constants
 */
public class RegistChildrenActivity extends CommonActivity implements Constants
{	
	/**
	 * RegistChildrenActivity 를 Create 할때 호출되는 메서드이다
	 * @param savedInstanceState 인스턴스 상태 정보
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// 기본 처리
		super.onCreate(savedInstanceState);

		// The layout is set before either branch, even though the link-handling branch finishes
		// without using any views.
		setContentView(R.layout.regist_children_activity);

	    // 카카오톡 프로토콜 수신 체크
	    if(getIntent().getData() != null) {
	    	
	    	// Any failure while parsing the link or sending is caught and printed, for example too
	    	// few path segments, bad Base64 or a JSON error, and the activity still finishes
	    	// below.
	    	try {
	    	
	    		Uri uri = getIntent().getData();

	    		// A link opened from KakaoTalk carries the real registration URI Base64-encoded in
	    		// the execparamkey1 query parameter, as built in onRegistChildrenKakaoTalk; any
	    		// other URI is used as it is.
	    		if(getString(R.string.kakaolink_host).equalsIgnoreCase(uri.getHost())) {
		    		String encodedParam = uri.getQueryParameter("execparamkey1");
		    		String decodedParam = new String(Base64.decode(encodedParam));
		    		// For a registration URI whose path is /regist/0042/<parentPushID>,
		    		// getPathSegments yields [regist, 0042, parentPushID], so index 1 is the code
		    		// and index 2 the parent's push ID; a shorter path throws into the catch.
		    		uri = Uri.parse(decodedParam);
	    		}
				
				// 정보 추출
	    		List<String> paths = uri.getPathSegments();
	    		
	    		// 인증번호 추출
	    		String certNumber = paths.get(1);
	    		
	    		// 부모 푸시아이디 추출
	    		String parentPushRegistrationID = paths.get(2);
				
				// 푸시 아이디 추출
				String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
				// Nothing is sent when this device has no push ID yet, or when its own ID equals
				// the one in the link, which happens when the link is opened on the device that
				// sent it. The message carries this device's ID under
				// CHILDREN_PUSH_REGISTRATION_ID, the same name as the extra read by the
				// parent-side receivers below.
				if("".equals(myPushRegistrationID) == false &&
					myPushRegistrationID.equalsIgnoreCase(parentPushRegistrationID) == false)
				{
					// 메시지 데이터 생성
					JSONObject jsonObject = new JSONObject();
					
					// 데이터 처리기 설정
					jsonObject.put("PROCESSOR", "RegistChildrenImpl");

					// 필수 설정값 지정
					jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);

					// 인증번호 지정
					jsonObject.put("CHILDREN_REGIST_CERT_NUMBER", certNumber);
					
					// 푸시아이디 지정
					jsonObject.put("CHILDREN_PUSH_REGISTRATION_ID", myPushRegistrationID);
					
					// 데이터 전송
					GCMIntentService.deliveryMessage(this, String.valueOf(System.currentTimeMillis()), "REQUEST_MESSAGE", jsonObject, parentPushRegistrationID);

					// 원격 정보를 화면에 표시
					Intent intent = new Intent(this, WakeAlert.class);
					// WakeAlert shows the code on this device with a ringtone and without
					// auto-dismiss, so it stays on screen; it is the same four-digit code the
					// parent must type in the certification field.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					intent.putExtra("msg", String.format((Locale) null, getString(R.string.regist_cert_number_format), certNumber));
					intent.putExtra("ringtonePlay", true);
					intent.putExtra("autoDismiss", false);
					startActivity(intent);
				}
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    	}

	    	// Finishing outside the try means a link launch never shows the registration screen,
	    	// whether the send succeeded, was skipped or failed.
	    	finish();
	    }
	    
	    // 일반적인 경우의 초기화
	    else {
	    
	    	//////////////////////////
			// AD MOB 등록
			//////////////////////////
	
			// AdView 를 동적으로 생성한다.
			AdView adView = new AdView(this);
			// The banner is created in code and becomes the first child of layoutADMOB; onDestroy
			// depends on it being child 0 to find and destroy it.
			adView.setAdSize(AdSize.BANNER);
	
			// AdUnitId 를 설정한다.
			adView.setAdUnitId(getResources().getString(R.string.my_ad_unit_id));
	
			// Reference LinearLayout.
			LinearLayout layoutADMOB = (LinearLayout)findViewById(R.id.layoutADMOB);
	
			// ADMOB 뷰를 추가한다.
			layoutADMOB.addView(adView);
	
			// 광고 요청을 전송한다.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// Ads are requested only on Gingerbread or later; on older systems the view is
				// added but never loaded.
				AdRequest.Builder builder = new AdRequest.Builder();
				AdRequest request = builder.build();
				adView.loadAd(request);
			}

			//////////////////////////
			// 자녀 본인 등록 처리
			//////////////////////////
			
			// 본인 등록 모드인지 체크
			boolean selfRegist = getIntent().getBooleanExtra("SELF_REGIST", false);
			
			// 본인 등록 모드인 경우 자녀 본인인 경우로 처리
			if(selfRegist) {
				// SELF_REGIST registers this same device as a child, and the request goes to its
				// own push ID. The name and phone fields are filled before doRegistFinish runs
				// because its success path reads those fields to store them.
				String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
				String parentPhoneNumber = "";
				TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
				try {
					// 자신의 전화번호를 설정한다.
					// 전화번호를 얻을 수 없는 단말에서는 예외가 발생할 수 있으므로 무시한다.
					parentPhoneNumber = tm.getLine1Number();
				}
				catch(Exception e) {
				}

				// 자녀이름/전화번호를 지정한다.
				// 자녀모드는 SELF 로 처리한다.
		   		EditText edtChildrenName = (EditText)findViewById(R.id.edtChildrenName);
		  		// The variable named parentPhoneNumber holds this device's own line number, which
		  		// becomes the phone number stored for the self entry.
		  		EditText edtChildrenTel = (EditText)findViewById(R.id.edtChildrenTel);
				edtChildrenName.setText("SELF");
				edtChildrenTel.setText(parentPhoneNumber);
				
				// 즉시 등록 요청 메시지를 전달한다.
				doRegistFinish(myPushRegistrationID);
			}

			//////////////////////////
			// 자녀 본인 등록 처리 완료
			//////////////////////////

			//////////////////////////
			// 자녀 본인 등록 보기/숨김 처리
			//////////////////////////

			// 자녀 본인 등록 보기/숨김 처리
			boolean selfRegistered = Helper.getChildren(this, Util.getDeviceID(this)) != null;
	  		// Helper.getChildren is looked up with this device's own ID. A non-null result means
	  		// the device is already stored as its own child, so the self-mode section is hidden.
	  		findViewById(R.id.layoutSelfModeContainer).setVisibility(selfRegistered ? View.GONE : View.VISIBLE);
	
			//////////////////////////
			// 자녀 본인 등록 보기/숨김 처리 완료
			//////////////////////////
	    }
	}

	/**
	 * 현재 액티비티 종료시 호출되는 메서드이다
	 */
	@Override
	protected void onDestroy()
	{
		// Reference LinearLayout.
		LinearLayout layoutADMOB = (LinearLayout)findViewById(R.id.layoutADMOB);
		// If the layout holds no ad view, adView is null and destroy throws; the empty catch
		// absorbs that, so super.onDestroy always runs.
		AdView adView = (AdView)(layoutADMOB == null ? null : layoutADMOB.getChildAt(0));
		try { adView.destroy(); } catch(Exception e) {}
		
		super.onDestroy();
	}

	/**
	 * 갤러리/QR 코드 리더 실행 후에 호출되는 메서드이다
	 * @param requestCode 요청 코드
	 * @param resultCode 결과 코드
	 * @param data 반환값
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any failure in the gallery result, such as a missing result intent or an unreadable
		// file, is caught and printed, and the image already shown stays unchanged.
		if(requestCode == REQUEST_CODE_IS_GET_PROFILE_IMAGE) {
			try {
				// 선택된 이미지 URI 추출
				Uri imageUri = data.getData();

				// 이미지를 추출한다.
				String filePath = Util.getPath(this, imageUri);
				// The picked file is decoded down-sampled with the arguments 120, 90 and
				// ARGB_4444, then rotated by its EXIF orientation. The ImageView then holds the
				// only copy of the image, which the registration success path reads back.
				Bitmap profileImage = Util.decodeImageWithSampling(filePath, 120, 90, Bitmap.Config.ARGB_4444);
				
				// 회전상태 고려
				int orientation = Util.GetExifOrientation(filePath);
				profileImage = Util.GetRotatedBitmap(profileImage, orientation);
				
				// 이미지뷰에 표시
				ImageView imgProfileImage = (ImageView)findViewById(R.id.imgProfileImage);
				imgProfileImage.setImageBitmap(profileImage);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else if(requestCode == REQUEST_CODE_IS_QRCODE_READER) {
			// Only a successful scan is used. SCAN_RESULT is parsed as a URI whose push_id query
			// parameter is the child's push ID; a missing or empty parameter leaves the screen as
			// it is.
			if(resultCode == RESULT_OK) {
				try {
					// 추출한 스캔 결과를 URI 로 변환한다.
					Uri uriResultText = Uri.parse(data.getStringExtra("SCAN_RESULT"));

					// 추출된 URI 에서 푸시 아이디를 추출한다.
					String pushID = uriResultText.getQueryParameter("push_id");

					// 정상 처리 여부 체크
					if(pushID != null && "".equals(pushID) == false) {
						doRegistFinish(pushID);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/////////////////////////////////
	// 이벤트 처리부분
	/////////////////////////////////
	
	/**
	 * 뒤로가기 버튼 클릭시 호출되는 이벤트 처리 메서드
	 * @param view 클릭 대상 뷰
	 */
	public void onBack(View view)
	{
		// Finishing without setResult leaves the default cancelled result for the caller.
		finish();
	}
	
	/**
	 * 프로필 이미지의 클릭 처리
	 * @param view 클릭 대상 뷰
	 */
	public void onProfileImage(View view)
	{
		// 컨텐츠 선택용 Intent 객체 생성
		// 이미지 컨텐츠를 갤러리에서 선택하도록 한다.
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType(String.format((Locale) null, "%s/*", "image"));

		// 갤러리를 실행한다.
		startActivityForResult(i, REQUEST_CODE_IS_GET_PROFILE_IMAGE);
	}
	
	/**
	 * 자녀 본인을 등록할 경우에 대한 클릭 처리
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistChildrenSelfMode(View view)
	{
		// Each Mode handler flips its section between VISIBLE and GONE, so a second tap hides it
		// again; a section that was INVISIBLE counts as not visible and becomes VISIBLE.
		View layoutSelfMode = findViewById(R.id.layoutSelfMode);
		layoutSelfMode.setVisibility(layoutSelfMode.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * 자녀 본인을 등록할 경우에 대한 클릭 처리
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistChildrenSelf(View view)
	{
		// 자녀이름을 추출한다.
  		EditText edtChildrenName = (EditText)findViewById(R.id.edtChildrenName);
  		// The name is required even though only push IDs travel, because doRegistFinish stores the
  		// name field with the child record on success.
  		String childrenName = edtChildrenName.getText().toString();

  		// 유효성 검사
		if("".equals(childrenName)) {
			toasting(R.string.regist_input_children_name, Toast.LENGTH_LONG);
		}
		else {
	 		// 푸시 아이디를 추출한다.
			String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
			// An empty push ID blocks the request, because it is sent as
			// REQUESTER_PUSH_REGISTRATION_ID and in this path is also the target.
			if("".equals(myPushRegistrationID)) {
				// 푸시 아이디 없음 경고창 표시

				toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			}
			else {
				// 자녀 본인을 등록하는 경우에 대해 등록 요청을 전송한다.
				doRegistFinish(myPushRegistrationID);
			}
		}
	}
	
	/**
	 * QR 코드로 등록하는 방법을 적용했을 경우에 대한 클릭 처리
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistChildrenQRCodeMode(View view)
	{
		// Same show/hide toggle as the other Mode handlers, applied to the QR section.
		View layoutQRCodeMode = findViewById(R.id.layoutQRCodeMode);
		layoutQRCodeMode.setVisibility(layoutQRCodeMode.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * QR 코드로 등록했을 경우에 대한 클릭 처리
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistChildrenQRCode(View view)
	{
		// 자녀이름을 추출한다.
  		EditText edtChildrenName = (EditText)findViewById(R.id.edtChildrenName);
  		String childrenName = edtChildrenName.getText().toString();

  		// 유효성 검사
		if("".equals(childrenName)) {
			toasting(R.string.regist_input_children_name, Toast.LENGTH_LONG);
		}
		else {
	 		// 푸시 아이디를 추출한다.
			String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
			// The push ID is checked before scanning even though the scan supplies the target,
			// because doRegistFinish sends this device's ID as the requester.
			if("".equals(myPushRegistrationID)) {
				// 푸시 아이디 없음 경고창 표시

				toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			}
			else {
				// CaptureActivity returns its scan under REQUEST_CODE_IS_QRCODE_READER, which
				// onActivityResult turns into a doRegistFinish call.
				Intent intent = new Intent(this, CaptureActivity.class);
				startActivityForResult(intent, REQUEST_CODE_IS_QRCODE_READER);
			}
		}
	}

	/**
	 * 근거리 Wifi로 등록하는 방법을 적용했을 경우에 대한 클릭 처리
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistChildrenWifiMode(View view)
	{
		// Same toggle, applied to the Wi-Fi section.
		View layoutWifiMode = findViewById(R.id.layoutWifiMode);
		layoutWifiMode.setVisibility(layoutWifiMode.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * 근거리 Wifi를 통해 등록하는 경우으로 UDP 통신을 이용한다.
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistChildrenWifi(View view)
	{
		// 자녀이름을 추출한다.
  		EditText edtChildrenName = (EditText)findViewById(R.id.edtChildrenName);
  		// As in the other modes, the name is checked here because the success path stores it, not
  		// because the scan uses it.
  		String childrenName = edtChildrenName.getText().toString();

  		// 유효성 검사
		if("".equals(childrenName)) {
			toasting(R.string.regist_input_children_name, Toast.LENGTH_LONG);
		}
		else {
	 		// 푸시 아이디를 추출한다.
			String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
			if("".equals(myPushRegistrationID)) {
				// 푸시 아이디 없음 경고창 표시
				toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			}
			else {
				// The device ID is captured as final so the scanning thread can skip replies that
				// carry this device's own ID.
				final String parentID = Util.getDeviceID(this);
		  		
				// Nothing is scanned until the user confirms; the negative button only closes the
				// dialog.
				new AlertDialog.Builder(this)
				.setMessage(R.string.inform_regist_children_wifi_confirm)
				.setPositiveButton(R.string.regist_children_wifi_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// 대기창 표시
						final SimpleProgress simpleProgress = new SimpleProgress(commonHandler, null, getString(R.string.wait_message), true, true, null);
						// The scan starts only in the show callback, so the wait dialog already
						// exists when the thread attaches its dismiss listener.
						simpleProgress.show(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialog)
							{
								// itsMeList is filled only by the worker thread and read only in
								// the runnable that thread posts after its receive loop ends.
								final ArrayList<ItsMe> itsMeList = new ArrayList<ItsMe>();
								new Thread(new Runnable() {
									@Override
									public void run()
									{
										DatagramSocket socket = null;
										try {
										    // Binds UDP port 19999 with broadcast enabled and a
										    // 10-second receive timeout. If the port is already
										    // bound, the constructor throws and the thread goes
										    // straight to posting an empty result.
										    socket = new DatagramSocket(19999);
										    socket.setBroadcast(true);
										    socket.setSoTimeout(10 * 1000);
										    
											final DatagramSocket fSocket = socket;
											// Dismissing the wait dialog closes the socket. A
											// receive that is blocked at that moment then throws,
											// which ends the scan early through the catch below.
											simpleProgress.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(DialogInterface dialog)
												{
													simpleProgress.hide();
													try {
														fSocket.close();
													}
													catch(Exception e) {
													} 
												}
											});
									
											// 현재시간을 추출한다.
											// 10초동안 수신 대기를 하기위해 사용한다.
											long messageID = System.currentTimeMillis();

										    // 수신시작
											while(System.currentTimeMillis() - messageID < 10 * 1000) {
												
												// 수신용 버퍼를 지정한다.
												byte[] message = new byte[1024];
												// The loop runs until 10 seconds have passed since
												// the start time kept in messageID. A receive that
												// waits past the socket timeout throws, which also
												// leaves the loop through the catch. Each pass uses
												// a fresh zeroed 1024-byte buffer.
												DatagramPacket packet = new DatagramPacket(message, message.length);
												
												// 수신 대기
												socket.receive(packet);

												// 정보를 추출한다.
												String rcvString = new String(packet.getData()).replaceAll("\0","");
												// The datagram is read as default-charset text with
												// the NUL padding stripped, then parsed as a URI
												// whose query holds children_id, model, number and
												// push_id; absent parameters come back null.
												Uri uri = Uri.parse(rcvString);
										  		String childrenID = uri.getQueryParameter("children_id");
										  		String model = uri.getQueryParameter("model");
										  		String number = uri.getQueryParameter("number");
										  		String pushID = uri.getQueryParameter("push_id");
										  		ItsMe itsMe = new ItsMe();
										  		itsMe.childrenID = childrenID;
										  		itsMe.model = model;
										  		itsMe.number = number;
										  		itsMe.pushID = pushID;
										  		// A reply is skipped when its children_id equals
										  		// this device's own ID, or when the list already
										  		// contains ItsMe.valueOf(childrenID). A null
										  		// children_id makes the equals test false, so that
										  		// entry is kept.
										  		if(parentID.equals(childrenID) == false &&
										  			itsMeList.contains(ItsMe.valueOf(childrenID)) == false) {
			  										itsMeList.add(itsMe);										  			
										  		}
											}
										}
										catch(Exception e) {
											// Timeouts, a closed socket and parse errors all land
											// here; entries gathered before the exception are kept
											// and still offered.
											e.printStackTrace();
										}
										finally {
											try {
												socket.close();
											}
											catch(Exception e) {
											}
										}
										
										// Results return to the UI thread through the root view.
										// The list is offered only if the wait dialog is still
										// showing, so a cancelled scan shows nothing.
										getRootView().post(new Runnable() {
											@Override
											public void run()
											{
												// 정보를 취득했다면 취득된 정보를 표시하여 선택할 수 있도록 한다.
												if(simpleProgress.isShowing()) {
													if(itsMeList.size() != 0) {
														String[] itsMeDisp = new String[itsMeList.size()];
														for(int i = 0 ; i < itsMeList.size();i++) {
															String number = Util.IsNull(itsMeList.get(i).number, "").toString();
															// Each row shows the model above the number in
															// brackets; a null or empty number is shown as the
															// none_children_tel text instead.
															itsMeDisp[i] = String.format((Locale) null, "%s\n(%s)", itsMeList.get(i).model, "".equals(number) ? getString(R.string.none_children_tel) : number);
														}
														
														// 선택할 수 있도록 처리한다.
														new AlertDialog.Builder(RegistChildrenActivity.this)
														.setItems(itsMeDisp, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which)
															{
																// 선택된 자녀에게 등록 요청을 전송한다.
																final ItsMe itsMe = itsMeList.get(which);
																// The chosen index maps straight back to itsMeList
																// because itsMeDisp was built in the same order; the
																// request goes to that child's push_id.
																doRegistFinish(itsMe.pushID);
															}
														})
														.show();
													}
													else {
														toasting(R.string.none_children_wifi_zone, Toast.LENGTH_LONG);
													}
												}
												// The wait dialog is hidden in every case, after the
												// list or the empty-zone toast has been raised.
												simpleProgress.hide();
											}
										});
									}
								}).start();
							}
						});
						// This toast appears as soon as the wait dialog is requested, while the
						// scan runs behind it.
						toasting(R.string.inform_children_wifi_zone_wait, Toast.LENGTH_LONG);
					}
				})
				.setNegativeButton(R.string.regist_children_wifi_cancel, null)
				.show();
			}
		}
	}

	/**
	 * 문자 메시지를 이용하여 등록하는 경우
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistChildrenSmsMode(View view)
	{
		View layoutSmsMode = findViewById(R.id.layoutSmsMode);
		layoutSmsMode.setVisibility(layoutSmsMode.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * 문자를 이용하여 등록할 경우에 대한 클릭 처리
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistChildrenSms(View view)
	{
		// 자녀이름을 추출한다.
  		EditText edtChildrenName = (EditText)findViewById(R.id.edtChildrenName);
  		EditText edtChildrenTel = (EditText)findViewById(R.id.edtChildrenTel);
  		final String childrenName = edtChildrenName.getText().toString();
  		// Dashes are removed because the number is used as the SMS destination and later stored,
  		// e.g. "12-34" becomes "1234"; both name and number are required here.
  		final String childrenTel = edtChildrenTel.getText().toString().replaceAll("-", "");
		if("".equals(childrenName) || "".equals(childrenTel)) {
			toasting(R.string.regist_input_children_info, Toast.LENGTH_LONG);
		}
		else {
	 		// 푸시 아이디를 추출한다.
			final String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
			if("".equals(myPushRegistrationID)) {
				// 푸시 아이디 없음 경고창 표시

				toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			}
			else {
				new AlertDialog.Builder(this)
				.setMessage(R.string.inform_regist_children_sms_confirm)
				.setPositiveButton(R.string.regist_children_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// 자녀 응답 대기 준비
						findViewById(R.id.btnRegistFinish).setTag(null);
						// The finish button's tag is cleared first, so an ID left from an earlier
						// attempt cannot pass the check in onRegistFinishSms; only the receiver
						// below sets it.
						final SimpleProgress simpleProgress = new SimpleProgress(commonHandler, null, getString(R.string.wait_message), true, true, null);
						final BroadcastReceiver registChildrenReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent)
							{
								String childrenPushRegistrationID = intent.getStringExtra("CHILDREN_PUSH_REGISTRATION_ID"); 
								findViewById(R.id.btnRegistFinish).setTag(childrenPushRegistrationID);
								simpleProgress.hide();											
							}
						};
						// The receiver is registered before the dialog shows and before any SMS is
						// sent, so a reply cannot arrive before anything listens. It stores the
						// child's push ID as the finish button's tag and hides the wait. The
						// dismiss listener unregisters it, and its catch absorbs a repeated
						// unregister.
						registerReceiver(registChildrenReceiver, new IntentFilter("android.intent.action.mychildren.registchildren"));
						// Cancelling the wait clears the tag, so the finish step reports no
						// response.
						simpleProgress.setCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// 대기를 취소할 경우 푸시아이디 삭제 처리
								findViewById(R.id.btnRegistFinish).setTag(null);
							}
						});
						simpleProgress.setDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								try {
									unregisterReceiver(registChildrenReceiver);										
								}
								catch(Exception e) {}
							}
						});
						// The code comes from SecureRandom.nextInt(9999), so it ranges from 0 to
						// 9998, and it is zero-padded to four digits for both the tag and the SMS;
						// e.g. 42 becomes "0042". onRegistFinishSms compares strings, so the
						// leading zeros must be typed.
						simpleProgress.show(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialog)
							{
								// 4자리 난수를 생성한다.
								// 등록 완료 시 확인하기 위해 인증번호 입력란에 태그로 저장한다.
								final int certNumber = new SecureRandom().nextInt(9999);
								((EditText)findViewById(R.id.edtCertNumber)).setTag(String.format((Locale) null, "%04d", certNumber));
								
								// 등록 확인 버튼 보이기 처리 및 등록 버튼 감추기 처리
								findViewById(R.id.btnRegistChildren).setVisibility(View.GONE);
								// The register button is hidden and the certification section with
								// the code field and finish button is shown before sending starts.
								findViewById(R.id.layoutCertification).setVisibility(View.VISIBLE);
								
								// 비동기 처리로 요청한다.
								new Thread(new Runnable() {
									// The parent's push ID is split into 41-character chunks, one
									// per SMS, and messageCount is a ceiling division. For
									// example, a 162-character ID gives (162 + 40) / 41 = 4
									// messages, covering characters 0-40, 41-81, 82-122 and
									// 123-161, where the last substring is cut at the ID's length.
									// The caller already rejected an empty ID.
									@Override
									public void run()
									{
										// 푸시 아이디를 41자 단위로 분할하여 여러 메시지로 전달한다.
										final int messageCount = (myPushRegistrationID.length() + 40) / 41;

										// SMS를 보낸다.
										SmsManager smsManager = SmsManager.getDefault();
								    	
										// 발송/수신 결과 통지용 인텐트
										PendingIntent anythingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("android.intent.action.mychildren.anything"), 0);
										
										// Each SMS carries a header with the part number and
										// total, the four-digit code on its own line, then the
										// chunk. The same PendingIntent is passed for both the
										// sent and the delivered notices.
										if(smsManager != null) {
											// After each part the thread sleeps three seconds,
											// then posts the progress text to the wait dialog's
											// txtMessage view on the UI thread; the update is
											// skipped once the dialog is gone.
											try {
												// SMS 전송
										    	for(int i = 0; i < messageCount; i++) {
													
													// 메시지 생성
													String message = String.format((Locale) null, "%s %d/%d]\n%04d\n%s",
															"[MyChildren(reg)",
															(i + 1),
															messageCount,
															certNumber,
															myPushRegistrationID.substring(i * 41, Math.min(myPushRegistrationID.length(), (i + 1) * 41)));
													
													// SMS 전송
													smsManager.sendTextMessage(childrenTel, null, message, anythingIntent, anythingIntent);
													
													// 3초간 대기한다.
													try { Thread.sleep(3000); } catch(Exception e) {}
													
													// 상태 메시지 표시
													final String statusMessage = String.format((Locale) null, getString(R.string.regist_sms_deliverying), (i + 1), messageCount);
													getRootView().post(new Runnable() {
														@Override
														public void run()
														{
															if(simpleProgress.getDialog() != null) {
																TextView txtMessage = (TextView)simpleProgress.getDialog().findViewById(R.id.txtMessage);
																txtMessage.setText(statusMessage);
															}
														}
													});
										    	}

												// 자녀측의 응답을 기다림을 표시한다.
												getRootView().post(new Runnable() {
													// After the last part the text switches to waiting
													// for the child's reply. The dialog stays up until
													// the receiver hides it or the user cancels.
													@Override
													public void run()
													{
														if(simpleProgress.getDialog() != null) {
															TextView txtMessage = (TextView)simpleProgress.getDialog().findViewById(R.id.txtMessage);
															txtMessage.setText(R.string.regist_sms_response_waiting);
														}
													}
												});
											}
											catch(Exception e) {
												// A send failure stops at the failing part, shows
												// the delivery-failure toast and hides the wait,
												// which unregisters the receiver through the dismiss
												// listener. The inner catch absorbs anything those
												// calls throw.
												e.printStackTrace();
												
												try {
													// 오류 메시지를 표시한다.
													toasting(R.string.emergency_message_delivery_fail , Toast.LENGTH_LONG);
													simpleProgress.hide();												
												} catch(Exception ee) {}
											}
										}
										else {
											// SmsManager.getDefault() returning null is handled
											// the same way as a send failure.
											try {
												// 오류 메시지를 표시한다.
												toasting(R.string.emergency_message_delivery_fail , Toast.LENGTH_LONG);
												simpleProgress.hide();
											} catch(Exception e) {}
										}
									}
								}).start();
							}
						});
					}
				})
				.setNegativeButton(R.string.regist_children_cancel, null)
				.show();
			}
		}
	}

	/**
	 * 문자를 통해 등록하는 경우 최종 등록 처리에 대한 클릭 처리
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistFinishSms(View view)
	{
		// Only the registration receiver sets this tag, so null means no child has answered yet.
		// The typed code must equal the stored tag exactly as text, e.g. "0042", not "42".
		if(view.getTag() == null) {
			toasting(R.string.regist_children_no_response, Toast.LENGTH_LONG);
		}
		else {
			EditText edtCertNumber = (EditText)findViewById(R.id.edtCertNumber);
			String certNumber = edtCertNumber.getText().toString();
			String verifyNumber = edtCertNumber.getTag().toString();
	
			// 인증번호를 확인한다.
			if(certNumber.equals(verifyNumber) == false) {
				// 인증번호가 유효하지 않음을 메시지로 표시
				toasting(R.string.regist_invalid_cert_number, Toast.LENGTH_LONG);
			}
			else {
				// The payload matches doRegistFinish, but the target is the push ID taken from the
				// button tag. messageID is the current time in milliseconds and is passed to
				// PushRequester as the request ID as well.
				try {
			 		long messageID = System.currentTimeMillis();
					String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
					String parentID = Util.getDeviceID(this);
					
					// 등록에 필요한 정보 추출
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("MESSAGE_ID", messageID);
					jsonObject.put("PROCESSOR", "RegistParentImpl");
					jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);
					jsonObject.put("PARENT_ID", parentID);
			
					final String childPushRegistrationID = view.getTag().toString();
					String message = jsonObject.toString();
					// The listener gets one of three outcomes: not delivered, delivered without a
					// reply, or a reply whose JSON holds CHILDREN_ID. The two failure toasts are
					// posted to the root view so they run on the UI thread.
					PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, this, commonHandler, childPushRegistrationID, new OnPushResponseListener() {
						@Override
						public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString)
						{
							if(deliveryMessage == false) {
								// 실패 메시지 표시
								getRootView().post(new Runnable() {
									@Override
									public void run()
									{
										toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
									}
								});
							}
							else if(noResponse) {
								// 실패 메시지 표시
								getRootView().post(new Runnable() {
									@Override
									public void run()
									{
										toasting(R.string.no_response, Toast.LENGTH_LONG);
									}
								});
							}
							else {
								try {
									// 반환된 자녀아이디를 추출한다.
									JSONObject jsonObject = new JSONObject(responseString);
									// getString throws when CHILDREN_ID is missing, which skips
									// saving and leaves the activity open.
									String childrenID = jsonObject.getString("CHILDREN_ID");

							   		EditText edtChildrenName = (EditText)findViewById(R.id.edtChildrenName);
							  		EditText edtChildrenTel = (EditText)findViewById(R.id.edtChildrenTel);
							  		String childrenName = edtChildrenName.getText().toString();
							  		String childrenTel = edtChildrenTel.getText().toString().replaceAll("-", "");
							  		String profileImageEncoded;
						  			// The image is taken back from the ImageView, written to PNG,
						  			// re-decoded down-sampled with 120, 90 and ARGB_4444, written
						  			// to PNG again and Base64-encoded; PNG ignores the quality
						  			// value 70. If the view holds no BitmapDrawable, the cast or
						  			// getBitmap call throws and an empty string is stored instead.
						  			try {
										// 이미지를 추출한다.
										ImageView imgProfileImage = (ImageView)findViewById(R.id.imgProfileImage);
										BitmapDrawable drawable = ((BitmapDrawable)imgProfileImage.getDrawable());
										Bitmap _bitmapProfileImage = drawable.getBitmap();
										ByteArrayOutputStream _stream = new ByteArrayOutputStream();
										_bitmapProfileImage.compress(CompressFormat.PNG, 70, _stream);
										
										byte[] _bitmapBuffer = _stream.toByteArray();
										Bitmap bitmapProfileImage = Util.decodeImageWithSampling(_bitmapBuffer, 0, _bitmapBuffer.length, 120, 90, Bitmap.Config.ARGB_4444);
										
										// 이미지를 압축해서 저장한다.
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										bitmapProfileImage.compress(CompressFormat.PNG, 70, stream);
										profileImageEncoded = Base64.encodeBytes(stream.toByteArray());
									} catch(Exception e) {
										e.printStackTrace();
										profileImageEncoded = "";
									}
						  			
						  			// 데이터베이스에 등록 정보 저장
									Helper.addChildren(RegistChildrenActivity.this, childrenID, profileImageEncoded, childrenName, childrenTel, childPushRegistrationID);
									
									// 정상완료를 표시한다.
									toasting(R.string.regist_children_finish_message, Toast.LENGTH_LONG);
									
									// 등록 완료 후 액티비티 종료
									setResult(RESULT_OK);
									// RESULT_OK tells the caller a child was saved; every other
									// exit from this screen leaves the default cancelled result.
									finish();
								}
								catch(Exception e) {
									// A malformed reply or a storage failure is only printed, and
									// the activity stays open without a toast.
									e.printStackTrace();
								}
							}
						}
					}, null);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 카카오톡을 이용하여 등록하는 경우
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistChildrenKakaoTalkMode(View view)
	{
		// 카카오톡 설치 여부 체크
		String message = String.format((Locale) null, "kakaolink://sendurl?msg=msg&url=url&appid=appid&appver=appver");
		// The URI is never launched. It only tests whether any installed app resolves the
		// kakaolink scheme, and with none the section stays closed.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		if(list.size() == 0) {
			// 설치후 이용하라는 메시지 표시
			toasting(R.string.regist_children_kakaotalk_not_install, Toast.LENGTH_LONG);
		}
		else {
			View layoutKakaoTalkMode = findViewById(R.id.layoutKakaoTalkMode);
			layoutKakaoTalkMode.setVisibility(layoutKakaoTalkMode.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * 카카오톡으로 등록할 경우에 대한 클릭 처리
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistChildrenKakaoTalk(View view)
	{
		// 자녀이름을 추출한다.
  		EditText edtChildrenName = (EditText)findViewById(R.id.edtChildrenName);
  		// Same name and push-ID checks as the SMS flow, because the finish step stores the name.
  		String childrenName = edtChildrenName.getText().toString();

  		// 유효성 검사
		if("".equals(childrenName)) {
			toasting(R.string.regist_input_children_name, Toast.LENGTH_LONG);
		}
		else {
	 		// 푸시 아이디를 추출한다.
			final String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
			if("".equals(myPushRegistrationID)) {
				// 푸시 아이디 없음 경고창 표시

				toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			}
			else {
				// 컨펌창 표시
				new AlertDialog.Builder(this)
				.setMessage(R.string.inform_regist_children_kakaotalk_confirm)
				.setPositiveButton(R.string.regist_children_kakaotalk_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// 자녀 응답 대기 준비
						findViewById(R.id.btnRegistFinishKakaoTalk).setTag(null);
						final SimpleProgress simpleProgress = new SimpleProgress(commonHandler, null, getString(R.string.wait_message), true, true, null);
						final BroadcastReceiver registChildrenReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent)
							{
								String childrenPushRegistrationID = intent.getStringExtra("CHILDREN_PUSH_REGISTRATION_ID"); 
								findViewById(R.id.btnRegistFinishKakaoTalk).setTag(childrenPushRegistrationID);
								simpleProgress.hide();											
							}
						};
						registerReceiver(registChildrenReceiver, new IntentFilter("android.intent.action.mychildren.registchildren"));
						simpleProgress.setCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// 대기를 취소할 경우 푸시아이디 삭제 처리
								findViewById(R.id.btnRegistFinishKakaoTalk).setTag(null);
							}
						});
						simpleProgress.setDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								try {
									unregisterReceiver(registChildrenReceiver);										
								}
								catch(Exception e) {}
							}
						});
						simpleProgress.show(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialog)
							{
								// 4자리 난수를 생성한다.
								// 등록 완료 시 확인하기 위해 인증번호 입력란에 태그로 저장한다.
								final int certNumber = new SecureRandom().nextInt(9999);
								((EditText)findViewById(R.id.edtCertNumberKakaoTalk)).setTag(String.format((Locale) null, "%04d", certNumber));
								
								// 등록 확인 버튼 보이기 처리 및 등록 버튼 감추기 처리
								findViewById(R.id.btnRegistChildrenKakaoTalk).setVisibility(View.GONE);
								findViewById(R.id.layoutCertificationKakaoTalk).setVisibility(View.VISIBLE);
								
								// 비동기 처리로 요청한다.
								new Thread(new Runnable() {
									@Override
									public void run()
									{
										// The link URI puts the zero-padded code and the
										// URL-encoded parent push ID in its path, and the whole
										// URI is Base64-encoded into execparamkey1 for both the
										// Android and iOS actions; onCreate on the child reverses
										// these steps. Any failure is swallowed silently, leaving
										// the wait dialog on its first text.
										try {
											// URL 을 만든다.
											String registURL = String.format((Locale) null, "http://www.kids-link.example/regist/%04d/%s", certNumber, URLEncoder.encode(myPushRegistrationID, "UTF-8"));
											String encodedRegistURL = Base64.encodeBytes(registURL.getBytes());
											KakaoLink kakaoLink = KakaoLink.getKakaoLink(getApplicationContext());
											kakaoLink.sendMessage(
												kakaoLink.createKakaoTalkLinkMessageBuilder()
												.addAppLink(getString(R.string.regist_children_kakaotalk_message), new AppActionBuilder()
													.addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder()
													.setExecuteParam("execparamkey1=" + encodedRegistURL)
													.setMarketParam("referrer=kakaotalklink")
													.build())
													.addActionInfo(AppActionInfoBuilder.createiOSActionInfoBuilder()
													.setExecuteParam("execparamkey1=" + encodedRegistURL)
													.build())
													.build())
														.build(), RegistChildrenActivity.this);
											
											// 자녀측의 응답을 기다림을 표시한다.
											getRootView().post(new Runnable() {
												@Override
												public void run()
												{
													if(simpleProgress.getDialog() != null) {
														TextView txtMessage = (TextView)simpleProgress.getDialog().findViewById(R.id.txtMessage);
														txtMessage.setText(R.string.regist_sms_response_waiting);
													}
												}
											});
										}
										catch(Exception ee) {}
									}
								}).start();
							}
						});
					}
				})
				.setNegativeButton(R.string.regist_children_kakaotalk_cancel, null)
				.show();
			}
		}
	}

	/**
	 * 카카오톡을 통해 등록하는 경우 최종 등록 처리에 대한 클릭 처리
	 * @param view 클릭 대상 뷰
	 */
	public void onRegistFinishKakaoTalk(View view)
	{
		// Mirrors onRegistFinishSms, using the KakaoTalk button tag and the KakaoTalk code field
		// for the check.
		if(view.getTag() == null) {
			toasting(R.string.regist_children_no_response, Toast.LENGTH_LONG);
		}
		else {
			EditText edtCertNumber = (EditText)findViewById(R.id.edtCertNumberKakaoTalk);
			String certNumber = edtCertNumber.getText().toString();
			String verifyNumber = edtCertNumber.getTag().toString();
	
			// 인증번호를 확인한다.
			if(certNumber.equals(verifyNumber) == false) {
				// 인증번호가 유효하지 않음을 메시지로 표시
				toasting(R.string.regist_invalid_cert_number, Toast.LENGTH_LONG);
			}
			else {
				try {
			 		long messageID = System.currentTimeMillis();
					String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
					String parentID = Util.getDeviceID(this);
					
					// 등록에 필요한 정보 추출
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("MESSAGE_ID", messageID);
					jsonObject.put("PROCESSOR", "RegistParentImpl");
					jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);
					jsonObject.put("PARENT_ID", parentID);
			
					final String childPushRegistrationID = view.getTag().toString();
					String message = jsonObject.toString();
					
					// Same request, outcomes and save steps as the SMS finish; the target is the
					// push ID the KakaoTalk receiver stored.
					PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, this, commonHandler, childPushRegistrationID, new OnPushResponseListener() {
						@Override
						public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString)
						{
							if(deliveryMessage == false) {
								// 실패 메시지 표시
								getRootView().post(new Runnable() {
									@Override
									public void run()
									{
										toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
									}
								});
							}
							else if(noResponse) {
								// 실패 메시지 표시
								getRootView().post(new Runnable() {
									@Override
									public void run()
									{
										toasting(R.string.no_response, Toast.LENGTH_LONG);
									}
								});
							}
							else {
								try {
									// 반환된 자녀아이디를 추출한다.
									JSONObject jsonObject = new JSONObject(responseString);
									// A missing CHILDREN_ID throws here and nothing is saved.
									String childrenID = jsonObject.getString("CHILDREN_ID");

							   		EditText edtChildrenName = (EditText)findViewById(R.id.edtChildrenName);
							  		EditText edtChildrenTel = (EditText)findViewById(R.id.edtChildrenTel);
							  		String childrenName = edtChildrenName.getText().toString();
							  		String childrenTel = edtChildrenTel.getText().toString().replaceAll("-", "");
							  		String profileImageEncoded;
						  			// Same image round trip as the SMS finish; an empty string is
						  			// stored when no bitmap is available.
						  			try {
										// 이미지를 추출한다.
										ImageView imgProfileImage = (ImageView)findViewById(R.id.imgProfileImage);
										BitmapDrawable drawable = ((BitmapDrawable)imgProfileImage.getDrawable());
										Bitmap _bitmapProfileImage = drawable.getBitmap();
										ByteArrayOutputStream _stream = new ByteArrayOutputStream();
										_bitmapProfileImage.compress(CompressFormat.PNG, 70, _stream);
										
										byte[] _bitmapBuffer = _stream.toByteArray();
										Bitmap bitmapProfileImage = Util.decodeImageWithSampling(_bitmapBuffer, 0, _bitmapBuffer.length, 120, 90, Bitmap.Config.ARGB_4444);
										
										// 이미지를 압축해서 저장한다.
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										bitmapProfileImage.compress(CompressFormat.PNG, 70, stream);
										profileImageEncoded = Base64.encodeBytes(stream.toByteArray());
									} catch(Exception e) {
										e.printStackTrace();
										profileImageEncoded = "";
									}
						  			
						  			// 데이터베이스에 등록 정보 저장
									Helper.addChildren(RegistChildrenActivity.this, childrenID, profileImageEncoded, childrenName, childrenTel, childPushRegistrationID);
									
									// 정상완료를 표시한다.
									toasting(R.string.regist_children_finish_message, Toast.LENGTH_LONG);
									
									// 등록 완료 후 액티비티 종료
									setResult(RESULT_OK);
									// As in the SMS flow, RESULT_OK is set only after the child
									// has been stored.
									finish();
								}
								catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
					}, null);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 푸시아이디를 기반으로 전달하는 메시지를 구성한다.
	 * @param childPushRegistrationID 메시지를 전송하고자 하는 대상에 대한 푸시아이디
	 */
	public void doRegistFinish(final String childPushRegistrationID)
	{
		// Used directly by the self, QR and Wi-Fi paths without any code check; the SMS and
		// KakaoTalk finish handlers repeat this body after theirs. An exception while building the
		// JSON or starting the request is only printed.
		try {
	 		long messageID = System.currentTimeMillis();
			String myPushRegistrationID = GCMIntentService.getRegistrationID(this);
			String parentID = Util.getDeviceID(this);
			
			// 등록에 필요한 정보 추출
			JSONObject jsonObject = new JSONObject();
			// The payload gives the child this device's push ID under
			// REQUESTER_PUSH_REGISTRATION_ID and its device ID under PARENT_ID; MESSAGE_ID repeats
			// the millisecond time also passed as the request ID.
			jsonObject.put("MESSAGE_ID", messageID);
			jsonObject.put("PROCESSOR", "RegistParentImpl");
			jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);
			jsonObject.put("PARENT_ID", parentID);
	
			String message = jsonObject.toString();
			PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, this, commonHandler, childPushRegistrationID, new OnPushResponseListener() {
				@Override
				public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString)
				{
					// Failure toasts are posted through the root view so they run on the UI thread
					// whatever thread delivers the response.
					if(deliveryMessage == false) {
						// 실패 메시지 표시
						getRootView().post(new Runnable() {
							@Override
							public void run()
							{
								toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
							}
						});
					}
					else if(noResponse) {
						// 실패 메시지 표시
						getRootView().post(new Runnable() {
							@Override
							public void run()
							{
								toasting(R.string.no_response, Toast.LENGTH_LONG);
							}
						});
					}
					else {
						try {
							// 반환된 자녀아이디를 추출한다.
							JSONObject jsonObject = new JSONObject(responseString);
							// The reply's CHILDREN_ID is stored together with the push ID this
							// method was called with; the name and phone are read from the fields
							// at the moment the reply arrives.
							String childrenID = jsonObject.getString("CHILDREN_ID");

					   		EditText edtChildrenName = (EditText)findViewById(R.id.edtChildrenName);
					  		EditText edtChildrenTel = (EditText)findViewById(R.id.edtChildrenTel);
					  		String childrenName = edtChildrenName.getText().toString();
					  		String childrenTel = edtChildrenTel.getText().toString().replaceAll("-", "");
					  		String profileImageEncoded;
				  			// Same image round trip as the finish handlers; without a
				  			// BitmapDrawable in the view, an empty string is stored.
				  			try {
								// 이미지를 추출한다.
								ImageView imgProfileImage = (ImageView)findViewById(R.id.imgProfileImage);
								BitmapDrawable drawable = ((BitmapDrawable)imgProfileImage.getDrawable());
								Bitmap _bitmapProfileImage = drawable.getBitmap();
								ByteArrayOutputStream _stream = new ByteArrayOutputStream();
								_bitmapProfileImage.compress(CompressFormat.PNG, 70, _stream);
								
								byte[] _bitmapBuffer = _stream.toByteArray();
								Bitmap bitmapProfileImage = Util.decodeImageWithSampling(_bitmapBuffer, 0, _bitmapBuffer.length, 120, 90, Bitmap.Config.ARGB_4444);
								
								// 이미지를 압축해서 저장한다.
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								bitmapProfileImage.compress(CompressFormat.PNG, 70, stream);
								profileImageEncoded = Base64.encodeBytes(stream.toByteArray());
							} catch(Exception e) {
								e.printStackTrace();
								profileImageEncoded = "";
							}
				  			
				  			// 데이터베이스에 등록 정보 저장
							Helper.addChildren(RegistChildrenActivity.this, childrenID, profileImageEncoded, childrenName, childrenTel, childPushRegistrationID);
							
							// 정상완료를 표시한다.
							toasting(R.string.regist_children_finish_message, Toast.LENGTH_LONG);
							
							// 등록 완료 후 액티비티 종료
							setResult(RESULT_OK);
							// Finishing after saving returns RESULT_OK to the caller; in the
							// self-registration path it also closes the screen right after
							// opening.
							finish();
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, null);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
