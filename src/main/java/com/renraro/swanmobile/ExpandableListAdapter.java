/*
 * Backs an expandable list in which each parent row is a GroupParentItem and each child row is one
 * of its GroupChildItem members. A parent row shows the item's name, a checkbox set from
 * isChecked(), and an icon chosen by whether the group has members. A child row shows the member's
 * name, and a long press on it starts a phone call to that member. A checkbox change is written
 * straight into the GroupParentItem held in the caller's list, and then a message to the Handler
 * triggers notifyDataSetChanged so the rows are redrawn from the model. Ids are plain positions.
 */
package com.renraro.swanmobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter 
    {
        private LayoutInflater inflater;
        private ArrayList<GroupParentItem> parents;
        private Context mContext;
        /**
         * Value of Message.what that CheckUpdateListener posts and the handler reacts to.
         */
        private static final int CHECK_CHANGED = 1;
        /**
         * Set to this in the constructor, so the anonymous handler can refresh the adapter.
         */
        private ExpandableListAdapter mExpandable;
        
        /**
         * Checkbox changes are posted here rather than refreshed inside the listener, so the
         * redraw runs after the checkbox callback has returned, when the looper of the creating
         * thread handles the message.
         */
        private Handler checkChangeHandler = new Handler() 
        {
        	@Override
		    public void handleMessage(Message msg)
        	{
        		switch(msg.what)
        		{
        			case CHECK_CHANGED:
        			    // Makes the list ask for its rows again, so every checkbox is redrawn from
        			    // its model item.
        			    mExpandable.notifyDataSetChanged();
        			break;
        		}
        	}
        };

        
        public ExpandableListAdapter( Context context, ArrayList<GroupParentItem> group_contents ) 
        {
            mContext = context;
            inflater = LayoutInflater.from( mContext );
            // The list reference is kept as passed. Checkbox changes write into these items, so
            // code holding the same list sees them without any callback.
            parents = group_contents;
            mExpandable = this;
        }

//---Group View
        @Override
        public View getGroupView( int groupPosition, boolean isExpanded, 
                                  View convertView, ViewGroup parentView ) 
        {            
            GroupParentItem parent = parents.get( groupPosition ); 
            // A new row is inflated on each call, and convertView is not used.
            View view = inflater.inflate( R.layout.group_list,parentView,false );
            
            ((TextView)view.findViewById( R.id.textGroupHeader )).setText( parent.getName() );
            ((TextView)view.findViewById( R.id.textGroupHeader )).setTextColor( mContext.getResources().getColor(R.color.stt_focus) );
            ((TextView)view.findViewById( R.id.textGroupHeader )).setTextSize(22f);

//--- CheckBox image
            CheckBoxImageView checkbox = ((CheckBoxImageView)view.findViewById(R.id.checkBox));
            // The state comes from the model item, so a rebuilt row shows the last value the
            // listener wrote.
            checkbox.setChecked( parent.isChecked() );

// --- Icon image
            ImageView icon = (ImageView) view.findViewById( R.id.imgGroupHeader );
            // A green icon marks a group with at least one member, and a red one marks an empty
            // group.
            if( parent.getChildren().size() != 0 )
                icon.setImageResource( R.drawable.group_green );
            else
                icon.setImageResource( R.drawable.group_red );

            // Each row gets its own listener, bound to the item it shows.
            checkbox.setOnCheckedChangeListener(new CheckUpdateListener( parent ));
               
            return view;
        }
        
        /**
         * Links one checkbox to one GroupParentItem, keeping the model in step with the box.
         */
        private final class CheckUpdateListener implements CheckBoxImageView.OnCheckedChangeListener
        {
        	private final GroupParentItem parent;
        	
        	private CheckUpdateListener( GroupParentItem parent ) 
            {
                this.parent = parent;
            }
        	
			@Override
			public void onCheckedChanged(View buttonView, boolean isChecked) 
			{
	            // The model is updated before the message is posted, so the refresh the message
	            // triggers already sees the new state.
	            parent.setChecked(isChecked);
                Message msg = new Message();
                msg.what = CHECK_CHANGED;
                msg.obj = parent;
                checkChangeHandler.sendMessage(msg);
			}
        }

        
// ----Child View
        @Override
        public View getChildView( int groupPosition, int childPosition, 
                                  boolean isLastChild, View convertView, ViewGroup parentView ) 
        {
        	final GroupParentItem parent = parents.get( groupPosition );
            // childPosition must be below the size of this group's member list.
            GroupChildItem child = parent.getChildren().get( childPosition );
            View view = inflater.inflate( R.layout.group_item,parentView,false );
            RelativeLayout relChild = ( RelativeLayout ) view.findViewById( R.id.rel_group_member );
            TextView member_name = ( TextView ) view.findViewById( R.id.textGroupMember );
            member_name.setText( child.getName() );
            
            // The listener is on the whole row layout, so a long press anywhere on the row starts
            // the call.
            relChild.setOnLongClickListener( new ChildLongClickListener( child ) );
               
            return view;
        }
        
        /**
         * Starts a phone call to the bound member on a long press.
         */
        private final class ChildLongClickListener implements View.OnLongClickListener
        {
        	private final GroupChildItem child;
        	
        	private ChildLongClickListener( GroupChildItem child ) 
            {
                this.child = child;
            }
        	
			@Override
			public boolean onLongClick(View v) 
			{
				String phone = child.getPhone();
				
				try
				{
					// ACTION_CALL places the call directly rather than opening the dialer with the
					// number filled in.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
				    // mContext need not be an Activity, and starting an activity from another kind
				    // of context needs FLAG_ACTIVITY_NEW_TASK.
				    callIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					// For example, a phone value of 5551234 gives the URI tel:5551234.
					callIntent.setData( Uri.parse("tel:" + phone) );
					mContext.startActivity( callIntent );
					
					if( LogService.LOG_DEBUG )
						LogService.getInstance().writeToLog( "DEBUG", "SwanMobile", "Calling progressing ..." );
				}
				catch(ActivityNotFoundException ae)
				{
					// When no app can take the call, the failure is only logged, and the long
					// press still counts as handled.
					LogService.getInstance().writeToLog( "ERROR", "SwanMobile", "Call failed: "+ ae.getMessage() );
				} 
				
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
        }
 
        @Override
        public Object getChild( int groupPosition, int childPosition ) 
        {
            return parents.get( groupPosition ).getChildren().get( childPosition );
        }
 
        @Override
        public long getChildId( int groupPosition, int childPosition ) 
        {
            // The id is the position within the group.
            return childPosition;
        }
 
        @Override
        public int getChildrenCount( int groupPosition ) 
        {
        	return parents.get(groupPosition).getChildren().size();
        }
 
        @Override
        public Object getGroup( int groupPosition ) 
        {
            return parents.get( groupPosition );
        }
        
        @Override
        public int getGroupCount() 
        {
            return parents.size();
        }
        
 
        @Override
        public long getGroupId( int groupPosition ) 
        {
            // The group id is its position in the list.
            return groupPosition;
        }
 
        @Override
        public void notifyDataSetChanged() 
        {
            // Refresh List rows
            super.notifyDataSetChanged();
        }
 
        @Override
        public boolean isEmpty() 
        {
            // A null list counts as empty.
            return ((parents == null) || parents.isEmpty());
        }
        
        @Override
        public boolean isChildSelectable( int groupPosition, int childPosition ) 
        {
            return true;
        }
 
        
        @Override
        public boolean hasStableIds() 
        {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
    }
