/*
 * Tests the alarm-group screen over SMS. Starting in SMS mode leaves a group request pending, and
 * two SMS replies list the groups the unit is in and those it is not. The screen built from these
 * replies sends changed membership back by SMS and asks before changes are thrown away. A pending
 * request that gets no reply is cleared by a timer.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import org.junit.Test;

public class GroupsTest extends AppTest {
    /**
     * Asks the adapter for a newly inflated row instead of finding a laid-out one, since no view
     * is passed for reuse; the tests click its check box to toggle that group's membership.
     */
    static View row(Group screen, int position) {
        ExpandableListView list = screen.findViewById(R.id.expandable_listview_group);
        return list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    static ExpandableListAdapter groups(Group screen) {
        return ((ExpandableListView) screen.findViewById(R.id.expandable_listview_group)).getExpandableListAdapter();
    }

    private Group openWithReplies() {
        SwanMobile main = startInSmsMode();
        assertTrue(prefs().getBoolean("GROUP_PENDING", false));
        // Groups the unit belongs to follow MY and the others follow NOT, one name per separator;
        // the screen keeps this order, so index 0 is Alpha and index 2 is Gamma.
        host.receiveSms(CENTRAL_PHONE, "§GRP§MY§Alpha");
        host.receiveSms(CENTRAL_PHONE, "§GRP§NOT§Beta§Gamma");
        assertFalse(prefs().getBoolean("GROUP_PENDING", true));
        assertEquals(1, prefs().getInt("MYGROUP_COUNT", 0));
        click(main.findViewById(R.id.alarmgroups));
        return host.top(Group.class);
    }

    @Test
    public void membershipChangesAreSentBySms() {
        Group screen = openWithReplies();
        assertEquals(3, groups(screen).getGroupCount());
        assertEquals("Alpha", ((GroupParentItem) groups(screen).getGroup(0)).getName());
        assertTrue(((GroupParentItem) groups(screen).getGroup(0)).isChecked());
        assertFalse(((GroupParentItem) groups(screen).getGroup(2)).isChecked());

        row(screen, 2).findViewById(R.id.checkBox).performClick();
        click(screen.findViewById(R.id.btn_ok_groups));
        assertTrue(host.awaitSms(CENTRAL_PHONE + ": §GRP§ADDMYNOT§Alpha§Gamma§NO", 3000));
        assertTrue(prefs().getBoolean("GROUP_PENDING", false));
    }

    @Test
    public void leavingWithChangesAsksFirst() {
        Group screen = openWithReplies();
        row(screen, 0).findViewById(R.id.checkBox).performClick();
        screen.onBackPressed();
        // Gives the back handling time to post and open the alert box before the top screen is
        // read.
        host.run(300);
        assertTrue(host.top() instanceof Alertbox);
        assertEquals(screen.getString(R.string.groups_alert), ((TextView) host.top().findViewById(R.id.alertbox_text_header)).getText().toString());
        host.takeSms();
        click(host.top().findViewById(R.id.alertbox_acceptbutton));
        assertTrue(screen.isFinishing());
        host.run(1000);
        assertTrue(host.takeSms().isEmpty());
    }

    @Test
    public void pendingRequestIsEndedByItsTimer() {
        startInSmsMode();
        assertTrue(prefs().getBoolean("GROUP_PENDING", false));
        host.fastForward(241000);
        assertFalse(prefs().getBoolean("GROUP_PENDING", true));
    }
}
