/*
 * Drives the connection screen under Robolectric and checks what starting a session leaves behind:
 * an ongoing notification, two log lines, a started service and an installed crash handler. Each
 * screen is built from the intent that MainActivityTest.pressConnect gets from the login screen.
 * The helpers open the options menu, answer the latest confirmation dialog and idle the main
 * looper, so that posted work and dialog clicks take effect before anything is asserted. Every
 * screen keeps a status-poll timer, and the timers list collects each one so that teardown can
 * cancel them all.
 */
package io.github.norvedor.softethervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import io.github.norvedor.softethervpn.vpnexpress.R;
import io.tables.LookupTable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private ActivityController<ConnectActivity> controller;
    private ConnectActivity activity;
    /**
     * Holds the timer of every screen opened, plus the current one added at teardown; cancelling a
     * Timer a second time has no effect, so duplicates in the list do no harm.
     */
    private final List<Timer> timers = new ArrayList<>();

    /** Opens the connection screen as the login screen's Connect does, for the third server. */
    @Before
    public void connect() {
        activity = connect("secret");
    }

    private ConnectActivity connect(String password) {
        // Index 2 picks the third of the spinner's four servers, and the returned intent carries
        // the credentials as extras.
        Intent intent = MainActivityTest.pressConnect(Robolectric.setupActivity(MainActivity.class), "alice", password, 2);
        controller = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
        // Read right after setup, so this first timer can still be cancelled after a reconnect
        // replaces it or after a test opens a second screen.
        timers.add(ConnectActivity.getTimer(controller.get()));
        return controller.get();
    }

    @After
    public void cancelTimers() {
        // A reconnect installs a new timer on the activity, so the current one is read again here
        // instead of relying on the one saved at setup.
        timers.add(ConnectActivity.getTimer(activity));
        for (Timer timer : timers) {
            timer.cancel();
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String firstLogLine() {
        return (String) ((ListView) activity.findViewById(R.id.listView)).getAdapter().getItem(0);
    }

    /** Opens the options menu and picks an item of it. */
    private Menu select(int item) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(item));
        // Runs the queued main-looper work, so whatever the item posts, such as a dialog or a log
        // line, is in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /** Answers the confirmation dialog that is showing. */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tests a timer from outside: Timer.schedule throws IllegalStateException once the timer is
     * cancelled, so a throw means cancelled, while on a live timer it only queues an empty task.
     */
    private static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void startsTheSessionWithNotificationLogServiceAndCrashHandler() {
        Notification notification = notifications().getNotification(1);
        // Compares against the same table string the login screen puts in the intent for server
        // index 2, so the text must end with the chosen server's value.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith(LookupTable.decodeString(230)));
        // A nonzero mask means the notification is ongoing, so the user cannot swipe it away while
        // the session lasts.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        ListAdapter log = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        // Item 0 is the top line; the reconnect test shows that new lines are inserted there, so
        // it is always the newest.
        assertEquals(2, log.getCount());
        assertEquals(LookupTable.decodeString(59), log.getItem(0));

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ConnectService.class.getName(), service.getComponent().getClassName());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    @Test
    public void aPasswordWithASpaceReachesTheClientCommandWhole() throws IOException {
        File files = activity.getFilesDir();
        File ran = new File(files, "ran");
        File client = new File(files.getPath() + LookupTable.decodeString(170)
                + LookupTable.decodeString(74) + "my secret" + LookupTable.decodeString(75));
        // The script only creates the marker file, so the marker existing proves that the command
        // ran the script at this exact path, built with the password whole.
        Files.write(client.toPath(), ("#!/bin/sh\ntouch '" + ran + "'\n").getBytes());
        assertTrue(client.setExecutable(true));
        // Opens a second screen, whose timer the helper records, while the activity field still
        // points to the first screen.
        connect("my secret");
        assertTrue(ran.exists());
    }

    @Test
    public void aCommandsOutputReachesTheLogOnTheUiThread() {
        ArrayAdapter<String> log = ConnectActivity.getLogAdapter(activity);
        List<Thread> notified = new ArrayList<>();
        // ArrayAdapter notifies its observers on the thread that changed it, so the recorded
        // threads show where each log line was added.
        log.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notified.add(Thread.currentThread());
            }
        });
        activity.runLoggedCommand("client", false, false, false);
        // Idling runs whatever the command's output handling posted, so the third line is in place
        // before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, log.getCount());
        // Robolectric runs the main looper on the test's own thread, so a set holding only that
        // thread shows that no change came from a shell thread.
        assertEquals(Collections.singleton(Thread.currentThread()), new HashSet<>(notified));
    }

    @Test
    public void theStatusPollRunsOnItsTimerAndLogsThatItsCommandCannotRun() throws InterruptedException {
        // Tries at most 100 times with 50 ms sleeps, about five seconds, idling the looper each
        // round, and stops as soon as anything is logged under the expected tag.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(LookupTable.decodeString(44)).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowLog.getLogsForTag(LookupTable.decodeString(44)).get(0).msg
                .startsWith(LookupTable.decodeString(45)));
        // A status poll that cannot run its command only logs; it must not close the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theMenuHasFourItemsAndFixRoutesWhileNotConnectedLogsItsLine() {
        // The size counts every item inflated into the menu; fix_routes is picked with no session
        // up, and its line goes to the top.
        assertEquals(4, select(R.id.fix_routes).size());
        assertEquals(LookupTable.decodeString(84), firstLogLine());
    }

    @Test
    public void reconnectOnceConfirmedLogsAndPollsAgainOnItsOwnTimerUntilTheScreenCloses() {
        select(R.id.reconnect);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining leaves the top line as it was at start.
        assertEquals(LookupTable.decodeString(59), firstLogLine());

        select(R.id.reconnect);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LookupTable.decodeString(48), firstLogLine());
        assertNotEquals(timers.get(0), ConnectActivity.getTimer(activity));
        // timers.get(0) is the timer saved at setup; accepting must have cancelled it and
        // installed a different one.
        assertTrue(cancelled(timers.get(0)));

        controller.destroy();
        // Destroying the screen must also cancel the replacement timer.
        assertTrue(cancelled(ConnectActivity.getTimer(activity)));
    }

    @Test
    public void disconnectOnceConfirmedEndsTheSessionAndOpensTheLoginScreen() {
        select(R.id.disconnect);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // The session's single notification stays after declining.
        assertEquals(1, notifications().size());

        select(R.id.disconnect);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting removes the notification, finishes the screen and starts the login screen.
        assertEquals(0, notifications().size());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAndExitAskThenCloseTheScreen() {
        select(R.id.exit);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // Back shows the same kind of confirmation as exit, and accepting it finishes the screen.
        activity.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUncaughtExceptionIsLoggedWithItsStackTrace() {
        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        boolean logged = false;
        // Looks through all captured log entries for an ERROR entry that carries this very
        // exception object, which shows that the stack trace was attached.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.type == android.util.Log.ERROR && item.throwable == crash;
        }
        assertTrue(logged);
    }
}
