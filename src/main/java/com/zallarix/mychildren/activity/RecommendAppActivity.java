/*
 * Shows a non-cancelable dialog where the user picks one of three share channels (SMS, a chat-app
 * link, or email) and types an optional message. The chosen channel's label and the message are
 * saved in the "pref" preferences, so the next visit preselects them. The SMS and email channels
 * each open a second dialog that manages a recipient list. That list is saved as a
 * semicolon-terminated string, and tapping a listed entry removes it. onCreate calls recommendApp
 * at once; the SMS dialog's contact-select button returns through onActivityResult, which writes
 * the picked number into the input that dialog stored in edtContactNumber.
 */
package com.zallarix.mychildren.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.util.ExLinkMovementMethod;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recommend application 
 * 
 *
 */
public class RecommendAppActivity extends CommonActivity implements Constants
{
	/**
	 * Set only when the SMS recipient dialog is built and replaced each time it is rebuilt; until
	 * then it is null, which is why onActivityResult checks it before writing.
	 */
	private EditText edtContactNumber; //contacts number 
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The layout is only a backdrop; every visible control lives in the dialogs that
		// recommendApp builds.
		setContentView(R.layout.empty_activity);

		recommendApp();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only results of the contact pick started by the SMS dialog's select button are handled;
		// any other request code is passed to super and nothing more.
		if(requestCode == REQUEST_CODE_IS_GET_CONTACT) 
		{ 
			if(resultCode==RESULT_OK) 
			{ 
				// The pick targeted the Phone content URI, so this URI names a phone data row, and
				// the one-column projection makes column 0 the number.
				Uri contactURI=data.getData(); 
				String[] valueField = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER};
				Cursor cursor = getContentResolver ().query (contactURI, valueField, null, null,null); 
				// The number only fills the input field; the user still presses the add button,
				// which formats it and checks it for duplicates before it joins the list.
				if(cursor.moveToFirst() && edtContactNumber != null)
				{
					edtContactNumber.setText(cursor.getString(0));
				}
				// A failure while closing the cursor is swallowed, so this result handler does not
				// throw from here.
				try
				{
					cursor.close();
				}
				catch (Exception e) 
				{
				}
			} 
		} 
	}	
	
	
	/**
	 * recommend app
	 */
	private void recommendApp()
	{
		// get application preferences 
		final SharedPreferences pref = getSharedPreferences("pref" , MODE_PRIVATE);
		// Read once; it goes into the chat-app and email message text and is an empty string when
		// never stored.
		final String chatNickName =  pref.getString("CHAT_NICK_NAME", "");
		// The last message the user shared is restored as the input's default text.
		String latestShareMessage =  pref.getString("RECOMMEND_APP_SHARE_MESSAGE", "");
		
		// share message input
		final EditText edtShareMessage = new EditText(RecommendAppActivity.this);
		edtShareMessage.setHint(R.string.recommend_app_share_input_message);
		edtShareMessage.setSingleLine(true);
		// Caps the share message at 100 characters.
		edtShareMessage.setFilters(new InputFilter[] {new LengthFilter(100)});
		edtShareMessage.setText(latestShareMessage);
		final String shareSMS = getString(R.string.recommend_app_share_sms);
		final String shareKakaoTalk = getString(R.string.recommend_app_share_kakaotalk);
		final String shareEmail = getString(R.string.recommend_app_share_email);
		
		// The order of this array fixes the list positions in the dialog, so checkedItem and
		// checkedIndex are indexes into it.
		final String[] shareAppList = new String[]{shareSMS, shareKakaoTalk, shareEmail};
		// -1 shows the list with nothing checked; it stays -1 when no label is stored or the
		// stored text matches none of the current labels.
		int checkedItem = -1;
		String latestShareApp =  pref.getString("RECOMMEND_APP_SHARE_LATEST_APP", "");
		for(int i = 0 ; i < shareAppList.length; i++)
		{
			// The stored value is the label text itself, compared ignoring case; for example, if
			// it equals shareEmail, the loop stops with checkedItem = 2.
			if(shareAppList[i].equalsIgnoreCase(latestShareApp))
			{
				checkedItem = i;
				break;
			}
		}
		
		// select a share application recommend 
		final AlertDialog alertDialog = new AlertDialog.Builder(RecommendAppActivity.this)
		.setTitle(Html.fromHtml(getString(R.string.recommend_app_share_title)))
		.setSingleChoiceItems(shareAppList, checkedItem, new DialogInterface.OnClickListener() 
		{
			// item click 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// In a single-choice list a click leaves a checked position of 0 or more, so the
				// Share button becomes enabled after the first selection.
				int checkedIndex = ((AlertDialog)dialog).getListView().getCheckedItemPosition(); 
				((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(checkedIndex >= 0); 
			}
		})
		.setPositiveButton(R.string.recommend_app_share_ok, null)
		.setNegativeButton(R.string.recommend_app_share_cancel,new DialogInterface.OnClickListener()
				{
			// Cancel finishes the activity, because the dialog cannot be dismissed any other way
			// and the activity shows nothing else.
			@Override
			public void onClick(DialogInterface dialog, int which)			
			{
				finish();
			}
				})
				.setView(edtShareMessage)
				.setCancelable(false)
				.show();

		// getButton returns a button only after show(), which is why this follows the builder
		// chain; Share stays disabled until a channel is checked.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(checkedItem>=0); 
		// Attaching the listener to the button after show(), instead of through the builder, keeps
		// the dialog open on press; it stays behind the recipient dialogs and each path dismisses
		// it.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener()
		{
			// share button
			@SuppressLint("CommitPrefEdits")
			@Override
			public void onClick(View view) 
			{
				// Read again at press time rather than using checkedItem, since the user may have
				// changed the selection.
				int checkedIndex = alertDialog.getListView().getCheckedItemPosition();  
				if(checkedIndex >= 0)
				{
					final String shareMessage = edtShareMessage.getText().toString();
					Editor editor =  pref.edit();
					editor.putString("RECOMMEND_APP_SHARE_MESSAGE", shareMessage );
					editor.putString("RECOMMEND_APP_SHARE_LATEST_APP", shareAppList[checkedIndex]);
					// commit writes at once, before the branch, so the channel and message stay
					// saved even if the user later cancels a recipient dialog.
					editor.commit();
					
					// share sms
					if(shareAppList[checkedIndex].equals(shareSMS))
					{
						// Shared by the remove-link handler, the add and send buttons, and the
						// sending thread; txtContactList is always rebuilt from it.
						final List<String> contactNumberList = new ArrayList<String>();
						LinearLayout layoutContact = new LinearLayout(RecommendAppActivity.this);
						layoutContact.setOrientation(LinearLayout.VERTICAL);
						
						final TextView txtContactList = new TextView(RecommendAppActivity.this);
						txtContactList.setBackgroundColor(Color.BLACK);
						txtContactList.setTextColor(Color.LTGRAY);
						txtContactList.setTextAppearance(RecommendAppActivity.this, android.R.style.TextAppearance_Large);
						txtContactList.setPadding(20, 0, 20, 20);
						
						LinearLayout layoutContactItem = new LinearLayout(RecommendAppActivity.this);
						layoutContactItem.setOrientation(LinearLayout.HORIZONTAL);
						final EditText edtContactNumber = new EditText(RecommendAppActivity.this);
						edtContactNumber.setHint(R.string.recommend_app_share_contacts_input_hints);
						edtContactNumber.setSingleLine(true);
						edtContactNumber.setInputType(EditorInfo.TYPE_CLASS_PHONE);

						Button btnContactSelect = new Button(RecommendAppActivity.this);
						btnContactSelect.setText(R.string.recommend_app_share_contacts_select);
						
						// The input takes the remaining width and the select button wraps its text.
						layoutContactItem.addView(edtContactNumber, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
						layoutContactItem.addView(btnContactSelect, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
						
						layoutContact.addView(txtContactList);
						layoutContact.addView(layoutContactItem);

						// Publishes this dialog's input to the field, so a contact picked in
						// onActivityResult lands in the dialog currently shown.
						RecommendAppActivity.this.edtContactNumber = edtContactNumber;
						btnContactSelect.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view) 
							{
								// Picking from phone entries rather than contacts makes the
								// returned URI a phone row whose NUMBER column can be read
								// directly.
								Intent contactIntent =  new Intent(Intent.ACTION_PICK); 
								contactIntent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
								startActivityForResult(contactIntent, REQUEST_CODE_IS_GET_CONTACT);
							}
						});
						
						// Each listed number is rendered as a link whose href is the number
						// itself, so the clicked span's URL is the exact list entry to remove.
						ExLinkMovementMethod exLinkMovementMethod = new ExLinkMovementMethod(new ExLinkMovementMethod.OnClickListener() 
						{

							@SuppressWarnings("deprecation")
							@Override
							public void onClick(TextView widget, ClickableSpan clickableSpan) 
							{
								String contactNumber = ((URLSpan)clickableSpan).getURL();
								contactNumberList.remove(contactNumber);
								// After removal the text is rebuilt from the whole list; once the
								// list is empty, the placeholder message is shown instead.
								if(contactNumberList.size() != 0)
								{
									StringBuffer buffer = new StringBuffer();
									for(String number : contactNumberList)
									{
										// For the number 555-0100 this appends "<a
										// href='555-0100'>555-0100</a>&nbsp;"; a null Locale means
										// no locale-specific formatting is applied.
										buffer.append(String.format((Locale) null,"<a href='%s'>%s</a>&nbsp;", number, number));
									}
									txtContactList.setText(Html.fromHtml(buffer.toString()));
									edtContactNumber.setText("");
								}
								else
								{
									txtContactList.setText(Html.fromHtml(getString(R.string.recommend_app_share_contacts_message)));
								}
							}
						});
						txtContactList.setMovementMethod(exLinkMovementMethod);

						// select a share sms recommend
						final AlertDialog contactDialog = new AlertDialog.Builder(RecommendAppActivity.this)
						.setTitle(Html.fromHtml(getString(R.string.recommend_app_share_contacts_title)))
						.setView(layoutContact)
						.setPositiveButton(R.string.recommend_app_share_contacts_add, null)
						.setNeutralButton(R.string.recommend_app_share_contacts_send, null)
						.setNegativeButton(R.string.recommend_app_share_contacts_cancel, null)
						.show();
						
						contactNumberList.clear();
						// The saved form ends each number with ';', for example
						// "555-0100;555-0101;"; the filter below skips empty pieces and repeats,
						// so the list starts without duplicates.
						String[] contactListArray = pref.getString("RECOMMEND_APP_SHARE_SMS_CONTACTLIST", "").split("[;]");
						for(String phoneNumber : contactListArray)
						{
							if(phoneNumber != null && !"".equals(phoneNumber) && !contactNumberList.contains(phoneNumber))
								contactNumberList.add(phoneNumber);
						}
						// Shows the loaded numbers as removable links, or the placeholder when
						// nothing was saved.
						if(contactNumberList.size() != 0)
						{
							StringBuffer buffer = new StringBuffer();
							for(String number : contactNumberList)
							{
								buffer.append(String.format((Locale) null,"<a href='%s'>%s</a>&nbsp;", number, number));
							}
							txtContactList.setText(Html.fromHtml(buffer.toString()));
							edtContactNumber.setText("");
						}
						else
						{
							txtContactList.setText(Html.fromHtml(getString(R.string.recommend_app_share_contacts_message)));
						}
						
						// add contact button
						contactDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View view) 
							{
								// Numbers are added and compared in the form formatNumber returns,
								// so the duplicate check runs on the formatted text.
								String contactNumber = PhoneNumberUtils.formatNumber(edtContactNumber.getText().toString());
								if("".equals(contactNumber))
								{
									toasting(R.string.recommend_app_share_contacts_input_message, Toast.LENGTH_LONG);
								}
								else
								{
									if(!contactNumberList.contains(contactNumber))
									{
										contactNumberList.add(contactNumber);
										StringBuffer buffer = new StringBuffer();
										for(String number : contactNumberList)
										{
											buffer.append(String.format((Locale) null,"<a href='%s'>%s</a>&nbsp;", number, number));
										}
										txtContactList.setText(Html.fromHtml(buffer.toString()));
										edtContactNumber.setText("");
									}
									else
									{
										toasting(R.string.recommend_app_share_contacts_input_exist, Toast.LENGTH_LONG);
									}
								}
							}
						});
						
						// send sms button
						contactDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View view) 
							{
								// With an empty list nothing is sent or saved, and the same prompt
								// toast as the add button is shown.
								if(contactNumberList.size() != 0)
								{
									StringBuffer buffer = new StringBuffer();
									for(String phoneNumber : contactNumberList)
									{
										// Rebuilds the ';'-terminated form that the load step
										// splits.
										buffer.append(String.format((Locale) null,"%s;", phoneNumber));
									}
									
									Editor editor =  pref.edit();
									editor.putString("RECOMMEND_APP_SHARE_SMS_CONTACTLIST", buffer.toString());

									// The list is saved before any message goes out, so it is
									// reloaded next time whatever the sending outcome.
									editor.commit();
									String shareURL = String.format((Locale) null,"https://market.android.com/details?id=%s", getPackageName());
									// This second SMS carries the store link; the user's own
									// message, if any, goes out separately first.
									final String textMessage = String.format((Locale) null, "Recommend APP %s", shareURL);

									// Sending starts from the progress dialog's onShow callback,
									// so the wait dialog is on screen before the background thread
									// begins.
									final SimpleProgress simpleProgress = new SimpleProgress(commonHandler, null, getString(R.string.wait_message), true, true, null);

									// Send SMS message
									simpleProgress.show(new OnShowListener() 
									{
										@SuppressWarnings("unused")
										@Override
										public void onShow(DialogInterface dialog) 
										{
											// Sending runs on its own thread because each message
											// is followed by a 3-second sleep; two recipients with
											// a non-empty message take about 12 seconds.
											new Thread(new Runnable() 
											{
												@Override
												public void run() 
												{
													SmsManager smsManager = SmsManager.getDefault();
													if(smsManager != null)
													{
														try
														{
															// One broadcast PendingIntent is passed as both the
															// sent and the delivery intent for every message.
															PendingIntent anythingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("android.intent.action.mychildren.anything"), 0);
															for(String phoneNumber : contactNumberList)
															{
																// The user's message is sent only when non-empty;
																// the link message below goes to every recipient
																// regardless.
																if(!"".equals(shareMessage))
																{
																	smsManager.sendTextMessage(phoneNumber, null, shareMessage, anythingIntent, anythingIntent);
																	try{Thread.sleep(3000);}catch(Exception e){} // wait 3 second
																}
																smsManager.sendTextMessage(phoneNumber, null, textMessage, anythingIntent, anythingIntent);
																try{Thread.sleep(3000);}catch(Exception e){} // wait 3 second
															}
														}
														catch(Exception e)
														{
															// An exception ends the loop for the remaining
															// recipients, but control still reaches the hide,
															// dismiss and finish steps below.
															e.printStackTrace();
														}
													}
 
													// Runs whether or not an SmsManager was obtained, so
													// the activity finishes in every case.
													simpleProgress.hide();

													alertDialog.dismiss();
													contactDialog.dismiss();
													finish();
												}
											}).start();
										}
									});
								}
								else
								{
									toasting(R.string.recommend_app_share_contacts_input_message, Toast.LENGTH_LONG);
								}
							}
						});
					}
					else if(shareAppList[checkedIndex].equals(shareKakaoTalk))
					{
						String shareURL = String.format((Locale) null,"https://market.android.com/details?id=%s", getPackageName());
						// On this path the nickname and message form the text, while the store URL
						// travels as its own url parameter.
						final String textMessage = String.format((Locale) null, "Recommend APP[%s] %s", chatNickName, shareMessage );
						
						try
						{
							PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							// Only the message text is URL-encoded as UTF-8; the URL, package name
							// and versionName are inserted as they are.
							String kakaoTalkMessage = String.format((Locale) null,"kakaolink://sendurl?msg=%s&url=%s&appid=%s&appver=%s", URLEncoder.encode(textMessage, "UTF-8"), shareURL, getPackageName(), packageInfo.versionName);
							// If no app handles this URI, startActivity throws and the empty catch
							// swallows it; the dismiss and finish below run either way.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(kakaoTalkMessage)));
						}
						catch(Exception e)
						{
						}
						alertDialog.dismiss();
						finish();
					}
					else if(shareAppList[checkedIndex].equals(shareEmail))
					{
						// Mirrors the SMS recipient dialog, but addresses can only be typed, with
						// no picker button.
						final List<String> emailList = new ArrayList<String>();
						LinearLayout layoutEmail = new LinearLayout(RecommendAppActivity.this);
						layoutEmail.setOrientation(LinearLayout.VERTICAL);
						
						final TextView txtEmailList = new TextView(RecommendAppActivity.this);
						txtEmailList.setBackgroundColor(Color.BLACK);
						txtEmailList.setTextColor(Color.LTGRAY);
						txtEmailList.setTextAppearance(RecommendAppActivity.this, android.R.style.TextAppearance_Large);
						txtEmailList.setPadding(20, 0, 20, 20);
						
						LinearLayout layoutEmailItem = new LinearLayout(RecommendAppActivity.this);
						layoutEmailItem.setOrientation(LinearLayout.HORIZONTAL);
						final EditText edtEmailAddress = new EditText(RecommendAppActivity.this);

						edtEmailAddress.setHint(R.string.recommend_app_share_email_input_hints);
						edtEmailAddress.setSingleLine(true);
						edtEmailAddress.setInputType(EditorInfo.TYPE_CLASS_TEXT);
						
						// The single input takes the full row width, because this row has no
						// select button.
						layoutEmailItem.addView(edtEmailAddress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
						
						layoutEmail.addView(txtEmailList);
						layoutEmail.addView(layoutEmailItem);

						ExLinkMovementMethod exLinkMovementMethod = new ExLinkMovementMethod(new ExLinkMovementMethod.OnClickListener() 
						{

							@SuppressWarnings("deprecation")
							@Override
							public void onClick(TextView widget, ClickableSpan clickableSpan) 
							{
								String emailAddress = ((URLSpan)clickableSpan).getURL();
								emailList.remove(emailAddress);
								if(emailList.size() != 0)
								{
									StringBuffer buffer = new StringBuffer();
									for(String address : emailList)
									{
										buffer.append(String.format((Locale) null,"<a href='%s'>%s</a>&nbsp;", address, address));
									}
									txtEmailList.setText(Html.fromHtml(buffer.toString()));
									edtEmailAddress.setText("");
								}
								else
								{
									txtEmailList.setText(Html.fromHtml(getString(R.string.recommend_app_share_email_message)));
								}
							}
						});
						txtEmailList.setMovementMethod(exLinkMovementMethod);

						// select a share email recommend
						final AlertDialog emailDialog = new AlertDialog.Builder(RecommendAppActivity.this)
						.setTitle(Html.fromHtml(getString(R.string.recommend_app_share_email_title)))
						.setView(layoutEmail)
						.setPositiveButton(R.string.recommend_app_share_email_add, null)
						.setNeutralButton(R.string.recommend_app_share_email_send, null)
						.setNegativeButton(R.string.recommend_app_share_email_cancel, null)
						.show();
						
						// Recipients load from their own key in the same ';'-terminated form,
						// skipping empty and repeated entries.
						emailList.clear();
						String[] emailListArray = pref.getString("RECOMMEND_APP_SHARE_EMAIL_LIST", "").split("[;]");
						for(String address : emailListArray)
						{
							if(address != null && !"".equals(address) && !emailList.contains(address))
								emailList.add(address);
						}
						if(emailList.size() != 0)
						{
							StringBuffer buffer = new StringBuffer();
							for(String address : emailList)
							{
								buffer.append(String.format((Locale) null,"<a href='%s'>%s</a>&nbsp;", address, address));
							}
							txtEmailList.setText(Html.fromHtml(buffer.toString()));
							edtEmailAddress.setText("");
						}
						else
						{
							txtEmailList.setText(Html.fromHtml(getString(R.string.recommend_app_share_email_message)));
						}
						
						// add email button
						emailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View view) 
							{
								// Any non-empty text is accepted as typed; the duplicate check is
								// an exact string match.
								String emailAddress = edtEmailAddress.getText().toString();
								if("".equals(emailAddress))
								{
									toasting(R.string.recommend_app_share_email_input_message, Toast.LENGTH_LONG);
								}
								else
								{
									if(!emailList.contains(emailAddress))
									{
										emailList.add(emailAddress);
										StringBuffer buffer = new StringBuffer();
										for(String address : emailList)
										{
											buffer.append(String.format((Locale) null,"<a href='%s'>%s</a>&nbsp;", address, address));
										}
										txtEmailList.setText(Html.fromHtml(buffer.toString()));
										edtEmailAddress.setText("");
									}
									else
									{
										toasting(R.string.recommend_app_share_email_input_exist, Toast.LENGTH_LONG);
									}
								}
							}
						});
						
						// send email button
						emailDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new OnClickListener()
						{
							@SuppressWarnings("deprecation")
							@Override
							public void onClick(View view) 
							{
								// An empty list leaves the stored list unchanged, but unlike the
								// SMS path, sending still goes ahead with no recipients.
								if(emailList.size() > 0)
								{
									StringBuffer buffer = new StringBuffer();
									for(String address : emailList)
									{
										buffer.append(String.format((Locale) null,"%s;", address));
									}
									Editor editor =  pref.edit();
									editor.putString("RECOMMEND_APP_SHARE_EMAIL_LIST", buffer.toString());
									editor.commit();
								}
								String shareURL = String.format((Locale) null,"https://market.android.com/details?id=%s", getPackageName());
								
								// With nickname "Mom" and message "Try it", the text becomes
								// "Recommend APP[Mom] Try it " followed by the store URL.
								String textMessage = String.format((Locale) null, "Recommend APP[%s] %s %s"
										, chatNickName
										, shareMessage
										, shareURL 
										);
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								if(emailList.size() > 0)
								{
									// The list is copied into an array, because EXTRA_EMAIL takes
									// a String[]; when the list is empty the extra is omitted, so
									// the mail app opens with no recipient.
									String[] emailAddresses = new String[emailList.size()];
									for(int i = 0 ; i  < emailList.size() ; i++)
									{
										emailAddresses[i] = emailList.get(i);
									}
									sendIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);							
								}
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
								sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
								// The message/rfc822 type steers the send intent toward apps that
								// handle email.
								sendIntent.setType("message/rfc822");
								startActivity(sendIntent);
								// Once the intent is handed off, both dialogs close and the
								// activity finishes.
								alertDialog.dismiss();
								emailDialog.dismiss();
								finish();
							}
						});						
					}
				}
			}
		});
	}
}
