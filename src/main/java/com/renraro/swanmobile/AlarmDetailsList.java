/*
 * Shows one of three stored alarm lists (accepted, cancelled or timed out), chosen by the "List"
 * string inside the "AlarmList" bundle extra, with a matching header title and icon. Each time the
 * screen resumes, the rows are reloaded from the matching AlarmDbService.AlarmDatabase table. The
 * inner adapter draws each row with an icon that depends on both the list type and the alarm's
 * IsCalled flag. Tapping a row passes that Alarm_Message on to the New_Alarm activity.
 */
package com.renraro.swanmobile;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AlarmDetailsList extends ListActivity {
	private ImageView icon;
	private TextView theader;
	private ImageView icon_alarmitem;
	private ListView lv;
	
	private Bundle extras;
	private AlarmAdapter m_adapter;
	/**
	 * Starts as the same list that backs the adapter; getAlarms later points it at the fetched
	 * list, while the adapter keeps its own list.
	 */
	private ArrayList<Alarm_Message> m_alarms = null;
	/**
	 * Set once in onCreate and then read by getAlarms and by the adapter's getView to pick the
	 * table, header and row icons.
	 */
	private AlarmDetailsMain.ALARMLIST listtype;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.alarmdetails_list);
		
		m_alarms = new ArrayList<Alarm_Message>();
		// The adapter keeps this list, so later clear and add calls change this list and not the
		// one fetchAll returns.
		m_adapter = new AlarmAdapter(this, R.layout.alarmitem, m_alarms);
		setListAdapter(m_adapter);
		
		extras = getIntent().getBundleExtra("AlarmList");
		// The caller must supply an "AlarmList" bundle whose "List" value is the exact name of an
		// ALARMLIST constant, as AlarmDetailsMain.onClick does. Otherwise valueOf throws and the
		// activity fails to start.
		listtype = AlarmDetailsMain.ALARMLIST.valueOf(extras.getString("List"));
		
		icon = (ImageView) findViewById(R.id.alamrdetails_list_image);
		theader = (TextView) findViewById(R.id.alamrdetails_list_header);
		if (listtype != null) {
			switch (listtype) {
			case ACCEPTED:
				theader.setText(getResources().getString(R.string.alarmdetails_list_accepted_title));
				icon.setImageResource(R.drawable.alarmdetail_accept);
				break;
			case CANCELLED:
				theader.setText(getResources().getString(R.string.alarmdetails_list_cancelled_title));
				icon.setImageResource(R.drawable.alarmdetail_cancel);
				break;
			case TIMEDOUT:
				theader.setText(getResources().getString(R.string.alarmdetails_list_timedout_title));
				icon.setImageResource(R.drawable.alarmdetail_timeout);
				break;
			}
		}
		
		lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            // getItemAtPosition returns the adapter's Alarm_Message for the tapped row.
		            Alarm_Message a = (Alarm_Message) lv.getItemAtPosition(position);
		            SendNewAlarm(a);
		        }
		    });
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading here rather than only in onCreate means the rows match the table every time
		// the user comes back to this screen.
		getAlarms(listtype);
		
	}

	/**
	 * Empties the adapter, then opens the database, fetches every row of the table for listtype
	 * and closes it again. If an exception occurs, its message is logged and m_alarms stays null,
	 * so the list shows no rows.
	 */
	private void getAlarms(AlarmDetailsMain.ALARMLIST List) {
        m_alarms = null;
        m_adapter.clear();
        try {
        	switch (listtype) {
        		case ACCEPTED:	
					AlarmDbService.AlarmDatabase.open();
        			m_alarms = AlarmDbService.AlarmDatabase.fetchAll(AlarmDbAdapter.DATABASE_TABLE_ACCEPTED);
        			AlarmDbService.AlarmDatabase.close();
        			break;
        		case CANCELLED:
					AlarmDbService.AlarmDatabase.open();
        			m_alarms = AlarmDbService.AlarmDatabase.fetchAll(AlarmDbAdapter.DATABASE_TABLE_CANCELLED);
        			AlarmDbService.AlarmDatabase.close();
        			break;
        		case TIMEDOUT:
        			AlarmDbService.AlarmDatabase.open();
        			m_alarms = AlarmDbService.AlarmDatabase.fetchAll(AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT);
        			AlarmDbService.AlarmDatabase.close();
        			break;
        	}
        } catch (Exception e) {
			LogService.getInstance().writeToLog("ERROR","SwanMobile",e.getMessage());
        }
        
        if (m_alarms != null && m_alarms.size() > 0) {
        	m_adapter.notifyDataSetChanged();
            // Copies the fetched alarms one by one into the adapter's own list. A null or empty
            // result leaves the list cleared.
            for (int i=0;i<m_alarms.size();i++){
            	m_adapter.add(m_alarms.get(i));
            }
        }
        // Called on every path, so an empty result still redraws the list as empty.
        m_adapter.notifyDataSetChanged();
	}

	
	private void SendNewAlarm(Alarm_Message alarm) {
		Intent i = new Intent(this, New_Alarm.class);
		i.setAction("com.renraro.swanmobile.ALARMHANDLER_NEWALARM");
		i.putExtra("AlarmHandler_NewAlarm", alarm);
		// The alarm is carried under "AlarmHandler_NewAlarm" together with the
		// ALARMHANDLER_NEWALARM action, which is what New_Alarm receives.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);	
	}
	
	
	/**
	 * Reads the outer listtype to choose each row's icon and uses the outer icon_alarmitem field
	 * as a scratch reference for that icon view.
	 */
	private class AlarmAdapter extends ArrayAdapter<Alarm_Message> {
		
		private ArrayList<Alarm_Message> items;
		public AlarmAdapter(Context context, int textViewResourceId, ArrayList<Alarm_Message> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Alarm_Message alarm = items.get(position);
			
			// Reuses a recycled row view when one is given and inflates alarmitem only when there
			// is none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.alarmitem, null);
			}
			
			icon_alarmitem = (ImageView) v.findViewById(R.id.alarmitem_icon);
			switch (listtype) {
				case ACCEPTED:
					// Picks the "_call" drawable when IsCalled is set.
					if (alarm.Flags[Alarm_Message.IsCalled]) {
						icon_alarmitem.setImageResource(R.drawable.accept_call);
					} else {
						icon_alarmitem.setImageResource(R.drawable.accept_nocall);
					}
					break;
				case CANCELLED:
					if (alarm.Flags[Alarm_Message.IsCalled]) {
						icon_alarmitem.setImageResource(R.drawable.cancel_call);
					} else {
						icon_alarmitem.setImageResource(R.drawable.cancel_nocall);
					}
					break;
				case TIMEDOUT:
					if (alarm.Flags[Alarm_Message.IsCalled]) {
						icon_alarmitem.setImageResource(R.drawable.timedout_call);
					} else {
						icon_alarmitem.setImageResource(R.drawable.timedout_nocall);
					}
					break;
			}

            if (alarm != null) {
            	TextView tt = (TextView) v.findViewById(R.id.toptext);
            	TextView ttm = (TextView) v.findViewById(R.id.topmiddletext);
            	TextView tbm = (TextView) v.findViewById(R.id.bottommiddletext);
            	TextView tb = (TextView) v.findViewById(R.id.bottomtext);
            	// Each text view is checked for null so that a row layout lacking one of these ids
            	// still renders the rest. For example, Alarm_ID 42 shows as "ID: 42".
            	if (tt != null) {
            		tt.setText(alarm.Name);
            	}
                if (ttm != null) {
                	ttm.setText(alarm.Address);
                }
                if (tbm != null) {
                	tbm.setText(Alarm_Message.DateFormat.format(alarm.ReceivedTime));
                }
                if (tb != null) {
                	tb.setText("ID: " + Integer.toString(alarm.Alarm_ID));
                }
          }
            return v;
		}
	}
}
