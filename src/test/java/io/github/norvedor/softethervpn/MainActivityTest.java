/*
 * Drives the login screen under Robolectric: a launch from the launcher intent, saved credentials
 * coming back, Connect starting the connection screen with the chosen server, blank fields being
 * refused, and the navigation drawer. The shared pressConnect helper fills the fields, picks a
 * server, clicks the button and returns the started intent, and ConnectActivityTest builds its
 * screens from that intent. The drawer checks advance the main looper in 16 ms steps and call
 * computeScroll each step, so the drawer's slide finishes before its state is read.
 */
package io.github.norvedor.softethervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import env.check.startup.StartupCheck;
import io.github.norvedor.softethervpn.vpnexpress.R;
import io.tables.LookupTable;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Fills the fields, picks a server and presses Connect; returns the intent that was started, if any. */
    static Intent pressConnect(MainActivity activity, String username, String password, int server) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((Spinner) activity.findViewById(R.id.serverList)).setSelection(server);
        activity.findViewById(R.id.button).performClick();
        // Idling lets the click's effects land; getNextStartedActivity gives null when nothing was
        // started, which the blank-field test relies on, and it consumes the intent it returns.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startsFromTheLauncherWithItsViewsAndServers() {
        Application application = RuntimeEnvironment.getApplication();
        // Resolved by the package manager from the manifest's launcher entry, so the first
        // assertion checks that the manifest names MainActivity there.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Four servers, so pressConnect's index 2 is the third of them.
        assertEquals(4, ((Spinner) activity.findViewById(R.id.serverList)).getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(activity.findViewById(R.id.nav_view) instanceof NavigationView);
        // A failing start-up check shows a dialog; a passing one shows none.
        assertEquals(StartupCheck.passes(), ShadowAlertDialog.getLatestAlertDialog() == null);
    }

    @Test
    public void remembersTheCredentialsSavedByConnect() {
        // Connect saves the credentials, and a fresh activity built afterwards must show them.
        pressConnect(Robolectric.setupActivity(MainActivity.class), "alice", "secret", 0);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        EditText username = controller.get().findViewById(R.id.username);
        assertEquals("alice", username.getText().toString());
        assertEquals("secret", ((EditText) controller.get().findViewById(R.id.password)).getText().toString());

        username.setText("bob");
        // The pause and resume put the saved name alice back over the unsaved edit to bob, so
        // pausing does not save the fields.
        controller.pause().resume();
        assertEquals("alice", username.getText().toString());
    }

    @Test
    public void connectOpensTheConnectionScreenWithTheChosenServer() {
        Intent intent = pressConnect(Robolectric.setupActivity(MainActivity.class), "alice", "secret", 2);

        assertEquals(ConnectActivity.class.getName(), intent.getComponent().getClassName());
        // Read through get and toString, so the check holds whether these extras were put as
        // String or as another CharSequence.
        assertEquals("alice", intent.getExtras().get(LookupTable.decodeString(191)).toString());
        assertEquals("secret", intent.getExtras().get(LookupTable.decodeString(192)).toString());
        assertEquals(LookupTable.decodeString(230), intent.getStringExtra(LookupTable.decodeString(193)));
    }

    @Test
    public void anEmptyFieldShowsTheSnackbarAndStartsNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(pressConnect(activity, "", "secret", 0));
        // A password made only of spaces is refused like an empty name, so blank input counts as
        // empty and not only input of zero length.
        assertNull(pressConnect(activity, "alice", "   ", 0));
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(LookupTable.decodeString(194), snackbar.getText().toString());
        assertFalse(activity.isFinishing());
    }

    /** Plays the drawer's slide to its end, frame by frame, as drawing would. */
    private static void settle(DrawerLayout drawer) {
        // Sixty 16 ms frames add up to about one second of clock time; computeScroll moves the
        // slide on, as drawing would otherwise do.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void theToggleOpensTheDrawerWhoseInfoShowsADialogAndBackClosesIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The drawer toggle is the toolbar's ImageButton child, so clicking every ImageButton
        // found presses it without needing its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_info, 0);
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(LookupTable.decodeString(226), shadowOf(info).getMessage().toString());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(drawer);
        // After the dialog's button both the dialog and the drawer must be closed.
        assertFalse(info.isShowing());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Opened without animation; back must then close the drawer rather than finish the screen.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }
}
