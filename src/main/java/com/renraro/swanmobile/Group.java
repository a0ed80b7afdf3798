package com.renraro.swanmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.ArrayList;

public class Group extends Activity implements View.OnClickListener
{
	/**
	 * Loaded in onResume, and read by ShowGroupDialog and updateGroupButtonHandler.
	 */
	private SharedPreferences prefs;

	private Button btn_ok;
	private ExpandableListView expListViewGroup;
	private ExpandableListAdapter listAdapterGroup;
	/**
	 * The model list handed to the adapter. Checkbox taps write into its items, and IsListChanged
	 * reads them back.
	 */
	private ArrayList<GroupParentItem> expListGroup = new ArrayList<GroupParentItem>();
	private ArrayList<GroupChildItem> expListChild;
	/**
	 * The groups as received, with Checked set from their subcategory. It is the baseline that
	 * edits are compared against.
	 */
	private ArrayList<GroupItem> receivedGroups = new ArrayList<GroupItem>();
	/**
	 * A snapshot of the checkbox states, rebuilt by each IsListChanged call.
	 */
	private ArrayList<GroupItem> currentGroups = new ArrayList<GroupItem>();

	/**
	 * Last "MY" and "NOT" lists received from the service.
	 */
	private GroupList my_groups;
	private GroupList not_groups;

	public static final String GROUP_PENDING_COUNT = "GROUP_PENDING_COUNT";
	/**
	 * Preference key. When it is true, a fetch is pending and ShowGroupDialog shows the wait
	 * dialog.
	 */
	public static final String GROUP_PENDING = "GROUP_PENDING";
	public static final String MYGROUP_COUNT = "MYGROUP_COUNT";
	public static final String NOTGROUP_COUNT = "NOTGROUP_COUNT";

	private BroadcastReceiver group_receiver;
	private IntentFilter intentFilter;
	private BroadcastReceiver connect_receiver;
	private IntentFilter connectionIntentFilter;
	private ProgressDialog wait_dialog;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.groups);

        btn_ok = ( Button )findViewById( R.id.btn_ok_groups );
		btn_ok.setOnClickListener( this );

		// Takes group lists and dialog commands from the service. Either extra may be missing, and
		// each one present is handled on its own.
		group_receiver = new BroadcastReceiver() 
	    {
			@Override
			public void onReceive(Context context, Intent intent)
			{
			    DialogStatus ds = ( DialogStatus )intent.getSerializableExtra( "GshowDialog" );
			    // The GroupList arrives through Parcelable, built by GroupList.CREATOR.
			    GroupList gl = intent.getParcelableExtra( "groups" );

		    	if( gl != null )
			    {
	                // RefreshList appends to receivedGroups, so receivedGroups holds the items in the order the
	                // lists arrive. Row i of the view is built from receivedGroups item i, and
	                // IsListChanged depends on that.
	                if( gl.SubCategory.equals("MY") )
	                {
	                    my_groups = gl;
	                    RefreshList( my_groups );
	                }
	                if( gl.SubCategory.equals("NOT") )
	                {
	                    not_groups = gl;
	                    RefreshList( not_groups );
	                    // After the "NOT" list, the view is rebuilt once more, whether or not
	                    // RefreshList already rebuilt it.
	                    UpdateView();
	                }
	    	    }

	    	    if( ds != null )
	    	    {
	    		    switch( ds )
	    		    {
	    		      case SHOW_GETGROUP:
	    		    	  // Shows the dialog only if the GROUP_PENDING preference is true at that
	    		    	  // moment.
	    		    	  ShowGroupDialog();
	    	          break;

	    		      case HIDE_GETGROUP:
	    		    	  if( wait_dialog != null )
	    			          wait_dialog.dismiss();
	    		    	  // The finished fetch is followed by a fresh request for both lists, with
	    		    	  // receivedGroups cleared first.
	    		    	  UpdateList();
	    	          break;
	    		    }
	    	    }
			}
	    };
	    intentFilter = new IntentFilter();
		intentFilter.addAction( "com.renraro.swanmobile.GROUP_CONTROL" );
		// Registered in onCreate and unregistered in onDestroy, so broadcasts are received even
		// while the activity is paused or stopped.
		registerAppReceiver( group_receiver, intentFilter );

		connect_receiver = new BroadcastReceiver() 
	    {
			@Override
			public void onReceive(Context context, Intent intent)
			{
			    SwanMobile.ConnectionState conn_state = (SwanMobile.ConnectionState)intent.getSerializableExtra( "connectionUpdate" );
				
			    if( conn_state != null )
			    {
		    		switch( conn_state )
				    {
	      			    case CONNECTED:
	      				    // CONNECTED is the reply to the CONNECT broadcast sent by the OK
	      				    // button, and it is the point where the edits are sent.
	      				    updateGroupButtonHandler();
		    	        break;

	                default:
	                break;
	                }
			    }
			}
	    };
		connectionIntentFilter = new IntentFilter();
		connectionIntentFilter.addAction( "com.renraro.swanmobile.IP_CONNECT_CONTROL" );
		registerAppReceiver( connect_receiver, connectionIntentFilter );
    }

	/**
	 * RECEIVER_NOT_EXPORTED exists only from API 33, so older devices use the two-argument form.
	 * The flag keeps broadcasts from other apps out of these receivers.
	 */
	private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter filter )
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
			registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
		else
			registerReceiver( receiver, filter );
	}
	
	@Override
    public void onResume()
	{
		super.onResume();
		
	    prefs = PreferenceManager.getDefaultSharedPreferences( this.getApplicationContext() );

	    // If a fetch is pending, only the dialog is shown. Otherwise both lists are requested
	    // again, unless there are unsent checkbox edits, which the rebuild in UpdateView would
	    // reset.
	    if( ShowGroupDialog() == false )
	    {
	    	if( !IsListChanged() )
	    	    UpdateList();
	    }
	}

	@Override
	public void onBackPressed()
	{
//------Ask for confirmation if the group selection was changed
	    if( IsListChanged() )
	    {
	        // Keys that Alertbox reads to build its confirmation dialog. Show time 0 and visible
	        // buttons leave the choice to the user.
	        Bundle b = new Bundle();
            b.putInt( "Alert_Icon", R.drawable.alert );
            b.putString( "Alert_Text", getString( R.string.groups_alert ));
	        b.putString( "Alert_Accept_Button_Text", getString( R.string.newalarm_alert_accept_btn_text ));
	        b.putString( "Alert_Reject_Button_Text", getString( R.string.newalarm_alert_reject_btn_text ));
            b.putBoolean( "Alert_Accept_Vibrate", false );
            b.putBoolean( "Alert_Reject_Vibrate", false );
            b.putInt( "Alert_ShowTime", 0 );
            b.putBoolean( "Alert_HideButtons", false );
            b.putInt( "Alert_NewAlarm", 0 );
            
	        Intent alert_intent = new Intent( this, Alertbox.class );
            alert_intent.putExtra( "alertMessage", b );
            // Request code 1235 is also the code endActivity passes to finishActivity.
            startActivityForResult( alert_intent, 1235 );	    	
	    }
	    else
	    	endActivity();
	}

	private void endActivity()
	{
		// Closes the Alertbox started with request code 1235 if it is still open, then closes this
		// activity.
		finishActivity( 1235 );	
	    finish();
	}
	
	@Override
	public void onDestroy()
	{
		// Pairs with the two registrations in onCreate.
		unregisterReceiver( group_receiver );
		unregisterReceiver( connect_receiver );
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Alertbox reports its outcome as the ordinal of a ReturnCode. ACCEPTED closes the
		// activity without sending the edits. The request code is not checked.
		if( resultCode == Alertbox.ReturnCode.ACCEPTED.ordinal() )
		{
			endActivity();
		}
		// A rejected or timed-out alert leaves the activity open with its edits intact.
		if( resultCode == Alertbox.ReturnCode.REJECTED.ordinal() )
		{
//DO action if user pressed the reject button
		}
		if( resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal() )
		{
//DO action if dialog timed out
		}
		
	}

    @Override
    public void onClick( View v )
    {
    	switch( v.getId() )
    	{
		    case R.id.btn_ok_groups:
		    {
	    	    // The edits are not sent here. The connect receiver sends them once a CONNECTED
	    	    // update arrives.
	    	    Intent connectivity_intent = new Intent();
	    	    connectivity_intent.setAction( "com.renraro.swanmobile.IP_CONNECT_CONTROL" );
	    	    connectivity_intent.putExtra("connectionUpdate", SwanMobile.ConnectionState.CONNECT);
	    	    sendBroadcast(connectivity_intent);

		        break;
		    }
    	}
    }

    /**
     * Returns true and shows the wait dialog when a fetch is pending, and returns false otherwise.
     * The dialog object is created once and reused.
     */
    private boolean ShowGroupDialog()
    {
    	boolean ret = true;

	    if( prefs.getBoolean( GROUP_PENDING, false ) == true )
	    {
    	    if( wait_dialog == null )
    	    	wait_dialog = new ProgressDialog( this );
	    	
			wait_dialog.setMessage( getString( R.string.groups_get_groups ));
			wait_dialog.setIndeterminate(false);
			wait_dialog.setCancelable( true );
			wait_dialog.setOwnerActivity( this );
			wait_dialog.show();
			// Cancelling the wait dialog closes the whole activity.
			wait_dialog.setOnCancelListener( new DialogInterface.OnCancelListener() 
			{
	            @Override
				public void onCancel( DialogInterface di) 
	            {
	            	endActivity();
	            }
			});
	    }
	    else
	        ret = false;

	    return( ret );
    }

	/**
	 * Sends two separate requests, one per subcategory. Each reply comes back as its own broadcast
	 * carrying a GroupList whose SubCategory is "MY" or "NOT".
	 */
	private void GetGroups()
	{
		Intent  group_intent_my = new Intent( this, Group_Manager.class );
		Intent  group_intent_not = new Intent( this, Group_Manager.class );

		group_intent_my.putExtra( "cmdGroups", COMMAND.GET_MY.name() );
		group_intent_my.setAction( "com.renraro.swanmobile.GROUPMANAGER_CONTROL" );
		startService( group_intent_my );

		group_intent_not.putExtra( "cmdGroups", COMMAND.GET_NOT.name() );
		group_intent_not.setAction( "com.renraro.swanmobile.GROUPMANAGER_CONTROL" );
		startService( group_intent_not );
	}

    private void UpdateList()
    {
    	// receivedGroups is cleared before the new request so the replies are not appended to stale items.
    	receivedGroups.clear();


    	GetGroups();
    }
    
    private void RefreshList( GroupList groupList )
    {
		// UpdateView uses this field, so RefreshList has to run before the first UpdateView.
		expListViewGroup = (ExpandableListView) findViewById( R.id.expandable_listview_group );

		// Lists whose subcategory is neither "MY" nor "NOT" add nothing.
		if( groupList == null )
    		return;
    	
    	if( groupList.SubCategory.equals("MY") )
    	{    	
    		if( groupList.Groups != null )
    		{
                for ( int i = 0; i < groupList.Groups.size(); i++ )
                {
                	// The item from the broadcast is stored as is. The loop is bounded by
                	// Groups.size() but reads GroupsMembers, so GroupsMembers needs at least that
                	// many entries.
                	GroupItem gi = groupList.GroupsMembers.get(i);
                	// Items from the "MY" list start checked.
                	gi.Checked[0] = true;
                    receivedGroups.add( gi );
                }

                UpdateView();
            }
    	}

    	if( groupList.SubCategory.equals("NOT") )
    	{    	
    		if( groupList.Groups != null )
    		{
                for ( int i = 0; i < groupList.Groups.size(); i++ )
                {
                	GroupItem gi = groupList.GroupsMembers.get(i);
                	// Items from the "NOT" list start unchecked.
                	gi.Checked[0] = false;
                    receivedGroups.add( gi );
                }

                UpdateView();
            }
    	}
    }

    /**
     * Rebuilds the whole model from receivedGroups and sets a new adapter. Checkbox changes that were not
     * sent are reset to receivedGroups's states.
     */
    private void UpdateView()
    {
        // A new model list each time. Edits held only in the old list are dropped along with the
        // old adapter.
        expListGroup = new ArrayList<GroupParentItem>();
        GroupItem gi;

        for ( int i = 0; i < receivedGroups.size(); i++ )
        {
        	GroupParentItem parent = new GroupParentItem();
        	
        	expListChild = new ArrayList<GroupChildItem>();        	        	
            parent.setName( receivedGroups.get( i ).GroupName );

            if( receivedGroups.get( i ).Checked[0] == true )
    	        parent.setChecked( true );
            else
    	        parent.setChecked( false );

            gi = receivedGroups.get( i );
            // The loop is bounded by the name list, so the phone list needs at least as many
            // entries, with phone j belonging to name j.
            for( int j = 0; j < gi.GroupMembersName.size(); j++ )
            {
            	GroupChildItem child = new GroupChildItem();
            	child.setName( gi.GroupMembersName.get( j ) );
            	child.setPhone( gi.GroupMembersPhone.get( j ) );
            	expListChild.add( child );
            }

            parent.setChildren( expListChild );
            expListGroup.add( parent );
        }

    	// The application context is passed in. The adapter's call intent carries
    	// FLAG_ACTIVITY_NEW_TASK for that reason.
    	listAdapterGroup = new ExpandableListAdapter( getApplicationContext(), expListGroup );
        
        expListViewGroup.setAdapter( listAdapterGroup );
    }
    
 
    /**
     * Compares the check state in receivedGroups with the current checkboxes, row by row. This also
     * rebuilds currentGroups, which IsADDListChanged, IsDELListChanged and updateGroupButtonHandler read,
     * so this must run before them.
     */
    private boolean IsListChanged()
    {
    	boolean ret = false;
    	GroupItem item;

		currentGroups.clear();

        // One snapshot entry per row, in row order, holding only the name and the checked state.
        for (int i = 0; i < expListGroup.size(); i++)
        {
        	GroupParentItem parent = expListGroup.get( i );

        	item = new GroupItem();
            item.GroupName = parent.getName();
            
            if( parent.isChecked() == true )
    	        item.Checked[0] = true;
            else
    	        item.Checked[0] = false;

            currentGroups.add( item );
        }

        GroupItem receivedItem, currentItem;
        for ( int i = 0; i < receivedGroups.size(); i++ ) 
        {
        	receivedItem = receivedGroups.get( i );
        	// currentGroups must be at least as long as receivedGroups.
        	currentItem = currentGroups.get( i );
            // Any single difference makes the result true. For example, received [on, off] against
            // boxes [on, on] gives true.
            if( receivedItem.Checked[0] != currentItem.Checked[0] )
                ret = true;
        }

        return( ret );
    }

    /**
     * True when at least one row was unchecked as received and is now checked. It reads the
     * currentGroups built by the last IsListChanged call.
     */
    private boolean IsADDListChanged()
    {
    	boolean ret = false;

        GroupItem receivedItem, currentItem;
        for ( int i = 0; i < receivedGroups.size(); i++ ) 
        {
        	receivedItem = receivedGroups.get( i );
        	currentItem = currentGroups.get( i );
            if( ( receivedItem.Checked[0] == false ) && ( currentItem.Checked[0] == true ) )
                ret = true;
        }

        return( ret );
    }
    
    /**
     * True when at least one row was checked as received and is now unchecked. Like
     * IsADDListChanged, it uses the snapshot from IsListChanged.
     */
    private boolean IsDELListChanged()
    {
    	boolean ret = false;

        GroupItem receivedItem, currentItem;
        for ( int i = 0; i < receivedGroups.size(); i++ ) 
        {
        	receivedItem = receivedGroups.get( i );
        	currentItem = currentGroups.get( i );
            if( ( receivedItem.Checked[0] == true ) && ( currentItem.Checked[0] == false ) )
                ret = true;
        }

        return( ret );
    }
    
    /**
     * Turns the edits into Group_Manager commands. Example: receivedGroups is [A on, B off, C on] and the
     * boxes are now [A on, B on, C off]. This sends ADD with listGroup [A,B] and an empty
     * listGroup1, then DEL_REFRESH with listGroup [C] and listGroup1 [A,B]. With additions only,
     * it sends ADD_REFRESH with checked groups in listGroup and unchecked ones in listGroup1.
     */
    private void updateGroupButtonHandler()
    {
    	ArrayList<GroupItem> checkedGroups = new ArrayList<GroupItem>();
    	ArrayList<GroupItem> uncheckedGroups = new ArrayList<GroupItem>();

    	// One intent is shared by every branch. When both ADD and DEL_REFRESH are sent, the second
    	// set of putExtra calls replaces the extras before the second start.
    	Intent gi = new Intent( Group.this, Group_Manager.class );

    	// This call also rebuilds currentGroups, which the two checks below read.
    	if( IsListChanged() )
        {
    		if( IsADDListChanged() )
            {
        		checkedGroups.clear();
                // Collects every row now checked, including rows that were already checked when
                // received, not only the new ones.
                for( int grp = 0; grp < currentGroups.size(); grp++ )
                	if( currentGroups.get( grp ).Checked[0] == true )
                	{
                		GroupItem groupitem = currentGroups.get( grp );
                		checkedGroups.add( groupitem );
                	}            
                
                if( IsDELListChanged() )
                {
            		uncheckedGroups.clear();
                    gi.putExtra( "cmdGroups", COMMAND.ADD.name() );
            	    gi.putExtra( "listGroup", checkedGroups );
            	    gi.putExtra( "listGroup1", uncheckedGroups );
		    	    gi.setAction( "com.renraro.swanmobile.GROUPMANAGER_CONTROL" );
		    	    startService( gi );
                }
                else
                {
            		uncheckedGroups.clear();
                    for( int grp = 0; grp < currentGroups.size(); grp++ )
                        if( currentGroups.get( grp ).Checked[0] == false )
                        {
                    		GroupItem groupitem = currentGroups.get( grp );
                    		uncheckedGroups.add( groupitem );
                        }            
    	            
                    gi.putExtra( "cmdGroups", COMMAND.ADD_REFRESH.name() );
            	    gi.putExtra( "listGroup", checkedGroups );
            	    gi.putExtra( "listGroup1", uncheckedGroups );
		    	    gi.setAction( "com.renraro.swanmobile.GROUPMANAGER_CONTROL" );
		    	    startService( gi );
                }
            }
            
            // Runs whether or not the ADD branch ran, so mixed edits send two commands.
            if( IsDELListChanged() )
            {
    	    	checkedGroups.clear();
                for( int grp = 0; grp < currentGroups.size(); grp++ )
                	if( currentGroups.get( grp ).Checked[0] == true )
                	{
                		GroupItem groupitem = currentGroups.get( grp );
                		checkedGroups.add( groupitem );
                	}
                
        		uncheckedGroups.clear();
                for( int grp = 0; grp < currentGroups.size(); grp++ )
                    if( currentGroups.get( grp ).Checked[0] == false )
                    {
                		GroupItem groupitem = currentGroups.get( grp );
                		uncheckedGroups.add( groupitem );
                    }      
                
                gi.putExtra( "cmdGroups", COMMAND.DEL_REFRESH.name() );
        	    // For DEL_REFRESH, listGroup carries the unchecked rows and listGroup1 the checked
        	    // ones, the reverse of the ADD commands.
        	    gi.putExtra( "listGroup", uncheckedGroups );
        	    gi.putExtra( "listGroup1", checkedGroups );
	    	    gi.setAction( "com.renraro.swanmobile.GROUPMANAGER_CONTROL" );
	    	    startService( gi );
            }
        }

        else
        {
        	// With no edits, a REFRESH is sent when the preference is true or missing. Otherwise
        	// onBackPressed runs, and because nothing changed it closes the activity.
        	if( prefs.getBoolean( "PREF_GROUPUPDATE_CHK_BOX", true ) == true )
        	{
        	    gi.putExtra( "cmdGroups", COMMAND.REFRESH.name() );
        	    gi.setAction( "com.renraro.swanmobile.GROUPMANAGER_CONTROL" );
        	    startService( gi );
        	}
        	else
        	    onBackPressed();
        }
   }
    
    
	/**
	 * Carried in the "GshowDialog" extra to show or hide the wait dialog.
	 */
	public enum DialogStatus
	{
        SHOW_GETGROUP, HIDE_GETGROUP
	}

    /**
     * Each value's name() is sent as the "cmdGroups" string extra to Group_Manager.
     */
    public enum COMMAND
    {
    	REFRESH, ADD, ADD_REFRESH, DEL_REFRESH, GET_MY, GET_NOT
    }
}
