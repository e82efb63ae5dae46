/*
 * Robolectric tests that drive the admin control panel through its screens and check the results
 * in ControlPanelCache and the DataAdapter database. Each test gets a kiosk from BehindTheGate
 * before it runs and stops it afterwards. The helpers open the panel from the kiosk's menu and log
 * in through the password field. The tests then build the user, user group and event activities
 * with intents and click through their forms. After every UI action, idle() runs whatever the
 * action posted to the main looper, so the assertions see the finished work.
 */
package com.pelnenor.ncheck.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.app.TimePickerDialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.DataAdapter;
import com.pelnenor.ncheck.dataService.bo.User;
import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.ui.activity.controlpanel.ControlPanelFragmentActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.LoginDialogFragment;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.EventDetailActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.EventMasterActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.UserGroupMasterActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.UserMasterActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Control panel jobs, started behind the licence gate on the STANDALONE database. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameworkTabHost.class)
public class ControlPanelTest {

    /**
     * Set up fresh for each test by enter(). openPanel uses its activity's menu.
     */
    private BehindTheGate.Kiosk kiosk;

    @Before
    public void enter() throws Exception {
        kiosk = BehindTheGate.startKiosk();
    }

    @After
    public void leave() throws InterruptedException {
        // As an @After method, this runs even when a test's assertion fails, so the kiosk is
        // stopped after every test.
        kiosk.stop();
    }

    private static void idle() {
        // Runs every task queued on the main looper right now. The helpers call it after each
        // click or editor action so that posted results are applied before anything is asserted.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the control panel from the kiosk's menu; its login dialog shows. */
    private ControlPanelFragmentActivity openPanel() {
        // Under Robolectric the menu click records the intent it starts instead of launching the
        // activity. getNextStartedActivity takes that intent, and buildActivity(...).setup()
        // creates, starts and resumes the panel with it.
        shadowOf(kiosk.activity.get()).clickMenuItem(R.id.action_control_panel);
        Intent open = shadowOf(kiosk.activity.get()).getNextStartedActivity();
        ControlPanelFragmentActivity panel = Robolectric.buildActivity(ControlPanelFragmentActivity.class, open).setup().get();
        idle();
        return panel;
    }

    private static LoginDialogFragment loginDialog(ControlPanelFragmentActivity panel) {
        // The login dialog is looked up by its tag. Callers use its view, so the dialog must still
        // be shown.
        return (LoginDialogFragment) panel.getFragmentManager().findFragmentByTag("fragment_login");
    }

    private static EditText passwordField(ControlPanelFragmentActivity panel) {
        return (EditText) loginDialog(panel).getView().findViewById(R.id.textAdminPassword);
    }

    /** Opens the control panel from the kiosk's menu and logs in. */
    private ControlPanelFragmentActivity login(String password) {
        ControlPanelFragmentActivity panel = openPanel();
        EditText field = passwordField(panel);
        field.setText(password);
        // IME_ACTION_DONE submits the password the way the keyboard's Done key does. The idle()
        // that follows lets the login result reach the dialog.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        return panel;
    }

    /** A wrong password is refused; the seeded admin (empty password) gets the admin menu and the cache, then logs out. */
    @Test
    public void adminLogin() {
        ControlPanelFragmentActivity panel = login("wrong");
        EditText field = passwordField(panel);
        // String.valueOf turns a missing error into "null", so a refusal that sets no error fails
        // as a readable mismatch rather than a NullPointerException.
        assertEquals(panel.getString(R.string.error_incorrect_password), String.valueOf(field.getError()));

        // After the refusal the same dialog and field are still in use, so the second attempt
        // needs no reopening.
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        ListView menu = (ListView) panel.findViewById(R.id.control_panel_menu);
        // The menu shows one row for each MenuItem2 constant.
        assertEquals(ControlPanelFragmentActivity.MenuItem2.values().length, menu.getAdapter().getCount());
        assertFalse(panel.isFinishing());
        assertEquals(5L, ControlPanelCache.getAllCommonUsersGroupId());

        // Position count - 1 picks the last row whatever the number of menu items. A null view and
        // id 0 are passed alongside the position.
        menu.performItemClick(null, menu.getAdapter().getCount() - 1, 0);
        assertTrue(panel.isFinishing());
    }

    /** The login dialog closed while its login call still runs: the panel ends, and the late result finds no dialog. */
    @Test
    public void loginDialogClosedDuringLogin() {
        ControlPanelFragmentActivity panel = openPanel();
        EditText field = passwordField(panel);
        field.setText("wrong");
        List<Runnable> running = new ArrayList<>();
        // The AsyncTask executor is replaced so that the login task's runnable is only stored, not
        // run. This keeps the login call pending while the dialog is cancelled. Resetting the
        // executor to null right after the submit lets later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowPausedAsyncTask.overrideExecutor(null);
        loginDialog(panel).getDialog().cancel();
        idle();
        assertTrue(panel.isFinishing());
        // The held login now runs, and idle() delivers its result after the dialog is gone. The
        // test passes as long as this throws nothing.
        running.get(0).run();
        idle();
    }

    private static UserMasterActivity saveUser(String login) {
        // UserId -1 opens the form for a new user.
        Intent intent = new Intent().putExtra("UserId", -1L);
        UserMasterActivity detail = Robolectric.buildActivity(UserMasterActivity.class, intent).setup().get();
        idle();
        ((EditText) detail.findViewById(R.id.textName)).setText("Ann");
        ((EditText) detail.findViewById(R.id.textLastName)).setText("Smith");
        ((EditText) detail.findViewById(R.id.textLogin)).setText(login);
        detail.findViewById(R.id.action_save_user).performClick();
        idle();
        return detail;
    }

    private static ActiveUserView cachedUser(String login) {
        // Linear scan of the cached active users, returning the first one whose login equals the
        // argument exactly, or null when none does.
        for (ActiveUserView user : ControlPanelCache.getActiveUsers()) {
            if (login.equals(user.getLoginName())) {
                return user;
            }
        }
        return null;
    }

    /** The filter runs on its own thread and posts its result to the main looper. */
    private static int rowsAfterFilter(RecyclerView rows, int expected) throws InterruptedException {
        // Polls up to 100 times, sleeping 20 ms each time (about 2 s in all), and idles the looper
        // after each sleep so the filter's posted result is applied. It returns the count even if
        // the expected value never appears, so the assertion reports the actual number.
        for (int i = 0; i < 100 && rows.getAdapter().getItemCount() != expected; i++) {
            Thread.sleep(20);
            idle();
        }
        return rows.getAdapter().getItemCount();
    }

    /** Add a user (enabled unless switched off), a second one with the same login is refused, the list finds it with any case, then it is removed. */
    @Test
    public void addFindAndRemoveUser() throws Exception {
        login("");
        UserMasterActivity first = saveUser("asmith");
        assertTrue(first.isFinishing());
        ActiveUserView user = cachedUser("asmith");
        // getUser takes the user's id as a String.
        User stored = DataAdapter.getDatabase().getUser(String.valueOf(user.getUserId())).getValue();
        assertEquals("Ann", stored.getFirstName());
        // saveUser sets no status, so Active here is the status a new user gets by default.
        assertEquals(UserStatus.Active, stored.getStatus());

        // This login differs from the first only in letter case. The save is refused and the form
        // stays open.
        UserMasterActivity second = saveUser("ASmith");
        assertFalse(second.isFinishing());

        // Without a UserId extra, this activity shows the filterable user list.
        UserMasterActivity list = Robolectric.setupActivity(UserMasterActivity.class);
        idle();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.filter_user_list);
        // The search field is reached by position, as the first child of the first child of the
        // content view. A change to that layout order breaks this lookup.
        EditText search = (EditText) ((ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        search.setText("Smith");
        assertEquals(1, rowsAfterFilter(rows, 1));
        search.setText("nobody");
        assertEquals(0, rowsAfterFilter(rows, 0));

        Intent intent = new Intent().putExtra("UserId", user.getUserId());
        UserMasterActivity detail = Robolectric.buildActivity(UserMasterActivity.class, intent).setup().get();
        idle();
        detail.findViewById(R.id.action_remove_user).performClick();
        // The remove action asks for confirmation, and the positive button of the newest alert
        // dialog confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(detail.isFinishing());
        assertEquals(null, cachedUser("asmith"));
    }

    /** A new user whose barcode is already another user's is refused. */
    @Test
    public void newUserWithATakenBarcodeIsRefused() {
        login("");
        // Both users get different logins but the same barcode, so the barcode is the only thing
        // that collides.
        UserMasterActivity[] users = new UserMasterActivity[2];
        for (int i = 0; i < 2; i++) {
            users[i] = Robolectric.buildActivity(UserMasterActivity.class, new Intent().putExtra("UserId", -1L)).setup().get();
            idle();
            ((EditText) users[i].findViewById(R.id.textName)).setText("Ann");
            ((EditText) users[i].findViewById(R.id.textLastName)).setText("Smith");
            ((EditText) users[i].findViewById(R.id.textLogin)).setText("barcode" + i);
            ((EditText) users[i].findViewById(R.id.textBarcode)).setText("4006381333931");
            users[i].findViewById(R.id.action_save_user).performClick();
            idle();
        }
        assertTrue(users[0].isFinishing());
        assertFalse(users[1].isFinishing());
        // The refused second user never reaches the active-user cache.
        assertEquals(null, cachedUser("barcode1"));
    }

    /** A new user group is saved to the database and the cache, and can be edited again in the same visit. */
    @Test
    public void createUserGroup() {
        login("");
        // usergroupIndex -1 opens the form for a new group. The later edit passes the group's
        // position in the cache under the same key.
        Intent intent = new Intent().putExtra("usergroupIndex", -1L);
        UserGroupMasterActivity detail = Robolectric.buildActivity(UserGroupMasterActivity.class, intent).setup().get();
        idle();
        ((EditText) detail.findViewById(R.id.text_usergroup_name)).setText("Night");
        ((EditText) detail.findViewById(R.id.text_usergroup_description)).setText("Night workers");
        detail.findViewById(R.id.buttonSave).performClick();
        idle();
        assertTrue(detail.isFinishing());
        boolean stored = false;
        for (UserGroupWithTasks group : DataAdapter.getDatabase().getUserGroupsWithTasks("1", -1, -1).getValue()) {
            // Every returned group is checked. The flag is OR-ed, so one match anywhere is enough.
            stored |= "Night".equals(group.getName());
        }
        assertTrue(stored);
        // The new group is expected at the end of the cached list, and that index is used to
        // reopen it for editing.
        int last = ControlPanelCache.getUserGroups().size() - 1;
        assertEquals("Night", ControlPanelCache.getUserGroups().get(last).getName());

        // The cache index is passed as a long, the same type as the -1L used for a new group.
        UserGroupMasterActivity again = Robolectric.buildActivity(UserGroupMasterActivity.class, new Intent().putExtra("usergroupIndex", (long) last)).setup().get();
        idle();
        ((EditText) again.findViewById(R.id.text_usergroup_name)).setText("Late");
        again.findViewById(R.id.buttonSave).performClick();
        idle();
        assertTrue(again.isFinishing());
    }

    /** Adds a manual event for the user through the attendance screen's Add, as an admin does. */
    private static void addManualEvent(EventMasterActivity master, long userId, boolean checkIn, int hour) {
        // The Add menu item starts the event detail screen. Its intent is taken and built here, as
        // in openPanel.
        shadowOf(master).clickMenuItem(R.id.action_add_event);
        Intent add = shadowOf(master).getNextStartedActivity();
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, add).setup().get();
        idle();
        AutoCompleteTextView user = (AutoCompleteTextView) detail.findViewById(R.id.textUser);
        // The user is chosen by calling the dropdown's item listener with the cache position of
        // login "ann", as if that suggestion were picked. The same position is passed as both the
        // position and the id.
        int index = ControlPanelCache.getActiveUsers().indexOf(cachedUser("ann"));
        user.getOnItemClickListener().onItemClick(null, null, index, index);
        ((RadioButton) detail.findViewById(checkIn ? R.id.radio_checkin : R.id.radio_checkout)).setChecked(true);
        // The time selector opens a TimePickerDialog. Its hour is set to the given value with
        // minute 0, and the positive button accepts it.
        detail.findViewById(R.id.timeselector).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, 0);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        detail.findViewById(R.id.buttonSave).performClick();
        idle();
        assertTrue(detail.isFinishing());
    }

    /** Manual events added for a user show in the day's attendance; one is deleted. */
    @Test
    public void manualEventsInAttendance() {
        // addUser returns the new user's id, which is passed to each addManualEvent call.
        long ann = BehindTheGate.addUser("ann");
        login("");
        ActivityController<EventMasterActivity> master = Robolectric.buildActivity(EventMasterActivity.class).setup();
        idle();
        // Adds a check-in at 1:00 and then a check-out at 2:00 for the same user.
        addManualEvent(master.get(), ann, true, 1);
        addManualEvent(master.get(), ann, false, 2);
        // The master is paused and resumed after the detail screens finish, as when an admin
        // returns to it, before the day report is read.
        master.pause().resume();
        idle();
        ListView day = (ListView) master.get().findViewById(R.id.dayReport);
        assertEquals(2, day.getAdapter().getCount());

        // Clicking position 1 opens the second event of the day in the detail screen through a
        // started intent.
        day.performItemClick(null, 1, 1);
        Intent open = shadowOf(master.get()).getNextStartedActivity();
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        idle();
        detail.findViewById(R.id.buttonRemove).performClick();
        idle();
        assertTrue(detail.isFinishing());
        master.pause().resume();
        idle();
        // With one of the two events removed, a single row remains after the master is resumed
        // again.
        assertEquals(1, ((ListView) master.get().findViewById(R.id.dayReport)).getAdapter().getCount());
    }
}
