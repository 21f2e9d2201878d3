/*
 * Shows a location-sharing screen with two modes, picked by the COMMAND extra. In send mode it
 * gets the best known location and shows a dialog with a message field and a small map where taps
 * move the shared point. It then branches on the chosen channel: push delivery to chat users, SMS,
 * a kakaolink URL, email, or a generic send intent. In receive mode it reads a pushed location
 * from the intent extras, shows it on a map with an accuracy circle, and offers tracking, a phone
 * call or cancel. Both modes share mapManager, layoutMapView and shareLocation, and every exit
 * goes through finish(), which releases wake locks and stops the alert ringtone.
 */
package com.zallarix.mychildren.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.google.android.gms.maps.GoogleMapOptions;
import com.zallarix.chat.ChatUser;
import com.zallarix.chat.client.Client;
import com.zallarix.mychildren.Constants;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.PushWakeLock;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.map.GoogleMapManager;
import com.zallarix.mychildren.map.MapManager;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.ExLinkMovementMethod;
import com.zallarix.mychildren.util.LocationUtil;
import com.zallarix.mychildren.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity with no layout of its own: all of its UI is dialogs built in code. The map lives inside
 * whichever dialog is showing, and mapManager drives it.
 */
public class ImHereActivity extends CommonActivity implements Constants
{
    /**
     * Number field of the SMS recipients dialog, copied here so onActivityResult can write a
     * picked contact's number into it; stays null until the SMS branch has run.
     */
    private EditText edtContactNumber;

    /**
     * Location being shared in send mode. Set once from the location lookup, then changed in place
     * by map taps, so every share branch sends the last tapped point rather than the fix it
     * started with.
     */
    private Location            shareLocation;

    /**
     * Notification sound started at the end of receiveImHere; finish() stops it when it is
     * non-null.
     */
    private Ringtone ringtone = null;

    /**
     * Map wrapper used by both modes; the same instance is set up in the dialog runnable and torn
     * down in onDestroy.
     */
    private MapManager mapManager;

    /**
     * Container placed inside the current dialog to host the map view. It is non-null only after a
     * dialog was built, which onDestroy uses to decide whether there is map state to tear down.
     */
    private LinearLayout layoutMapView = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Only a blank layout is set; everything the user sees comes from the AlertDialogs created
        // below.
        setContentView( R.layout.empty_activity );

        mapManager = new GoogleMapManager();

        // Neither mode is started unless the map service check passes; in that case this method
        // does not call finish() itself.
        if ( mapManager.checkAvailable( this ) == true )
        {
            // The command decides the mode. equalsIgnoreCase returns false for a null extra, so a
            // missing command falls through to finish().
            String command = getIntent().getStringExtra( "COMMAND" );
            if ( "SEND_IM_HERE".equalsIgnoreCase( command ) == true )
            {
                // Send mode: the location lookup is asynchronous and both of its callbacks lead
                // into sendImHere.
                getBestLocation();
            }
            else if ( "RECEIVE_IM_HERE".equalsIgnoreCase( command ) == true )
            {
                // Receive mode: all location data comes from this intent's extras.
                receiveImHere( getIntent() );
            }
            else
            {
                // Unknown command, so the activity closes without showing anything.
                finish();
            }
        }
    }

    /**
     * Receives the contact picked from the SMS dialog's select button and puts its phone number
     * into the number field, where the user still has to press the add button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code matches the one passed to startActivityForResult by the SMS dialog's
        // select button; other results are ignored.
        if (requestCode == REQUEST_CODE_IS_GET_CONTACT)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The picked URI points into the phone data table, so a projection of just the
                // NUMBER column is enough to read the number.
                Uri   contactURI = data.getData();
                String[]       projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
                Cursor cursor = getContentResolver().query( contactURI, projection, null, null, null );
                // An empty cursor skips the update, leaving the field as it was; a null
                // edtContactNumber is also skipped because no SMS dialog exists yet.
                if (cursor.moveToFirst())
                {
                    if ( edtContactNumber != null )
                    {
                        int    columnIndex = cursor.getColumnIndex(projection[0]);
                        String strNumber = cursor.getString(columnIndex);
                        edtContactNumber.setText( strNumber );
                    }
                }

                // The cursor is closed on both paths; any error while closing is ignored.
                try
                {
                    cursor.close();
                }
                catch ( Exception e )
                {
                }
            }
        }
    }

    /**
     * Every path out of this activity (cancel, send, errors) calls finish(), so this override is
     * the single place where wake locks are released and a playing ringtone is stopped before the
     * activity closes.
     */
    @Override
    public void finish()
    {
        // Releases the locks that receiveImHere takes through acquireWakeUp; in send mode nothing
        // was taken by this code.
        PushWakeLock.releaseCpuLock();
        PushWakeLock.releaseWakeUp(this);

        // The ringtone exists only in receive mode; any error from stop() is ignored so finishing
        // always completes.
        if (ringtone != null)
        {
            try
            {
                ringtone.stop();
            }
            catch (Exception e)
            {
            }
        }

        super.finish();
    }

    /**
     * Tears down the map only if a dialog hosting it was built. Order matters: the my-location
     * layer is switched off and overlays are cleared before the pause and destroy lifecycle calls.
     */
    protected void onDestroy()
    {
        if ( layoutMapView != null )
        {
            try
            {
                // getMapView() is null when the posted setup runnable never ran or failed, so the
                // lifecycle calls are skipped; any error during teardown is ignored so
                // super.onDestroy() still runs.
                if ( mapManager.getMapView() != null )
                {
                    mapManager.setMyLocationEnabled( false );
                    mapManager.clear();
                    mapManager.onPause();
                    mapManager.onDestroy();
                }
            }
            catch ( Exception e )
            {
            }
        }

        super.onDestroy();
    }

    /**
     * Asks LocationUtil for the best last-known location and always continues in sendImHere,
     * passing null when no fix is available, which ends the activity with a toast.
     */
    private void getBestLocation()
    {
        LocationUtil.LastLocation.getBestLocation( this, new LocationUtil.LastLocation.OnLastLocationListener()
        {
            @Override
            public void onLastLocation(Location location)
            {
                sendImHere( location );
            }

            @Override
            public void onFailLastLocation()
            {
                sendImHere( null );
            }
        });
    }

    /**
     * Builds and runs the whole send flow. A channel-selection dialog with a message field and a
     * tappable map comes first, then per-channel dialogs. Choices, message and recipient lists are
     * saved to the "pref" preferences so they are prefilled on the next use.
     */
    private void sendImHere( Location location )
    {
        // A null location skips all dialogs and goes to the final else, which shows a toast and
        // finishes.
        if ( location != null )
        {
            shareLocation = location;

            // Toast shown before the dialog, telling the user about changing the shared location,
            // which the map click listener below does.
            toasting( R.string.imhere_share_location_change, Toast.LENGTH_LONG );

            final SharedPreferences pref = getSharedPreferences( "pref", MODE_PRIVATE );
            // Sender nickname added to the push payload and the text messages; an empty string
            // when none was saved.
            final String chatNickName = pref.getString( "CHAT_NICK_NAME", "" );

            String shareMyChildren = getString( R.string.imhere_share_mychildren );
            String shareSMS        = getString( R.string.imhere_share_sms        );
            String shareKakaoTalk  = getString( R.string.imhere_share_kakaotalk  );
            String shareEmail      = getString( R.string.imhere_share_email      );
            String shareEtc        = getString( R.string.imhere_share_etc        );
            // The order of this array is what the dialog indexes use. The chosen label is stored
            // as text and matched back by label later, so a change of locale strings means the
            // saved choice no longer matches.
            final String[] shareAppList = { shareMyChildren, shareSMS, shareKakaoTalk, shareEmail, shareEtc };

            // -1 means no preselected row. The loop restores the last saved label ignoring case:
            // if it equals shareAppList[3], checkedItem becomes 3 and the email row starts
            // checked.
            int checkedItem = -1;
            String latestShareApp = pref.getString( "IM_HERE_SHARE_LATEST_APP", "" );
            for ( int i = 0; i < shareAppList.length; ++i )
            {
                if ( shareAppList[i].equalsIgnoreCase( latestShareApp ) == true )
                {
                    checkedItem = i;
                    break;
                }
            }
            // The positive button gets a null listener here so its click handler can be replaced
            // after show(). That stops the dialog from closing on its own when the user confirms.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this )
                                                     .setTitle( Html.fromHtml( getString( R.string.imhere_share_title ) ) )
                                                     .setSingleChoiceItems( shareAppList, checkedItem, new DialogInterface.OnClickListener()
                                                                {
                                                                    @Override
                                                                    public void onClick( DialogInterface dialog, int which )
                                                                    {
                                                                        // Enables OK only once a row is checked;
                                                                        // getCheckedItemPosition returns -1 when none is.
                                                                        int checkedIndex = ((AlertDialog)dialog ).getListView().getCheckedItemPosition();
                                                                        ((AlertDialog)dialog ).getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( checkedIndex >= 0 );
                                                                    }
                                                                })
                                                     .setPositiveButton( R.string.imhere_share_ok, null )
                                                     .setNegativeButton( R.string.imhere_share_cancel, new DialogInterface.OnClickListener()
                                                                {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which)
                                                                    {
                                                                        finish();
                                                                    }
                                                                })
                                                     .setCancelable( false );

            String latestShareMessage = pref.getString( "IM_HERE_SHARE_MESSAGE", "" );

            final EditText edtShareMessage = new EditText( this );
            edtShareMessage.setHint( R.string.imhere_share_input_message );
            edtShareMessage.setSingleLine( true );
            // The message is capped at 100 characters and starts with the last message sent, read
            // from preferences.
            edtShareMessage.setFilters( new InputFilter[] { new InputFilter.LengthFilter(100) } );
            edtShareMessage.setText( latestShareMessage );

            LinearLayout layoutShareContents = new LinearLayout( this );
            layoutShareContents.setOrientation( LinearLayout.VERTICAL );
            layoutShareContents.addView( edtShareMessage );
            // layoutMapView is assigned inline so the posted runnable and onDestroy can reach the
            // container inside this dialog.
            layoutShareContents.addView( layoutMapView = new LinearLayout( this ) );

            alertDialogBuilder.setView( layoutShareContents );

            final AlertDialog alertDialog = alertDialogBuilder.show();
            // Clearing the dim flag keeps the window behind the dialog undimmed.
            alertDialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

            // Map setup is posted to the handler so it runs after the dialog is shown and
            // layoutMapView has layout params to edit; getLayoutParams() is null before the view
            // is attached.
            commonHandler.post( new Runnable()
            {
                @SuppressWarnings( "deprecation" )
                @Override
                public void run()
                {
                    try
                    {
                        ViewGroup.LayoutParams params = layoutMapView.getLayoutParams();
                        // The map area is 30% of the screen height; on a 1920-pixel-tall screen
                        // that is (int)(1920 * 0.3f) = 576 pixels.
                        params.height = ( int )( getResources().getDisplayMetrics().heightPixels * 0.3f );
                        layoutMapView.setLayoutParams( params );

                        final GoogleMapOptions googleMapsOptions = new GoogleMapOptions();
                        googleMapsOptions.compassEnabled( false );
                        googleMapsOptions.rotateGesturesEnabled( false );

                        // Order required by the map wrapper: create the view, give it a fixed id,
                        // attach it, then run the onCreate and onResume lifecycle calls before
                        // adding markers.
                        View googleMapView = mapManager.initialize( ImHereActivity.this, googleMapsOptions );
                        mapManager.setID( GOOGLE_MAPVIEW_ID1 );
                        layoutMapView.addView( googleMapView );
                        mapManager.onCreate( null );
                        mapManager.onResume();

                        // Marker at the initial fix with no title or snippet; the same marker
                        // object is moved by the click listener below.
                        final Object marker = mapManager.addMarker( null, null, shareLocation.getLatitude(), shareLocation.getLongitude(), 120.0f );
                        mapManager.showInfoWindow( marker );
                        // A tap moves the shared point: it rewrites shareLocation in place, moves
                        // the marker and pans the camera. Altitude, accuracy and time keep the
                        // values of the original fix.
                        mapManager.setOnMapClickListener(new MapManager.OnMapClickListener()
                        {
                            @Override
                            public void onMapClick(double latitude, double longitude)
                            {
                                shareLocation.setLatitude( latitude );
                                shareLocation.setLongitude( longitude );

                                mapManager.setMarkerPosition( marker, latitude, longitude );

                                mapManager.animateCamera( shareLocation.getLatitude(), shareLocation.getLongitude() );
                            }
                        });

                        // The zoom animation is posted to the map view's own queue so it runs
                        // after that view has been laid out; the zoom level is a fraction of the
                        // map's maximum zoom.
                        mapManager.getMapView().post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mapManager.animateCamera( shareLocation.getLatitude(), shareLocation.getLongitude(), mapManager.getMaxZoomLevel() * MAPVIEW_LOCATION_DEFAULT_ZOOM_LEVEL );
                            }
                        });
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            });

            // OK starts enabled only if a saved channel was restored; otherwise the single-choice
            // listener enables it on the first pick.
            alertDialog.getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( checkedItem >= 0 );
            // Replaces the default button handler, so pressing OK leaves the selection dialog open
            // until a branch dismisses it explicitly.
            alertDialog.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int checkedPosition = alertDialog.getListView().getCheckedItemPosition();
                    // Defensive check: with nothing checked the click does nothing.
                    if ( checkedPosition >= 0 )
                    {
                        String shareMessage = edtShareMessage.getText().toString();

                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString( "IM_HERE_SHARE_MESSAGE", shareMessage );
                        editor.putString( "IM_HERE_SHARE_LATEST_APP", shareAppList[checkedPosition] );
                        // The message and chosen channel are saved before branching, so they are
                        // kept even if the user cancels a later dialog.
                        editor.commit();

                        // Branches compare labels with equals (case-sensitive), unlike the
                        // case-insensitive restore above; both come from the same array, so they
                        // always match here.
                        if ( shareAppList[checkedPosition].equals( shareMyChildren ) )
                        {
                            // Without this device's push registration id no reply address can be
                            // sent, so the else branch at the end shows a toast and closes.
                            final String myPushRegistrationID = GCMIntentService.getRegistrationID(ImHereActivity.this);
                            if ( "".equals( myPushRegistrationID ) == false )
                            {
                                // The map's values are copied into a list so positions can link
                                // the dialog rows, the checkedItems flags and the users: index i
                                // means the same user in all three.
                                Map<String, ChatUser> chatUserList = Client.getChatUserList( ImHereActivity.this );

                                final List<ChatUser> userList = new ArrayList<ChatUser>();

                                Iterator<Map.Entry<String, ChatUser>> iterator = chatUserList.entrySet().iterator();
                                while ( iterator.hasNext() == true )
                                {
                                    Map.Entry<String, ChatUser> entry = iterator.next();
                                    userList.add( entry.getValue() );
                                }

                                // With no chat users there is nobody to deliver to, so both
                                // dialogs close and the activity ends.
                                if ( userList.size() == 0 )
                                {
                                    toasting( R.string.imhere_share_mychildren_no_user, Toast.LENGTH_LONG );

                                    alertDialog.dismiss();
                                    finish();
                                }
                                else
                                {
                                    Spanned[] items = new Spanned[userList.size()];
                                    for ( int index = 0; index < userList.size(); ++index )
                                    {
                                        ChatUser chatUser = userList.get( index );
                                        // Each row shows the user type and the HTML-escaped
                                        // nickname inside small bold markup; escaping keeps a
                                        // nickname containing angle brackets from being read as
                                        // tags.
                                        items[index] = Html.fromHtml( String.format( (Locale) null, "<small><b>[%s]</b> %s</small>", chatUser.userType.displayName( ImHereActivity.this ), htmlText( chatUser.userNickName ) ) );
                                    }

                                    // Rows are preselected from the saved list of user ids
                                    // separated by semicolons. A user id is marked when it appears
                                    // in the saved text, and saved ids with no matching user are
                                    // ignored.
                                    final boolean[] checkedItems  = new boolean[items.length];

                                    String[] myChildrenArray = pref.getString( "IM_HERE_SHARE_MYCHILDREN_LIST", "" ).split("[;]");
                                    for ( String childrenID : myChildrenArray )
                                    {
                                        for ( int index = 0; index < userList.size(); ++index )
                                        {
                                            if ( userList.get(index).userID.equals( childrenID ) == true )
                                            {
                                                checkedItems[index] = true;
                                            }
                                        }
                                    }

                                    // Android's multi-choice list writes each tap into the
                                    // checkedItems array passed here, so this listener and the
                                    // send handler read the current selection straight from that
                                    // array.
                                    final AlertDialog   userListDialog = new AlertDialog.Builder( ImHereActivity.this )
                                                                                        .setTitle( Html.fromHtml( getString( R.string.imhere_share_mychildren_title ) ) )
                                                                                        .setMultiChoiceItems( items, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
                                                                                        {
                                                                                            @Override
                                                                                            public void onClick( DialogInterface dialog, int which, boolean isChecked )
                                                                                            {
                                                                                                // Send stays enabled while at least one row is
                                                                                                // checked; unchecking the last row disables it.
                                                                                                boolean leastOneInvite = false;

                                                                                                for ( int i = 0; i < checkedItems.length; ++i )
                                                                                                {
                                                                                                    if ( checkedItems[i] == true )
                                                                                                    {
                                                                                                        leastOneInvite = true;
                                                                                                        break;
                                                                                                    }
                                                                                                }

                                                                                                ((AlertDialog)dialog).getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( leastOneInvite );
                                                                                            }
                                                                                        })
                                                                                        .setPositiveButton( R.string.imhere_share_mychildren_send, null )
                                                                                        .setNegativeButton( R.string.imhere_share_mychildren_cancel, null )
                                                                                        .show();
                                    // Initial state of send: disabled, then enabled if any row
                                    // came preselected from preferences.
                                    userListDialog.getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( false );
                                    for ( int i = 0; i < checkedItems.length; ++i )
                                    {
                                        if ( checkedItems[i] == true )
                                        {
                                            userListDialog.getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( true );
                                            break;
                                        }
                                    }
                                    // Replaces the send handler so the dialog stays open while
                                    // messages go out; the background thread dismisses it when
                                    // done.
                                    userListDialog.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick( View v )
                                        {
                                            // The checked ids are saved with a trailing semicolon
                                            // each: users A and B give "A;B;", which the split on
                                            // load turns back into the two ids.
                                            StringBuffer buffer = new StringBuffer();
                                            for ( int i = 0; i < checkedItems.length; ++i )
                                            {
                                                if ( checkedItems[i] == true )
                                                {
                                                    buffer.append( String.format( (Locale) null, "%s;", userList.get(i).userID ) );
                                                }
                                            }

                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putString( "IM_HERE_SHARE_MYCHILDREN_LIST", buffer.toString() );
                                            editor.commit();

                                            String phoneNumber = "";
                                            TelephonyManager telephonyManager = ( TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
                                            try
                                            {
                                                // This device's own number, formatted, is sent so
                                                // the receiver can call back. If reading or
                                                // formatting fails, phoneNumber stays an empty
                                                // string.
                                                phoneNumber = PhoneNumberUtils.formatNumber( telephonyManager.getLine1Number() );
                                            }
                                            catch ( Exception e )
                                            {
                                            }

                                            // One timestamp serves as both MESSAGE_ID and
                                            // IM_HERE_TIME, so the receiver's displayed send time
                                            // matches the message id.
                                            final long messageID = System.currentTimeMillis();

                                            // Payload for the receiving side. Location fields fall
                                            // back to -1 when there is no location; shareLocation
                                            // is always set on this path. Errors from put are
                                            // ignored, leaving the fields added so far.
                                            final JSONObject imHereJSONObject = new JSONObject();
                                            try
                                            {
                                                imHereJSONObject.put( "MESSAGE_ID", messageID );
                                                imHereJSONObject.put( "PROCESSOR", "ImHereImpl" );
                                                imHereJSONObject.put( "PERSON_ID", Util.getDeviceID( ImHereActivity.this ) );
                                                imHereJSONObject.put( "CHAT_NICK_NAME", chatNickName );
                                                imHereJSONObject.put( "IM_HERE_LOCATION_LATITUDE",  shareLocation == null ? -1 : shareLocation.getLatitude() );
                                                imHereJSONObject.put( "IM_HERE_LOCATION_LONGITUDE", shareLocation == null ? -1 : shareLocation.getLongitude() );
                                                imHereJSONObject.put( "IM_HERE_LOCATION_ALTITUDE",  shareLocation == null ? -1 : shareLocation.getAltitude() );
                                                imHereJSONObject.put( "IM_HERE_LOCATION_ACCURACY",  shareLocation == null ? -1 : shareLocation.getAccuracy() );
                                                imHereJSONObject.put( "IM_HERE_LOCATION_TIME",      shareLocation == null ? -1 : shareLocation.getTime() );
                                                imHereJSONObject.put( "IM_HERE_PHONE_NUMBER", phoneNumber );
                                                imHereJSONObject.put( "IM_HERE_TIME", messageID );
                                                imHereJSONObject.put( "IM_HERE_MESSAGE", shareMessage );
                                                imHereJSONObject.put( "REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID );
                                            }
                                            catch ( Exception e )
                                            {
                                            }

                                            // The progress dialog is shown first and the sending
                                            // starts in its OnShowListener, so the wait message is
                                            // visible before the blocking delivery calls begin.
                                            final SimpleProgress simpleProgress = new SimpleProgress( commonHandler,
                                                                                                      null,
                                                                                                      getString( R.string.wait_message ),
                                                                                                      true, true, null );
                                            simpleProgress.show( new DialogInterface.OnShowListener()
                                            {
                                                @Override
                                                public void onShow(DialogInterface dialog)
                                                {
                                                    // Delivery runs on a separate thread, one
                                                    // deliveryMessage call per checked user, each tagged
                                                    // with its own current-time string and addressed to
                                                    // that user's push registration id.
                                                    new Thread( new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            for ( int i = 0; i < checkedItems.length; ++i )
                                                            {
                                                                if ( checkedItems[i] == true )
                                                                {
                                                                    GCMIntentService.deliveryMessage( ImHereActivity.this, System.currentTimeMillis() + "", "REQUEST_MESSAGE", imHereJSONObject, userList.get(i).userPushRegistrationID );
                                                                }
                                                            }

                                                            // After every delivery call has returned, the
                                                            // progress dialog, both selection dialogs and the
                                                            // activity are closed from this thread.
                                                            simpleProgress.hide();

                                                            alertDialog.dismiss();
                                                            userListDialog.dismiss();
                                                            finish();
                                                        }
                                                    } ).start();
                                                }
                                            } );
                                        }
                                    } );
                                }
                            }
                            else
                            {
                                toasting( R.string.none_push_registration_id, Toast.LENGTH_LONG );

                                alertDialog.dismiss();
                                finish();
                            }
                        }
                        else if ( shareAppList[checkedPosition].equals( shareSMS ) )
                        {
                            // Recipient numbers shared by the link-click remover, the add button
                            // and the send button of the SMS dialog; duplicates are kept out by
                            // contains checks.
                            final List<String> contactNumberList = new ArrayList<String>();

                            LinearLayout layoutContact = new LinearLayout( ImHereActivity.this );
                            layoutContact.setOrientation( LinearLayout.VERTICAL );

                            // The list of recipients is drawn as links so a tap on one can be
                            // caught by ExLinkMovementMethod and removes that number.
                            final TextView txtContactList = new TextView( ImHereActivity.this );
                            txtContactList.setBackgroundColor( Color.BLACK );
                            txtContactList.setTextColor( Color.LTGRAY );
                            txtContactList.setTextAppearance( ImHereActivity.this, android.R.style.TextAppearance_Large );
                            txtContactList.setPadding( 20, 0, 20, 20 );

                            LinearLayout layoutContactItem = new LinearLayout( ImHereActivity.this );
                            layoutContactItem.setOrientation( LinearLayout.HORIZONTAL );

                            final EditText edtContactNumber = new EditText( ImHereActivity.this );
                            edtContactNumber.setHint( R.string.imhere_share_contacts_input_hints );
                            edtContactNumber.setSingleLine( true );
                            edtContactNumber.setInputType( InputType.TYPE_CLASS_PHONE );

                            Button btnContactSelect = new Button( ImHereActivity.this );
                            btnContactSelect.setText( R.string.imhere_share_contacts_select );

                            layoutContactItem.addView( edtContactNumber, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f ) );
                            layoutContactItem.addView( btnContactSelect, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT ) );

                            layoutContact.addView( txtContactList );
                            layoutContact.addView( layoutContactItem );

                            ImHereActivity.this.edtContactNumber = edtContactNumber;

                            // Opens the system contact picker over phone entries; the result comes
                            // back through onActivityResult with REQUEST_CODE_IS_GET_CONTACT.
                            btnContactSelect.setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View view )
                                {
                                    Intent contactIntent = new Intent( Intent.ACTION_PICK );
                                    contactIntent.setData( ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                                    startActivityForResult( contactIntent, REQUEST_CODE_IS_GET_CONTACT );
                                }
                            });

                            // Tapping a number link removes it. Each link's href is the number
                            // itself, so getURL() returns the exact list entry. When the list
                            // becomes empty, the hint text is shown instead of links.
                            ExLinkMovementMethod exLinkMovementMethod = new ExLinkMovementMethod( new ExLinkMovementMethod.OnClickListener()
                            {
                                @Override
                                public void onClick(TextView widget, ClickableSpan clickableSpan)
                                {
                                    String contactNumber = ( ( URLSpan )clickableSpan ).getURL();
                                    contactNumberList.remove( contactNumber );

                                    if ( contactNumberList.size() != 0 )
                                    {
                                        StringBuffer buffer = new StringBuffer();
                                        for ( String number : contactNumberList )
                                        {
                                            buffer.append( String.format( (Locale) null, "<a href='%s'>%s</a>&nbsp;", number, number ) );
                                        }

                                        txtContactList.setText( Html.fromHtml( buffer.toString() ) );

                                        edtContactNumber.setText( "" );
                                    }
                                    else
                                    {
                                        txtContactList.setText( Html.fromHtml( getString( R.string.imhere_share_contacts_message ) ) );
                                    }
                                }
                            } );
                            txtContactList.setMovementMethod( exLinkMovementMethod );

                            // All three buttons get null listeners so the add and send handlers
                            // set after show() can keep the dialog open; cancel keeps the default
                            // close behaviour.
                            final AlertDialog contactDialog = new AlertDialog.Builder( ImHereActivity.this )
                                                                             .setTitle( Html.fromHtml( getString( R.string.imhere_share_contacts_title ) ) )
                                                                             .setView( layoutContact )
                                                                             .setPositiveButton( R.string.imhere_share_contacts_add, null )
                                                                             .setNeutralButton( R.string.imhere_share_contacts_send, null )
                                                                             .setNegativeButton( R.string.imhere_share_contacts_cancel, null )
                                                                             .show();
                            // The list is empty at this point, so clear() leaves it unchanged.
                            contactNumberList.clear();

                            // Saved numbers are stored as a semicolon-separated list; empty pieces
                            // and repeats are skipped, so "a;;a;b;" loads as [a, b].
                            String[] contactListArray = pref.getString( "IM_HERE_SHARE_SMS_CONTACTLIST", "" ).split("[;]");
                            for ( String phoneNumber : contactListArray )
                            {
                                if ( phoneNumber != null && !"".equals( phoneNumber ) && contactNumberList.contains( phoneNumber ) == false )
                                {
                                    contactNumberList.add( phoneNumber );
                                }
                            }

                            // Draws the loaded numbers as links separated by non-breaking spaces,
                            // or the hint text when none were saved.
                            if ( contactNumberList.size() != 0 )
                            {
                                StringBuffer buffer = new StringBuffer();
                                for ( String number : contactNumberList )
                                {
                                    buffer.append( String.format( (Locale) null, "<a href='%s'>%s</a>&nbsp;", number, number ) );
                                }

                                txtContactList.setText( Html.fromHtml( buffer.toString() ) );

                                edtContactNumber.setText( "" );
                            }
                            else
                            {
                                txtContactList.setText( Html.fromHtml( getString( R.string.imhere_share_contacts_message ) ) );
                            }

                            contactDialog.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View view )
                                {
                                    // The typed number is formatted before the empty and duplicate
                                    // checks, so the same number typed with or without separators
                                    // is compared in formatted form.
                                    String contactNumber = PhoneNumberUtils.formatNumber( edtContactNumber.getText().toString() );
                                    if ( "".equals( contactNumber ) == true )
                                    {
                                        toasting( R.string.imhere_share_contacts_input_message, Toast.LENGTH_LONG );
                                    }
                                    else if ( contactNumberList.contains( contactNumber ) == false )
                                    {
                                        contactNumberList.add( contactNumber );

                                        StringBuffer buffer = new StringBuffer();
                                        for ( String number : contactNumberList )
                                        {
                                            buffer.append( String.format( (Locale) null, "<a href='%s'>%s</a>&nbsp;", number, number ) );
                                        }

                                        txtContactList.setText( Html.fromHtml( buffer.toString() ) );

                                        edtContactNumber.setText( "" );
                                    }
                                    else
                                    {
                                        toasting( R.string.imhere_share_contacts_input_exist, Toast.LENGTH_LONG );
                                    }
                                }
                            } );

                            // Send handler: with at least one number it saves the list and starts
                            // sending; with none it only shows a toast and the dialog stays open.
                            contactDialog.getButton( AlertDialog.BUTTON_NEUTRAL ).setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View view )
                                {
                                    if ( contactNumberList.size() != 0 )
                                    {
                                        StringBuffer buffer = new StringBuffer();
                                        for ( String phoneNumber : contactNumberList )
                                        {
                                            // Saved in the same "number;" form that the loader
                                            // above splits on.
                                            buffer.append( String.format( (Locale) null, "%s;", phoneNumber ) );
                                        }

                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putString( "IM_HERE_SHARE_SMS_CONTACTLIST", buffer.toString() );
                                        editor.commit();

                                        // The map link uses six decimal places of the possibly
                                        // tapped location; the null locale keeps the decimal point
                                        // a dot.
                                        String shareURL = String.format( (Locale) null, "http://maps.google.com/maps?q=%.6f,%.6f", shareLocation.getLatitude(), shareLocation.getLongitude() );
                                        final String textMessage = String.format( (Locale) null, "I'm Here %s", shareURL );

                                        final SimpleProgress simpleProgress = new SimpleProgress( commonHandler,
                                                                                                  null,
                                                                                                  getString( R.string.wait_message ),
                                                                                                  true, true, null);
                                        simpleProgress.show( new DialogInterface.OnShowListener()
                                        {
                                            @Override
                                            public void onShow(DialogInterface dialog)
                                            {
                                                new Thread( new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        SmsManager smsManager = SmsManager.getDefault();
                                                        if ( smsManager != null )
                                                        {
                                                            try
                                                            {
                                                                // One broadcast PendingIntent is used as both the
                                                                // sent and delivered callback for every message.
                                                                PendingIntent anythingIntent = PendingIntent.getBroadcast( getApplicationContext(), 0, new Intent( "android.intent.action.mychildren.anything" ), 0 );

                                                                // For each number, the user's message goes first if
                                                                // it is not empty, then the location text. Each send
                                                                // is followed by a 3-second sleep, so two numbers
                                                                // with a message give four SMS and about 12 seconds
                                                                // of waiting.
                                                                for ( String phoneNumber : contactNumberList )
                                                                {
                                                                    if ( "".equals( shareMessage ) == false )
                                                                    {
                                                                        smsManager.sendTextMessage( phoneNumber, null, shareMessage, anythingIntent, anythingIntent );
                                                                        try
                                                                        {
                                                                            Thread.sleep( 3000 );
                                                                        }
                                                                        catch ( Exception e )
                                                                        {
                                                                        }
                                                                    }

                                                                    smsManager.sendTextMessage( phoneNumber, null, textMessage, anythingIntent, anythingIntent );
                                                                    try
                                                                    {
                                                                        Thread.sleep( 3000 );
                                                                    }
                                                                    catch ( Exception e )
                                                                    {
                                                                    }
                                                                }
                                                            }
                                                            catch ( Exception e )
                                                            {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        // Reached whether sending succeeded or failed, or
                                                        // SmsManager was null; closes all dialogs and the
                                                        // activity.
                                                        simpleProgress.hide();

                                                        alertDialog.dismiss();
                                                        contactDialog.dismiss();
                                                        finish();
                                                    }
                                                }).start();
                                            }
                                        } );
                                    }
                                    else
                                    {
                                        toasting( R.string.imhere_share_contacts_input_message, Toast.LENGTH_LONG );
                                    }
                                }
                            } );
                        }
                        else if ( shareAppList[checkedPosition].equals( shareKakaoTalk ) )
                        {
                            // Builds a kakaolink URL from the message text, the map link, and this
                            // app's package name and version name. The URL is opened with
                            // ACTION_VIEW; if no handler exists or the package lookup fails, the
                            // error is ignored and the activity still closes.
                            String shareURL    = String.format( (Locale) null, "http://maps.google.com/maps?q=%.6f,%.6f", shareLocation.getLatitude(), shareLocation.getLongitude() );
                            String textMessage = String.format( (Locale) null, "I'm Here[%s] %s", chatNickName, shareMessage );

                            try
                            {
                                PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );

                                // The message and URL are inserted into the query string without
                                // encoding.
                                String kakaoTalkMessage = String.format( (Locale) null, "kakaolink://sendurl?msg=%s&url=%s&appid=%s&appver=%s", textMessage, shareURL, getPackageName(), packageInfo.versionName );

                                startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( kakaoTalkMessage ) ) );
                            }
                            catch (Exception e)
                            {
                            }

                            alertDialog.dismiss();
                            finish();
                        }
                        else if ( shareAppList[checkedPosition].equals( shareEmail ) )
                        {
                            // Same structure as the SMS branch: a list of addresses shown as
                            // removable links, an add button, a send button, and the list saved
                            // under its own preferences key.
                            final List<String> emailList = new ArrayList<String>();

                            LinearLayout layoutEmail = new LinearLayout( ImHereActivity.this );
                            layoutEmail.setOrientation( LinearLayout.VERTICAL );

                            final TextView txtEmailList = new TextView( ImHereActivity.this );
                            txtEmailList.setBackgroundColor( Color.BLACK );
                            txtEmailList.setTextColor( Color.LTGRAY );
                            txtEmailList.setTextAppearance( ImHereActivity.this, android.R.style.TextAppearance_Large );
                            txtEmailList.setPadding( 20, 0, 20, 20 );

                            LinearLayout layoutEmailItem = new LinearLayout( ImHereActivity.this );
                            layoutEmailItem.setOrientation( LinearLayout.HORIZONTAL );

                            final EditText edtEmailAddress = new EditText( ImHereActivity.this );
                            edtEmailAddress.setHint( R.string.imhere_share_email_input_hints );
                            edtEmailAddress.setSingleLine( true );
                            edtEmailAddress.setInputType( InputType.TYPE_CLASS_TEXT );

                            layoutEmailItem.addView( edtEmailAddress, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f ) );

                            layoutEmail.addView( txtEmailList );
                            layoutEmail.addView( layoutEmailItem );

                            ExLinkMovementMethod exLinkMovementMethod = new ExLinkMovementMethod( new ExLinkMovementMethod.OnClickListener()
                            {
                                @Override
                                public void onClick(TextView widget, ClickableSpan clickableSpan)
                                {
                                    String emailAddress = ( ( URLSpan )clickableSpan ).getURL();
                                    emailList.remove( emailAddress );

                                    if ( emailList.size() != 0 )
                                    {
                                        StringBuffer buffer = new StringBuffer();
                                        for ( String address : emailList )
                                        {
                                            buffer.append( String.format( (Locale) null, "<a href='%s'>%s</a>&nbsp;", address, address ) );
                                        }

                                        txtEmailList.setText( Html.fromHtml( buffer.toString() ) );

                                        edtEmailAddress.setText( "" );
                                    }
                                    else
                                    {
                                        txtEmailList.setText( Html.fromHtml( getString( R.string.imhere_share_email_message ) ) );
                                    }
                                }
                            } );
                            txtEmailList.setMovementMethod( exLinkMovementMethod );

                            final AlertDialog emailDialog = new AlertDialog.Builder( ImHereActivity.this )
                                                                           .setTitle( Html.fromHtml( getString( R.string.imhere_share_email_title ) ) )
                                                                           .setView( layoutEmail )
                                                                           .setPositiveButton( R.string.imhere_share_email_add, null )
                                                                           .setNeutralButton( R.string.imhere_share_email_send, null )
                                                                           .setNegativeButton( R.string.imhere_share_email_cancel, null )
                                                                           .show();
                            // The list is empty at this point, so clear() leaves it unchanged.
                            emailList.clear();

                            // Saved addresses are split on semicolons; empty pieces and repeats
                            // are skipped.
                            String[] emailListArray = pref.getString( "IM_HERE_SHARE_EMAIL_LIST", "" ).split("[;]");
                            for ( String address : emailListArray )
                            {
                                if ( address != null && !"".equals( address ) && emailList.contains( address ) == false )
                                {
                                    emailList.add( address );
                                }
                            }

                            if ( emailList.size() != 0 )
                            {
                                StringBuffer buffer = new StringBuffer();
                                for ( String address : emailList )
                                {
                                    buffer.append( String.format( (Locale) null, "<a href='%s'>%s</a>&nbsp;", address, address ) );
                                }

                                txtEmailList.setText( Html.fromHtml( buffer.toString() ) );

                                edtEmailAddress.setText( "" );
                            }
                            else
                            {
                                txtEmailList.setText( Html.fromHtml( getString( R.string.imhere_share_email_message ) ) );
                            }

                            emailDialog.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View view )
                                {
                                    String emailAddress = PhoneNumberUtils.formatNumber( edtEmailAddress.getText().toString() );
                                    // An empty entry shows a toast, and a repeat shows the
                                    // already-exists toast; otherwise the address is added and the
                                    // link list redrawn.
                                    if ( "".equals( emailAddress ) == true )
                                    {
                                        toasting( R.string.imhere_share_email_input_message, Toast.LENGTH_LONG );
                                    }
                                    else if ( emailList.contains( emailAddress ) == false )
                                    {
                                        emailList.add( emailAddress );

                                        StringBuffer buffer = new StringBuffer();
                                        for ( String address : emailList )
                                        {
                                            buffer.append( String.format( (Locale) null, "<a href='%s'>%s</a>&nbsp;", address, address ) );
                                        }

                                        txtEmailList.setText( Html.fromHtml( buffer.toString() ) );

                                        edtEmailAddress.setText( "" );
                                    }
                                    else
                                    {
                                        toasting( R.string.imhere_share_email_input_exist, Toast.LENGTH_LONG );
                                    }
                                }
                            });

                            // Unlike SMS, sending is allowed with an empty list: the list is saved
                            // only when non-empty, and the mail app then opens without recipients.
                            emailDialog.getButton( AlertDialog.BUTTON_NEUTRAL ).setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View view )
                                {
                                    if ( emailList.size() > 0 )
                                    {
                                        StringBuffer buffer = new StringBuffer();
                                        for (String address : emailList)
                                        {
                                            buffer.append( String.format((Locale) null, "%s;", address) );
                                        }

                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putString( "IM_HERE_SHARE_EMAIL_LIST", buffer.toString() );
                                        editor.commit();
                                    }

                                    String shareURL    = String.format( (Locale) null, "http://maps.google.com/maps?q=%.6f,%.6f", shareLocation.getLatitude(), shareLocation.getLongitude() );
                                    // The email body puts nickname, message and map link on one
                                    // line; the subject is the app name.
                                    String textMessage = String.format( (Locale) null, "I'm Here[%s] %s %s", chatNickName, shareMessage, shareURL );

                                    Intent sendIntent = new Intent( Intent.ACTION_SEND );
                                    if ( emailList.size() > 0 )
                                    {
                                        String[] emailAddresses = new String[emailList.size()];
                                        for ( int i = 0; i < emailList.size(); ++i )
                                        {
                                            emailAddresses[i] = emailList.get(i);
                                        }
                                        sendIntent.putExtra( Intent.EXTRA_EMAIL, emailAddresses );
                                    }
                                    sendIntent.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.app_name ) );
                                    sendIntent.putExtra( Intent.EXTRA_TEXT, textMessage );
                                    // The message/rfc822 type limits the chooser to email-capable
                                    // apps; the activity finishes right after handing off, without
                                    // waiting for the mail app.
                                    sendIntent.setType("message/rfc822");

                                    startActivity( sendIntent );

                                    alertDialog.dismiss();
                                    emailDialog.dismiss();
                                    finish();
                                }
                            } );
                        }
                        else if ( shareAppList[checkedPosition].equals( shareEtc ) )
                        {
                            // Generic plain-text share of the same one-line message, sent to any
                            // app that accepts ACTION_SEND.
                            String shareURL = String.format( (Locale) null, "http://maps.google.com/maps?q=%.6f,%.6f", shareLocation.getLatitude(), shareLocation.getLongitude() );
                            String textMessage = String.format( (Locale) null, "I'm Here[%s] %s %s", chatNickName, shareMessage, shareURL );

                            Intent sendIntent = new Intent( Intent.ACTION_SEND );
                            sendIntent.putExtra( Intent.EXTRA_TEXT, textMessage );
                            sendIntent.setType("text/plain");

                            startActivity( sendIntent );

                            alertDialog.dismiss();
                            finish();
                        }
                    }
                }
            });
        }
        else
        {
            // No location could be found, so nothing can be shared.
            toasting( R.string.imhere_share_unknown_location, Toast.LENGTH_LONG );
            finish();
        }
    }

    /**
     * Escapes a value for the HTML strings in the dialogs. String.valueOf turns null into the text
     * "null", so a missing extra shows as that word rather than throwing.
     */
    private static String htmlText( String value )
    {
        return TextUtils.htmlEncode( String.valueOf( value ) );
    }

    /**
     * Shows a received location. It wakes the screen, builds a dialog with the sender's details
     * and a map sized to fill the rest of the screen, and plays a notification sound. Tracking is
     * possible only when latitude, longitude and time are all present.
     */
    private void receiveImHere( Intent intent )
    {
        // Wakes the device so the dialog is visible; finish() releases the same locks.
        PushWakeLock.acquireWakeUp( this, true, true, true, true );

        final String personID = intent.getStringExtra("PERSON_ID");
        final String personPushRegistrationID = intent.getStringExtra("PERSON_PUSH_REGISTRATION_ID");
        final String chatNickName = intent.getStringExtra("CHAT_NICK_NAME");

        // Coordinates arrive as float extras with -1 as the default for a missing value; the
        // tracking button checks for this value.
        final float imHereLocationLatitude  = intent.getFloatExtra( "IM_HERE_LOCATION_LATITUDE" , -1 );
        final float imHereLocationLongitude = intent.getFloatExtra( "IM_HERE_LOCATION_LONGITUDE", -1 );
        final float imHereLocationAltitude  = intent.getFloatExtra( "IM_HERE_LOCATION_ALTITUDE" , -1 );
        final float imHereLocationAccuracy  = intent.getFloatExtra( "IM_HERE_LOCATION_ACCURACY" , -1 );
        final long  imHereLocationTime      = intent.getLongExtra ( "IM_HERE_LOCATION_TIME"     , -1 );
        final String imHerePhoneNumber      = intent.getStringExtra( "IM_HERE_PHONE_NUMBER" );
        final long   imHereTime             = intent.getLongExtra( "IM_HERE_TIME", -1 );
        final String imHereMessage          = intent.getStringExtra( "IM_HERE_MESSAGE" );
        final String imHereAddress          = intent.getStringExtra( "IM_HERE_ADDRESS" );

        // The send time is formatted for display; a missing IM_HERE_TIME gives -1, which is
        // formatted like any other timestamp.
        final String dispImHereTime         = DateFormatUtil.format( "yyyy-MM-dd HH:mm:ss", imHereTime );

        Map<String, ChatUser> chatUserList = Client.getChatUserList( this );

        // Prefer the nickname from the local chat user list when the sender is known
        ChatUser chatUser = chatUserList.get( personID );
        final String imHereNickName = chatUser != null ? chatUser.userNickName : chatNickName;

        // Fills the message template with time, nickname, address and message, all HTML-escaped;
        // an empty message is replaced by the no-message text.
        String imHereDispMessage = String.format( (Locale) null,
                                                  getString( R.string.imhere_share_receive_mychildren_message ),
                                                  dispImHereTime,
                                                  htmlText( imHereNickName ),
                                                  htmlText( imHereAddress ),
                                                  "".equals( imHereMessage ) == false ? htmlText( imHereMessage ) : getString( R.string.imhere_share_receive_mychildren_no_message ) );

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
        alertDialogBuilder.setTitle( Html.fromHtml( String.format( (Locale) null, getString( R.string.imhere_share_receive_mychildren_title ), htmlText( imHereNickName ) ) ) );
        alertDialogBuilder.setMessage( Html.fromHtml( imHereDispMessage ) );
        // Tracking gets a null listener here; its handler is set after show() so pressing it
        // leaves the dialog open when coordinates are missing.
        alertDialogBuilder.setPositiveButton( R.string.imhere_share_receive_mychildren_tracking, null );
        // The call button is added unless the number extra is an empty string.
        if ( "".equals( imHerePhoneNumber ) == false )
        {
            alertDialogBuilder.setNeutralButton( R.string.imhere_share_receive_mychildren_call, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // Calls the sender's number directly; if the call intent fails, the error
                        // is printed and the dialog stays open.
                        Intent callIntent = new Intent( Intent.ACTION_CALL, Uri.parse( "tel://" + imHerePhoneNumber ) );
                        startActivity( callIntent );

                        finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } );
        }
        alertDialogBuilder.setNegativeButton( R.string.imhere_share_receive_mychildren_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        } );
        // The map container is the dialog's whole custom view, and is kept in layoutMapView for
        // the posted setup and onDestroy.
        alertDialogBuilder.setView( layoutMapView = new LinearLayout( this ) );
        alertDialogBuilder.setCancelable( false );

        final AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        // Posted so the dialog is laid out before its decor height is measured for sizing the map.
        commonHandler.post( new Runnable()
        {
            @SuppressWarnings( "deprecation" )
            @Override
            public void run()
            {
                try
                {
                    View decorView = alertDialog.getWindow().getDecorView();
                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame( rect );
                    int statusBarHeight = rect.top;

                    ViewGroup.LayoutParams params = layoutMapView.getLayoutParams();
                    // The map gets the screen height left after the dialog and the status bar:
                    // with a 1920-pixel screen, a 900-pixel dialog and a status bar top of 75, the
                    // map is 945 pixels tall.
                    params.height = getResources().getDisplayMetrics().heightPixels - decorView.getHeight() - statusBarHeight;
                    layoutMapView.setLayoutParams( params );

                    final GoogleMapOptions googleMapsOptions = new GoogleMapOptions();
                    googleMapsOptions.compassEnabled( false );
                    googleMapsOptions.rotateGesturesEnabled( false );

                    View googleMapView = mapManager.initialize( ImHereActivity.this, googleMapsOptions );
                    mapManager.setID( GOOGLE_MAPVIEW_ID1 );
                    layoutMapView.addView( googleMapView );
                    mapManager.onCreate( null );
                    mapManager.onResume();

                    // Circle around the received point with the reported accuracy as its radius;
                    // the two colour ints are fill and stroke.
                    mapManager.addCircle( imHereLocationLatitude, imHereLocationLongitude, imHereLocationAccuracy, 0x2000B3FE, 0x8000B3FE, 1.0f );

                    // The marker title combines nickname and send time; the snippet is the
                    // received address.
                    final Object marker = mapManager.addMarker( String.format( (Locale) null, "%s (%s)", imHereNickName, dispImHereTime ), imHereAddress, imHereLocationLatitude, imHereLocationLongitude, 0.0f );
                    mapManager.showInfoWindow( marker );

                    // Zoom runs after the map view's layout pass, the same way as in send mode.
                    mapManager.getMapView().post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mapManager.animateCamera( imHereLocationLatitude, imHereLocationLongitude, mapManager.getMaxZoomLevel() * MAPVIEW_LOCATION_DEFAULT_ZOOM_LEVEL );
                        }
                    } );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        });

        // Tracking needs all three of latitude, longitude and time different from -1. Otherwise
        // the click does nothing and the dialog stays open.
        alertDialog.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                if ( imHereLocationLatitude != -1 && imHereLocationLongitude != -1 && imHereLocationTime != -1 )
                {
                    // Builds a one-entry location history from the received data and passes it to
                    // RegistZoneActivity. The flag records that the person came from this screen.
                    MyChildren.Person person = new MyChildren.Person();
                    person.personID = personID;
                    person.name = imHereNickName;
                    person.tel = imHerePhoneNumber;
                    person.pushRegistrationID = personPushRegistrationID;
                    person.locationHistory = new ArrayList<MyChildren.Person.Location>();
                    person.flag = "ImHereActivity.receiveImHere";

                    MyChildren.Person.Location personLocation = new MyChildren.Person.Location();
                    personLocation.personID = personID;
                    personLocation.address = imHereAddress;
                    personLocation.registTimeMillis = imHereLocationTime;
                    personLocation.latitude = imHereLocationLatitude;
                    personLocation.longitude = imHereLocationLongitude;
                    personLocation.altitude = imHereLocationAltitude;
                    personLocation.accuracy = imHereLocationAccuracy;
                    person.locationHistory.add( personLocation );

                    Intent intent = new Intent( ImHereActivity.this, RegistZoneActivity.class );
                    intent.putExtra( "PERSON", person );
                    startActivity( intent );

                    // Finishing here releases the wake locks and stops the ringtone once the zone
                    // screen has been started.
                    finish();
                }
            }
        } );

        // The ringtone is kept so finish() can stop it on any exit path.
        ringtone = NotificationCenter.NotifyMode.notify( this );
    }
}
