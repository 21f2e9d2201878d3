/*
 * Lets a parent device read and change a child device's screen time lock settings, with each
 * request sent to the child as a push message and the reply received the same way. onCreate checks
 * that this device has a push registration ID and a MyChildren extra, then timeLockAuth asks for
 * the lock pattern and checks it against the pattern in the child's STATUS reply. If it matches,
 * timeLockMenu builds the settings dialog, and each apply action sends a command through control
 * and rebuilds the menu from the returned settings. topMostDialog holds the auth dialog or the
 * menu and subDialog holds whichever secondary dialog is open; many handlers look up
 * lstApplication inside these two dialogs, so both fields must point at the dialogs now on screen.
 */
package com.zallarix.mychildren.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.contents.TimeLock;
import com.zallarix.mychildren.contents.TimeLock.AppInfo;
import com.zallarix.mychildren.contents.TimeLock.History.Stats.Application;
import com.zallarix.mychildren.contents.TimeLock.Setting;
import com.zallarix.mychildren.contents.TimeLockAppAdapter;
import com.zallarix.mychildren.contents.TimeLockStatsAdapter;
import com.zallarix.mychildren.util.AdmobUtil;
import com.zallarix.mychildren.util.Base64;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;
import com.zallarix.mychildren.widget.LockPatternView;
import com.zallarix.mychildren.widget.LockPatternView.Cell;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeLockControlActivity extends CommonActivity implements Constants {
	/** 내 단말 PUSH등록ID */
	private String myPushRegistrationID;
	/** 자녀 */
	private MyChildren myChildren;
	/** 아동화면잠금 설정 가장 위에 나타난 대화상자 */
	private AlertDialog topMostDialog;
	/** topMostDialog가 떠있는 상태에서 추가로 나타난 대화상자 */
	private AlertDialog subDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/**
		 * PUSH등록 ID를 가져옵니다.<br />
		 */
		setContentView(R.layout.empty_activity);
		myPushRegistrationID = GCMIntentService.getRegistrationID(getApplicationContext());
		// An empty ID means this device cannot receive the child's reply, so the screen closes
		// before any request is sent.
		if ("".equals(myPushRegistrationID)) {
			toasting(R.string.none_push_registration_id, Toast.LENGTH_LONG);
			finish();
		} else {
			// Every request needs the child's push ID, so without the MY_CHILDREN extra the screen
			// closes as well.
			myChildren = getIntent().getParcelableExtra("MY_CHILDREN");
			if (myChildren == null) {
				toasting(R.string.time_lock_unregist_children, Toast.LENGTH_LONG);
				finish();
			} else {
				timeLockAuth();
				AdmobUtil.ShowFullscreenAD(this, false, null);
			}
		}
	}

	/**
	 * 설정을 위한 인증을 수행합니다.
	 */
	public void timeLockAuth() {
		// The stored pattern is not known until the user draws one, so each drawn pattern triggers
		// a fresh STATUS request to the child.
		LockPatternView lockPatternView = new LockPatternView(this);
		
		topMostDialog = new AlertDialog.Builder(this)
		              .setTitle(Html.fromHtml(String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_title), getString(R.string.time_lock_pattern_message))))
		              .setMessage(getString(R.string.time_lock_pattern_init_message))
		              .setView(lockPatternView)
		              .setNegativeButton(R.string.time_lock_close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
		            	  })
		              .setCancelable(false)
		              .show();
		lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
			@Override
			public void onPatternStart() { }
			@Override
			public void onPatternCleared() { }
			@Override
			public void onPatternCellAdded(List<Cell> pattern) { }
			@Override
			public void onPatternDetected(final List<Cell> pattern) {
				// The STATUS reply is a JSONObject holding STARTED_TIME_LOCK and a compressed,
				// Base64-encoded SETTING string, which getSetting unpacks.
				control("STATUS", new JSONObject(), new OnResultListener() {
					@Override
					public void onResultMessage(Object resultMessage) {
						try {
							JSONObject resultObject = (JSONObject)resultMessage;
							boolean startedTimeLock = resultObject.getBoolean("STARTED_TIME_LOCK");
							Setting setting = getSetting(resultObject.getString("SETTING"));
							List<Cell> passwordPattern = new ArrayList<Cell>();
							// The stored password is a JSON array of {ROW, COL} objects, written
							// by timeLockConfirmPasswordPattern or supplied as a default by
							// getSetting.
							JSONArray jsonArray = new JSONArray(setting.password);
							passwordPattern.clear();
							for (int i=0; i<jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								int row = jsonObject.getInt("ROW");
								int col = jsonObject.getInt("COL");
								passwordPattern.add(Cell.of(row, col));
							}
							// On a match the auth dialog is closed before timeLockMenu replaces
							// topMostDialog with the settings menu; on a mismatch the drawn cells
							// are redrawn in Wrong mode and the dialog stays open for another try.
							boolean correctPattern = patternMatch(pattern, passwordPattern);
							if (correctPattern) {
								topMostDialog.dismiss();
								timeLockMenu(startedTimeLock, setting);
							} else {
								/**
								 * 암호가 잘못되었습니다.
								 */
								lockPatternView.setPattern(LockPatternView.DisplayMode.Wrong, pattern);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		// Animates the cells (0,0), (1,0), (2,0), (2,1), (2,2) as a hint; this is the same pattern
		// getSetting falls back to when the child has no PASSWORD stored.
		List<Cell> passwordPattern = new ArrayList<Cell>();
		passwordPattern.add(Cell.of(0, 0));
		passwordPattern.add(Cell.of(1, 0));
		passwordPattern.add(Cell.of(2, 0));
		passwordPattern.add(Cell.of(2, 1));
		passwordPattern.add(Cell.of(2, 2));
		lockPatternView.setPattern(LockPatternView.DisplayMode.Animate, passwordPattern);
	}
	
	/**
	 * 아동 화면 잠금의 환경 설정대화상자를 출력하는 함수입니다.
	 * @param startedTimeLock 서비스가 시작한 상태입니까? (true, false)
	 */
	public void timeLockMenu(final boolean startedTimeLock, final Setting setting) {
		// Builds the settings dialog from a fresh timelock_menu layout each time it is called;
		// every apply action below dismisses the current menu and calls this method again with the
		// settings the child returns.
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		final View menuView = layoutInflater.inflate(R.layout.timelock_menu, null);
		
		/**
		 * 제목을 지정합니다.
		 */
		TextView txtPasswordTitle = (TextView)menuView.findViewById(R.id.txtPasswordTitle);
		TextView txtDayTimeTitle = (TextView)menuView.findViewById(R.id.txtDayTimeTitle);
		TextView txtExceptTitle = (TextView)menuView.findViewById(R.id.txtExceptTitle);
		
		txtPasswordTitle.setText(Html.fromHtml(String.format((java.util.Locale) null,
			"<b>%s</b> <small><font color='#cccccc'>%s</font></small>",
			getString(R.string.time_lock_environment_pattern),
			"")));
		txtDayTimeTitle.setText(Html.fromHtml(String.format((java.util.Locale) null,
			"<b>%s</b> <small><font color='#cccccc'>%s</font></small>",
			getString(R.string.time_lock_environment_day_usage),
			"")));
		txtExceptTitle.setText(Html.fromHtml(String.format((java.util.Locale) null,
		 	"<b>%s</b> <small><font color='#cccccc'>%s</font></small>",
		 	getString(R.string.time_lock_environment_except),
			getString(R.string.time_lock_environment_except_message))));
		
		/** 하루 사용 가능 시간을 초기화 합니다 */
		long dayTime   = setting.dayTime;
		long dayRemain = setting.dayRemain;
		final TextView txtDayTime   = (TextView)menuView.findViewById(R.id.txtDayTime);
		final TextView txtDayRemain = (TextView)menuView.findViewById(R.id.txtDayRemain);
		// Shows hours and minutes, e.g. 5400000 ms gives 5400000/3600000 = 1 and 5400000/60000 %
		// 60 = 30, so "01:30".
		txtDayTime.setText(String.format((java.util.Locale) null, "%02d:%02d", dayTime / 3600000, dayTime / 60000 % 60));
		txtDayTime.setTag(dayTime);
		txtDayRemain.setText(String.format((java.util.Locale) null, "%02d:%02d", dayRemain / 3600000, dayRemain / 60000 % 60));
		txtDayRemain.setTag(dayRemain);
		
		/** 하루 사용 가능 시간 증가 */
		menuView.findViewById(R.id.btnIncreaseDayTime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the current value from the tag, since repeated taps change only the tag
				// and text and send nothing until Apply is pressed.
				long dayTime = (Long)menuView.findViewById(R.id.txtDayTime).getTag();
				// Adds 10 minutes and caps at 24 hours, so 23:55 plus 10 minutes shows "24:00" and
				// not 24:05.
				dayTime += 600000L;
				if (dayTime > 86400000L)
					dayTime = 86400000L;
				txtDayTime.setText(String.format((java.util.Locale) null, "%02d:%02d", dayTime / 3600000, dayTime / 60000 % 60));
				txtDayTime.setTag(dayTime);
			}
		});
		/** 하루 사용 가능 시간 감소 */
		menuView.findViewById(R.id.btnDecreaseDayTime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long dayTime = (Long)menuView.findViewById(R.id.txtDayTime).getTag();
				// Subtracts 10 minutes with a floor of 10 minutes, so the daily limit never goes
				// below "00:10".
				dayTime -= 600000L;
				if (dayTime < 600000L)
					dayTime = 600000L;
				txtDayTime.setText(String.format((java.util.Locale) null, "%02d:%02d", dayTime / 3600000, dayTime / 60000 % 60));
				txtDayTime.setTag(dayTime);
			}
		});
		
		/** 하루 사용 가능 시간을 적용합니다. */
		menuView.findViewById(R.id.btnApplyDayTime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long dayTime = (Long)menuView.findViewById(R.id.txtDayTime).getTag();
				JSONObject payLoad = new JSONObject();
				try { payLoad.put("DAY_TIME", dayTime); } catch (Exception e) { }
				// SET_DAY_TIME returns the same STARTED_TIME_LOCK/SETTING shape as STATUS, so the
				// menu is rebuilt to show the values the child stored.
				control("SET_DAY_TIME", payLoad, new OnResultListener() {
					@Override
					public void onResultMessage(Object resultMessage) {
						try {
							JSONObject resultObject = (JSONObject)resultMessage;
							boolean startedTimeLock = resultObject.getBoolean("STARTED_TIME_LOCK");
							Setting setting = getSetting(resultObject.getString("SETTING"));
							topMostDialog.dismiss();
							timeLockMenu(startedTimeLock, setting);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		
		menuView.findViewById(R.id.btnInitDayRemain).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject payLoad = new JSONObject();
				// Sets the remaining time to the full daily limit from the settings that built
				// this menu, not to any unapplied value shown in txtDayTime.
				try { payLoad.put("DAY_REMAIN", setting.dayTime); } catch (Exception e) { }
				control("SET_DAY_REMAIN", payLoad, new OnResultListener() {
					@Override
					public void onResultMessage(Object resultMessage) {
						try {
							JSONObject resultObject = (JSONObject)resultMessage;
							boolean startedTimeLock = resultObject.getBoolean("STARTED_TIME_LOCK");
							Setting setting = getSetting(resultObject.getString("SETTING"));
							topMostDialog.dismiss();
							timeLockMenu(startedTimeLock, setting);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		
		/** 예외 앱을 적용합니다 */
		menuView.findViewById(R.id.btnApplyExceptApp).setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				// Reads the list from the dialog on screen, so it includes local additions and
				// removals from timeLockAddExceptApplication and onRemoveExceptApp that the child
				// has not yet received.
				ListView lstApplication = (ListView)topMostDialog.findViewById(R.id.lstApplication);
				TimeLockAppAdapter timeLockExceptAppAdapter = (TimeLockAppAdapter)lstApplication.getAdapter();
				List<TimeLock.AppInfo> exceptList = timeLockExceptAppAdapter.getItems();
				for (TimeLock.AppInfo appInfo : exceptList) {
					// Clears the icons on the adapter's own items; only LABEL and PACKAGE_NAME are
					// serialized, and a successful reply rebuilds the menu, which loads icons
					// again.
					appInfo.icon = null;
				}
				try {
					JSONArray exceptAppArray = new JSONArray();
					for (TimeLock.AppInfo exceptApp : exceptList) {
						JSONObject applicationObject = new JSONObject();
						applicationObject.put("LABEL", exceptApp.label);
						applicationObject.put("PACKAGE_NAME", exceptApp.packageName);
						exceptAppArray.put(applicationObject);
					}
					JSONObject payLoad = new JSONObject();
					// The JSON array is compressed and Base64-encoded, the same encoding
					// getSetting later reads back as EXCEPT_APP_LIST.
					payLoad.put("EXCEPT_APP_LIST", Base64.encodeBytes(Util.compress(exceptAppArray.toString())));
					control("SET_EXCEPT_APP_LIST", payLoad, new OnResultListener() {
						@Override
						public void onResultMessage(Object resultMessage) {
							try {
								JSONObject resultObject = (JSONObject)resultMessage;
								boolean startedTimeLock = resultObject.getBoolean("STARTED_TIME_LOCK");
								Setting setting = getSetting(resultObject.getString("SETTING"));
								topMostDialog.dismiss();
								timeLockMenu(startedTimeLock, setting);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		/** 예외 앱을 추가합니다 */
		menuView.findViewById(R.id.btnAddExceptApp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts paging the child's installed application list at index 0, 100 entries per
				// request, collecting into a new list.
				timeLockGetApplicationList(0, 100, new ArrayList<TimeLock.AppInfo>());
			}
		});
		
		
		/**
		 * 예외 앱 목록을 출력합니다.
		 */
		TextView txtExceptNone = (TextView)menuView.findViewById(R.id.txtExceptNone);
		ListView lstApplication = (ListView)menuView.findViewById(R.id.lstApplication);
		List<TimeLock.AppInfo> exceptList = new ArrayList<TimeLock.AppInfo>();
		/** 현재 설정된 예외 앱 리스트를 가져옵니다 */
		if (setting.exceptAppList != null) {
			try {
				JSONArray jsonArray = new JSONArray(setting.exceptAppList);
				for (int i=0; i<jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String label = jsonObject.getString("LABEL");
					String packageName = jsonObject.getString("PACKAGE_NAME");
					Bitmap appIcon = null;
					try {
						// Icons come from this device's package manager and are scaled to 120x120;
						// an app not installed here throws, the empty catch leaves the icon null,
						// and onDownloadAppIcon only asks the child when the icon is null.
						android.content.pm.ApplicationInfo applicationInfo =  getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
						Bitmap loadIcon = TimeLock.getBitmap(applicationInfo.loadIcon(getPackageManager())); 
						appIcon = Bitmap.createScaledBitmap(loadIcon, 120, 120, true);
					} catch (Exception e) { }
					exceptList.add(new TimeLock.AppInfo(appIcon, label, packageName));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@SuppressWarnings("unchecked")
		final TimeLockAppAdapter timeLockExceptAppAdapter = new TimeLockAppAdapter(this, (ArrayList<TimeLock.AppInfo>)exceptList, false);
		lstApplication.setAdapter(timeLockExceptAppAdapter);
		// An empty list hides the ListView and shows the "none" text in its place;
		// onRemoveExceptApp and the picker's Add button repeat this toggle after they change the
		// list.
		if (exceptList.size() == 0)	{
			txtExceptNone.setVisibility(View.VISIBLE);
			lstApplication.setVisibility(View.GONE);
		} else {
			txtExceptNone.setVisibility(View.GONE);
			lstApplication.setVisibility(View.VISIBLE);
		}
		topMostDialog = new AlertDialog.Builder(this)
		              .setTitle(Html.fromHtml(String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>",
		            		getString(R.string.time_lock_title), getString(R.string.time_lock_environment))))
		              .setView(menuView)
		              .setPositiveButton(startedTimeLock ? R.string.time_lock_environment_service_stop : R.string.time_lock_environment_service_start, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							JSONObject payLoad = new JSONObject();
							// The click has already dismissed the menu, as AlertDialog buttons set
							// through the builder do, so the success callback only builds a new
							// menu; on failure control shows the old one again.
							try { payLoad.put("START_TIME_LOCK", !startedTimeLock); } catch (Exception e) { }
							control("SET_SERVICE", payLoad, new OnResultListener() {
								@Override
								public void onResultMessage(Object resultMessage) {
									try {
										JSONObject resultObject = (JSONObject)resultMessage;
										boolean startedTimeLock = resultObject.getBoolean("STARTED_TIME_LOCK");
										Setting setting = getSetting(resultObject.getString("SETTING"));
										timeLockMenu(startedTimeLock, setting);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
		            	  })
		              .setNeutralButton(R.string.time_lock_history, null)
		              .setNegativeButton(R.string.time_lock_close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
		            	  })
		              .setCancelable(false)
		              .show();
		// A listener set directly on the button replaces the builder's dismiss-on-click behaviour,
		// so the menu stays open under the history dialog.
		topMostDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeLockHistory();
			}
		});
	}

	/**
	 * Starts the two-step pattern change: draw the new pattern, then draw it again to confirm.
	 */
	public void onChangePasswordPattern(View v) {
		timeLockNewPasswordPattern();
	}
	
	/**
	 * The view's tag is the AppInfo of the row; removal depends on AppInfo's equality and changes
	 * only the local list until the exception list is applied.
	 */
	public void onRemoveExceptApp(View v) {
		TimeLock.AppInfo appInfo = (TimeLock.AppInfo)v.getTag();
		ListView lstApplication = (ListView)topMostDialog.findViewById(R.id.lstApplication);
		@SuppressWarnings("unchecked")
		TimeLockAppAdapter timeLockExceptAppAdapter = (TimeLockAppAdapter)lstApplication.getAdapter();
		List<TimeLock.AppInfo> exceptList = timeLockExceptAppAdapter.getItems();
		if (exceptList.contains(appInfo)) {
			exceptList.remove(appInfo);
		}
		timeLockExceptAppAdapter.notifyDataSetChanged();
		topMostDialog.findViewById(R.id.txtExceptNone).setVisibility(exceptList.size() == 0 ? View.VISIBLE : View.GONE);
		topMostDialog.findViewById(R.id.lstApplication).setVisibility(exceptList.size() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * 새로운 설정 암호 패턴을 등록합니다.
	 */
	public void timeLockNewPasswordPattern() {
		// A new pattern is accepted with no length check; whatever the view reports through
		// onPatternDetected moves on to confirmation.
		LockPatternView lockPatternView = new LockPatternView(this);
		
		subDialog = new AlertDialog.Builder(this)
		              .setTitle(Html.fromHtml(String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_title), getString(R.string.time_lock_pattern_change_new))))
		              .setView(lockPatternView)
		              .setNegativeButton(R.string.time_lock_close, null)
		              .setCancelable(false)
		              .show();
		lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
			@Override
			public void onPatternStart() { }
			@Override
			public void onPatternCleared() { }
			@Override
			public void onPatternCellAdded(List<Cell> pattern) { }
			@Override
			public void onPatternDetected(final List<Cell> pattern) {
				// The cells are copied into a new list, so the confirm step compares against a
				// list that belongs to this flow and not to the first view.
				final List<Cell> newPattern = new ArrayList<Cell>(pattern);
				subDialog.dismiss();
				timeLockConfirmPasswordPattern(newPattern);
			}
		});
	}
	
	/**
	 * 새로운 등록 암호 패턴을 확인합니다.
	 */
	public void timeLockConfirmPasswordPattern(final List<Cell> newPattern) {
		// The new pattern is saved only if the second drawing matches the first in length, cell
		// order and position; a mismatch redraws the input in Wrong mode and keeps the dialog
		// open.
		LockPatternView lockPatternView = new LockPatternView(this);
		
		subDialog = new AlertDialog.Builder(this)
		              .setTitle(Html.fromHtml(String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_title), getString(R.string.time_lock_pattern_change_new_confirm))))
		              .setView(lockPatternView)
		              .setNegativeButton(R.string.time_lock_close, null)
		              .setCancelable(false)
		              .show();
		lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
			@Override
			public void onPatternStart() { }
			@Override
			public void onPatternCleared() { }
			@Override
			public void onPatternCellAdded(List<Cell> pattern) { }
			@Override
			public void onPatternDetected(final List<Cell> pattern) {
				boolean correctPattern = patternMatch(pattern, newPattern);
				if (correctPattern) {
					try {
						JSONArray jsonArray = new JSONArray();
						// Writes the pattern in the same {ROW, COL} array form that timeLockAuth
						// parses when it checks the password.
						for (Cell cell : newPattern) {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("ROW", cell.getRow());
							jsonObject.put("COL", cell.getColumn());
							jsonArray.put(jsonObject);
						}
						JSONObject payLoad = new JSONObject();
						try { payLoad.put("PASSWORD", jsonArray.toString()); } catch (Exception e) { }
						// The confirm dialog closes only after the child accepts; on failure
						// control toasts the message and the dialog stays open.
						control("SET_PASSWORD", payLoad, new OnResultListener() {
							@Override
							public void onResultMessage(Object resultMessage) {
								subDialog.dismiss();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					lockPatternView.setPattern(LockPatternView.DisplayMode.Wrong, pattern);
				}
			}
		});
		
	}

	/**
	 * 전체 어플리케이션 목록을 count개씩 나눠서 가져옵니다.
	 * @param index 카운터
	 * @param count 요청갯수
	 * @param allApplication 전체어플리케이션 목록
	 */
	public void timeLockGetApplicationList(final int index, final int count, final List<TimeLock.AppInfo>allApplication) {
		// Requests are sent one after another: each page is asked for only after the previous
		// reply arrives, with a 100 ms delay between them.
		JSONObject payLoad = new JSONObject();
		try { payLoad.put("INDEX", index); payLoad.put("COUNT", count); } catch (Exception e) { }
		control("GET_ALL_APPLICATION", payLoad, new OnResultListener() {
			@Override
			public void onResultMessage(Object resultMessage) {
				try {
					// Each page is a compressed, Base64-encoded JSON object with TOTAL_COUNT and
					// an APPLICATION_LIST of {LABEL, PACKAGE_NAME}.
					String resultString = Util.decompress(Base64.decode((String)resultMessage));
					JSONObject resultObject = new JSONObject(resultString);
					int totalCount = resultObject.getInt("TOTAL_COUNT");
					JSONArray applicationList = resultObject.getJSONArray("APPLICATION_LIST");
					for (int i=0; i<applicationList.length(); i++) {
						JSONObject applicationObject = applicationList.getJSONObject(i);
						allApplication.add(new TimeLock.AppInfo(null, applicationObject.getString("LABEL"), applicationObject.getString("PACKAGE_NAME")));
					}
					// Paging stops once the collected count reaches the total, e.g. with 250 apps:
					// index 0 gives 100, index 100 gives 200, index 200 gives 250, and then the
					// picker opens.
					if (allApplication.size() >= totalCount) {
						for (AppInfo appInfo : allApplication) {
							// Icons are loaded only after the last page, from this device's
							// package manager; apps not installed here keep a null icon.
							try {
								android.content.pm.ApplicationInfo applicationInfo =  getPackageManager().getApplicationInfo(appInfo.packageName, PackageManager.GET_META_DATA);
								Bitmap loadIcon = TimeLock.getBitmap(applicationInfo.loadIcon(getPackageManager()));
								appInfo.icon =  Bitmap.createScaledBitmap(loadIcon, 120, 120, true);
							} catch (Exception e) {
							}
						}
						timeLockAddExceptApplication(allApplication);
					} else {
						commonHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								timeLockGetApplicationList(index+count, count, allApplication);
							}
						}, 100);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 예외 앱을 추가하기 위해서 전체 어플리케이션 목록에서 선택합니다.
	 * @param allApplication 전체 어플리케이션 목록
	 */
	@SuppressWarnings("unchecked")
	public void timeLockAddExceptApplication(final List<TimeLock.AppInfo> allApplication) {
		// The picker edits the same list object held by the menu's adapter, so adding to it
		// changes the menu list directly.
		final ListView lstApplication = (ListView)topMostDialog.findViewById(R.id.lstApplication);
		final TimeLockAppAdapter timeLockExceptAppAdapter = (TimeLockAppAdapter)lstApplication.getAdapter();
		final List<TimeLock.AppInfo> exceptList = timeLockExceptAppAdapter.getItems();
		// Walks backwards so that removing index i does not shift the entries still to be checked;
		// apps already in the exception list are left out of the picker.
		for (int i=(allApplication.size()-1); i>=0; i--) {
			if (exceptList.contains(allApplication.get(i))) {
				allApplication.remove(i);
			}
		}
		commonHandler.post(new Runnable() {
			@Override
			public void run() {
				final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
				final View menuView = layoutInflater.inflate(R.layout.timelock_menu, null);
				
				// Reuses the menu layout with every section hidden except lstApplication, so the
				// picker shows a single list.
				menuView.findViewById(R.id.layoutPasswordPattern).setVisibility(View.GONE);
				menuView.findViewById(R.id.layoutDayTime).setVisibility(View.GONE);
				menuView.findViewById(R.id.txtExceptTitle).setVisibility(View.GONE);
				menuView.findViewById(R.id.btnApplyExceptApp).setVisibility(View.GONE);
				menuView.findViewById(R.id.btnAddExceptApp).setVisibility(View.GONE);
				menuView.findViewById(R.id.txtExceptNone).setVisibility(View.GONE);
				menuView.findViewById(R.id.lstApplication).setVisibility(View.VISIBLE);
				subDialog = new AlertDialog.Builder(TimeLockControlActivity.this)
				    .setTitle(Html.fromHtml(String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s</font></small>", getString(R.string.time_lock_title), getString(R.string.time_lock_environment_except_add))))
				    .setView(menuView)
				    .setPositiveButton(R.string.time_lock_add, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Adds only checked apps that are not already present; the change
							// stays local until the exception list is applied.
							for (AppInfo appInfo : allApplication) {
								if (appInfo.choice) {
									if (!exceptList.contains(appInfo)) {
										/**
										 * 선택한 예외 앱이 이미 등록된 예외 앱에 없다면 추가합니다.
										 */
										exceptList.add(appInfo);
									}
								}
							}
							timeLockExceptAppAdapter.notifyDataSetChanged();
							topMostDialog.findViewById(R.id.txtExceptNone).setVisibility(exceptList.size() == 0 ? View.VISIBLE : View.GONE);
							topMostDialog.findViewById(R.id.lstApplication).setVisibility(exceptList.size() == 0 ? View.GONE : View.VISIBLE);
						}
				    	  })
				    .setNegativeButton(R.string.time_lock_close, null)
				    .setCancelable(false)
				    .show();
				// Add starts disabled, and onChoiceApp enables it. The button's tag carries the
				// candidate list so onChoiceApp can reach it through subDialog.
				subDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				subDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(allApplication);
				ListView lstApplication = (ListView)menuView.findViewById(R.id.lstApplication);
				// This adapter is built over the candidate list, and its true flag differs from
				// the false used for the menu's list.
				TimeLockAppAdapter timeLockExceptAppAdapter = new TimeLockAppAdapter(TimeLockControlActivity.this, (ArrayList<TimeLock.AppInfo>)allApplication, true);
				lstApplication.setAdapter(timeLockExceptAppAdapter);
			}
		});
	}

	/**
	 * Stores the checkbox state on the row's AppInfo, then scans the picker's list so Add is
	 * enabled only while at least one app is checked.
	 */
	public void onChoiceApp(View v) {
		TimeLock.AppInfo appInfo = (TimeLock.AppInfo)v.getTag();
		appInfo.choice = ((CheckBox)v).isChecked();
		@SuppressWarnings("unchecked")
		List<TimeLock.AppInfo> allApplication = (List<TimeLock.AppInfo>)subDialog.getButton(AlertDialog.BUTTON_POSITIVE).getTag();
		boolean atLeastOne = false;
		for (AppInfo app : allApplication) {
			if (app.choice) {
				atLeastOne = true;
				break;
			}
		}
		subDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(atLeastOne);
	}

	/**
	 * Asks the child for today's usage, with the date formatted as yyyyMMdd on this device.
	 */
	public void timeLockHistory() {
		String yyyymmdd = DateFormatUtil.format("yyyyMMdd", new Date());
		JSONObject payLoad = new JSONObject();
		try { payLoad.put("YYYYMMDD", yyyymmdd); } catch (Exception e) { }
		control("GET_HISTORY", payLoad, new OnResultListener() {
			@Override
			public void onResultMessage(Object resultMessage) {
				try {
					final List<TimeLock.History.Stats.Application> appStats = new ArrayList<Application>(); 
					// The reply is a compressed, Base64-encoded JSON array of per-app entries with
					// PACKAGE_NAME, LABEL, FLAGS and USE_MILLIS_SECONDS.
					JSONArray appStatArray = new JSONArray(Util.decompress(Base64.decode((String)resultMessage)));
					for (int i=0; i<appStatArray.length(); i++) {
						JSONObject appStatObject = appStatArray.getJSONObject(i);
						String packageName = appStatObject.getString("PACKAGE_NAME");
						String label = appStatObject.getString("LABEL");
						int flags = appStatObject.getInt("FLAGS");
						long useMillisSeconds = appStatObject.getLong("USE_MILLIS_SECONDS");
						Bitmap appIcon = null;
						try {
							android.content.pm.ApplicationInfo applicationInfo =  getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
							Bitmap loadIcon = TimeLock.getBitmap(applicationInfo.loadIcon(getPackageManager())); 
							appIcon = Bitmap.createScaledBitmap(loadIcon, 120, 120, true);
						} catch (Exception e) { }
						Application application = new TimeLock.History.Stats.Application(packageName);
						application.icon = appIcon;
						application.label = label;
						application.flags = flags;
						application.useMillisSeconds = useMillisSeconds;
						appStats.add(application);
					}
					// The stats are parsed in the callback, and then the dialog is built in a
					// Runnable posted to commonHandler.
					commonHandler.post(new Runnable() {
						@Override
						public void run() {
							final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
									final View menuView = layoutInflater.inflate(R.layout.timelock_menu, null);
									
									menuView.findViewById(R.id.layoutPasswordPattern).setVisibility(View.GONE);
									menuView.findViewById(R.id.layoutDayTime).setVisibility(View.GONE);
									menuView.findViewById(R.id.txtExceptTitle).setVisibility(View.GONE);
									menuView.findViewById(R.id.btnApplyExceptApp).setVisibility(View.GONE);
									menuView.findViewById(R.id.btnAddExceptApp).setVisibility(View.GONE);
									menuView.findViewById(R.id.txtExceptNone).setVisibility(View.GONE);
									menuView.findViewById(R.id.lstApplication).setVisibility(View.VISIBLE);
									// Shown as subDialog over the still-open menu, with a title
									// that shows today's date as yyyy-MM-dd.
									subDialog = new AlertDialog.Builder(TimeLockControlActivity.this)
									    .setTitle(Html.fromHtml(String.format((java.util.Locale) null, "<b>%s</b> <small><font color='#cccccc'>%s [%s]</font></small>",
									    	getString(R.string.time_lock_title), getString(R.string.time_lock_history), DateFormatUtil.format("yyyy-MM-dd", new Date()))))
									    .setView(menuView)
									    .setNegativeButton(R.string.time_lock_close, null)
									    .setCancelable(false)
									    .show();
									ListView lstApplication = (ListView)menuView.findViewById(R.id.lstApplication);
									TimeLockStatsAdapter timeLockStatsAdapter = new TimeLockStatsAdapter(TimeLockControlActivity.this,
										(ArrayList<TimeLock.History.Stats.Application>)appStats);
									lstApplication.setAdapter(timeLockStatsAdapter);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The view's tag may be a history stats entry or an AppInfo; any other tag leaves packageName
	 * null, so no request is sent.
	 */
	public void onDownloadAppIcon(View v) {
		final Object tag = v.getTag();
		if (tag != null) {
			Bitmap appIcon = null;
			String packageName = null;
			if (tag instanceof TimeLock.History.Stats.Application) {
				appIcon = ((TimeLock.History.Stats.Application)tag).icon;
				packageName = ((TimeLock.History.Stats.Application)tag).packageName;
			} else if (tag instanceof TimeLock.AppInfo) {
				appIcon = ((TimeLock.AppInfo)tag).icon;
				packageName = ((TimeLock.AppInfo)tag).packageName;
			}
			// Only a missing icon for a named package is requested, so rows that already have an
			// icon, or have no package name, send nothing.
			if (appIcon == null && packageName != null && !"".equals(packageName)) {
				JSONObject payLoad = new JSONObject();
				try { payLoad.put("PACKAGE_NAME", packageName); } catch (Exception e) { }
				control("GET_APPLICATION_ICON", payLoad, new OnResultListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onResultMessage(Object resultMessage) {
						try {
							// The reply is decoded twice: first Base64 and decompression give a
							// string, then that string is Base64-decoded into the image bytes.
							String bitmapString = Util.decompress(Base64.decode((String)resultMessage));
							byte[] bitmapBuffer = Base64.decode(bitmapString);
							Bitmap appIcon = BitmapFactory.decodeByteArray(bitmapBuffer, 0, bitmapBuffer.length);
							// The icon is stored on the same object the adapter displays, so
							// refreshing the list is enough to show it.
							if (tag instanceof TimeLock.History.Stats.Application) {
								((TimeLock.History.Stats.Application)tag).icon = appIcon;
							} else if (tag instanceof TimeLock.AppInfo) {
								((TimeLock.AppInfo)tag).icon = appIcon;
							}
							// The tag does not tell which dialog owns the row, so both dialogs'
							// lists are refreshed when they have one.
							if (topMostDialog != null) {
								ListView lstApplication = (ListView)topMostDialog.findViewById(R.id.lstApplication);
								if (lstApplication != null)	((ArrayAdapter<?>)lstApplication.getAdapter()).notifyDataSetChanged();
							}
							if (subDialog != null) {
								ListView lstApplication = (ListView)subDialog.findViewById(R.id.lstApplication);
								if (lstApplication != null)	((ArrayAdapter<?>)lstApplication.getAdapter()).notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * 두 패턴이 일치하는지 비교합니다.
	 */
	public static boolean patternMatch(List<Cell> sourcePattern, List<Cell> targetPattern) {
		boolean correctPattern = (sourcePattern.size() == targetPattern.size());
		if (correctPattern) {
			for (int i=0; i<sourcePattern.size(); i++) {
				if (sourcePattern.get(i).getRow() != targetPattern.get(i).getRow() ||
					sourcePattern.get(i).getColumn() != targetPattern.get(i).getColumn()) {
					correctPattern = false;
					break;
				}
			}
		}
		return correctPattern;
	}
	
	/**
	 * Control 메시지 전송
	 * @param command 메시지 명령
	 * @param payLoad 페이로드
	 * @param onResultListener 결과 처리기
	 */
	private void control(
			final String command,
			final JSONObject payLoad,
			final OnResultListener onResultListener) {
		// The current time in milliseconds serves as the message ID given to PushRequester for
		// this request.
		long messageID = System.currentTimeMillis();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("MESSAGE_ID", messageID);
			// PROCESSOR names the handler that the receiving side uses for this message.
			jsonObject.put("PROCESSOR", "TimeLockControlImpl");
			jsonObject.put("PARENT_ID", Util.getDeviceID(getApplicationContext()));
			jsonObject.put("COMMAND", command);
			jsonObject.put("PAYLOAD", payLoad);
			jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);
		} catch (Exception e) {
		}
		String message = jsonObject.toString();
		// Sends to the child's push registration ID and shows progress while waiting; the listener
		// separates three outcomes: not delivered, no response, and a parsed response.
		PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, getApplicationContext(), commonHandler, myChildren.pushRegistrationID, new PushRequester.OnPushResponseListener() {
			@Override
			public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString) {
				if (!deliveryMessage) {
					/**
					 * 메시지 전송 실패
					 */
					getRootView().post(new Runnable() {
						@Override
						public void run() {
							toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
						}
					});
				} else {
					if (noResponse) {
						getRootView().post(new Runnable() {
							@Override
							public void run() {
								toasting(R.string.no_response, Toast.LENGTH_LONG);
							}
						});
					} else {
						try {
							JSONObject jsonObject = new JSONObject(responseString);
							String result = jsonObject.getString("RESULT");
							// Any RESULT other than "SUCC" shows RESULT_MESSAGE as a toast. The
							// menu is shown again if a button press had dismissed it, so the user
							// is not left without a dialog.
							if (!"SUCC".equals(result)) {
								String resultMessage = jsonObject.getString("RESULT_MESSAGE");
								toasting(resultMessage, Toast.LENGTH_LONG);
								if (topMostDialog != null && !topMostDialog.isShowing()) {
									topMostDialog.show();
								}
							} else {
								// RESULT_MESSAGE is passed on as it is: a JSONObject for STATUS
								// and the setting commands, and an encoded String for the list,
								// history and icon commands, which each listener casts to match.
								onResultListener.onResultMessage(jsonObject.get("RESULT_MESSAGE"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, null);
	}
	
	/**
	 * Receives RESULT_MESSAGE only when the child reports success, so listeners do not check
	 * RESULT themselves.
	 */
	private interface OnResultListener {
		void onResultMessage(final Object resultMessage);
	}
	
	/**
	 * Decodes Base64, decompresses and parses the SETTING string; every key except PASSWORD is
	 * required, and a missing one throws to the caller's catch.
	 */
	private TimeLock.Setting getSetting(final String settingJSONString) throws Exception {
		JSONObject settingObject = new JSONObject(Util.decompress(Base64.decode(settingJSONString)));
		TimeLock.Setting setting = new TimeLock.Setting();
		setting.password     = settingObject.has("PASSWORD") ? settingObject.getString("PASSWORD") : null;
		setting.autoStart    = settingObject.getBoolean("AUTO_START");
		setting.dayTime      = settingObject.getLong("DAY_TIME");
		setting.dayRemain    = settingObject.getLong("DAY_REMAIN");
		setting.initDayRemain = settingObject.getString("INIT_DAY_REMAIN");
		setting.exceptAppList= settingObject.getString("EXCEPT_APP_LIST");
		// With no stored password, the default pattern (0,0), (1,0), (2,0), (2,1), (2,2) is
		// serialized into the same {ROW, COL} JSON that timeLockAuth parses, so that pattern
		// unlocks the menu.
		if (setting.password == null) {
			List<Cell> passwordPattern = new ArrayList<Cell>();
			passwordPattern.add(Cell.of(0, 0));
			passwordPattern.add(Cell.of(1, 0));
			passwordPattern.add(Cell.of(2, 0));
			passwordPattern.add(Cell.of(2, 1));
			passwordPattern.add(Cell.of(2, 2));
			JSONArray jsonArray = new JSONArray();
			for (Cell cell : passwordPattern) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ROW", cell.getRow());
				jsonObject.put("COL", cell.getColumn());
				jsonArray.put(jsonObject);
			}
			setting.password = jsonArray.toString();
		}
		return setting;
	}
}
