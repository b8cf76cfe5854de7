/*
 * Runs a VPN session screen by driving shell commands, some as root through RootTools, and showing
 * their output in a newest-first list. onCreate reads three intent extras and posts an ongoing
 * notification. It then runs a fixed sequence of commands, several built from the quoted extras,
 * and starts a timer that polls a status command. Each poll looks at one line of that command's
 * output and checks it for four markers. One marker sets connected and applies routes built from
 * parsed command output. Two others stop polling. runCommand and runLoggedCommand block their
 * caller until the shell reports the command finished, so call order is execution order. Static
 * accessors give the anonymous timer and dialog classes access to private state.
 */
package io.github.norvedor.softethervpn;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import io.github.norvedor.softethervpn.vpnexpress.R;
import io.tables.LookupTable;

import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public final class ConnectActivity extends AppCompatActivity {
    /**
     * Status-poll timer. startStatusPolling replaces it on each call. It is cancelled by
     * onDestroy, by disconnect, by both confirmation dialogs, and by the poll itself after certain
     * markers.
     */
    private Timer timer;

    /**
     * Builder of the ongoing notification with id 1. The poll task edits its text and re-posts it
     * without a null check, so showNotification must run before the first poll.
     */
    private Notification.Builder notificationBuilder;

    /**
     * Collects output from commands run with appendToLastLine. applyRoutes copies it after such a
     * command and then resets it, so each capture starts from whatever value was last assigned
     * here.
     */
    private String lastLine = LookupTable.decodeString(171);

    /**
     * Written from every output line of runCommand when storeHost is true, so it ends up holding
     * the last line printed. It starts as null, and startStatusPolling splices it into two
     * commands.
     */
    private String host;

    /**
     * Holds three extras as strings, at indices 0 to 2 in the order onCreate reads them. Index 2
     * is also copied into address.
     */
    private ArrayList<String> extras = new ArrayList<>();
    private String address;
    /**
     * Set to true only by the poll, on its first marker. It gates setupRoutes, refreshRoutes and
     * applyRoutes, and reconnect clears it.
     */
    private boolean connected;
    /**
     * Backs the on-screen log. Every insert in this class is at position 0, so the newest line is
     * shown first.
     */
    private ArrayAdapter<String> logAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context;

        // Installed before any other work, so uncaught exceptions on any thread, including ones
        // thrown later in onCreate, reach CrashHandler.
        Thread.UncaughtExceptionHandler handler = new CrashHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(handler);

        context = this;

        setContentView(R.layout.activity_connect);

        Intent intent = this.getIntent();
        Bundle extrasBundle = intent.getExtras();
        // get(...).toString() throws NullPointerException if the intent carries no extras or lacks
        // any of the three keys. The launching Intent must therefore supply all three.
        extras.add(extrasBundle.get(LookupTable.decodeString(191)).toString());
        extras.add(extrasBundle.get(LookupTable.decodeString(192)).toString());
        extras.add(extrasBundle.get(LookupTable.decodeString(193)).toString());

        View view = this.findViewById(R.id.listView);
        ListView listView = (ListView) view;
        ArrayList logLines = new ArrayList();
        // Posted before polling starts, because the poll task reads notificationBuilder and calls
        // build() on it without checking for null.
        showNotification(LookupTable.decodeString(57), LookupTable.decodeString(58) + extras.get(2));
        logLines.add(LookupTable.decodeString(59));
        logLines.add(LookupTable.decodeString(60));
        address = extras.get(2);
        // The adapter wraps logLines, so its two start lines appear first. Later inserts at
        // position 0 push them down.
        logAdapter = new ArrayAdapter<String>(context, R.layout.listview_log, (List<String>) logLines);
        ArrayAdapter<String> adapter = logAdapter;
        listView.setAdapter((ListAdapter) adapter);
        Log.d(LookupTable.decodeString(62), LookupTable.decodeString(63));
        // These commands run one after another on the UI thread, and each one blocks until
        // finished. The runCommand call with storeHost true fills host, which startStatusPolling
        // needs, so it must stay ahead of that call.
        runLoggedCommand(LookupTable.decodeString(64), true, false, true);
        runCommand(LookupTable.decodeString(65), false, true);
        runCommand(LookupTable.decodeString(66), false, true);
        runLoggedCommand(LookupTable.decodeString(67), true, false, true);
        runCommand(LookupTable.decodeString(68), true, false);
        runLoggedCommand(LookupTable.decodeString(69), true, false, true);
        // Every extra goes through quoted, so spaces or shell characters in user values reach the
        // shell as literal text.
        runLoggedCommand(LookupTable.decodeString(70) + quoted(extras.get(2)) + LookupTable.decodeString(71) + LookupTable.decodeString(72) + quoted(extras.get(0)) + LookupTable.decodeString(73), true, false, true);
        runLoggedCommand(LookupTable.decodeString(74) + quoted(extras.get(1)) + LookupTable.decodeString(75), true, false, true);
        runLoggedCommand(LookupTable.decodeString(76), true, false, true);
        // Polling starts only after every setup command has returned, so host already holds the
        // stored output line. The service is started last.
        startStatusPolling();
        Intent serviceIntent = new Intent(context, ConnectService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread so no further ticks post UI work for this activity after it is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back press does not leave the screen directly. The dialog is not cancelable, so only its
        // two buttons close it: the positive button stops polling and disconnects, which ends the
        // task, and the negative button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LookupTable.decodeString(91))
                .setCancelable(false)
                .setPositiveButton(LookupTable.decodeString(92), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int btnId) {
                        if (timer != null) {
                            timer.cancel();
                        }
                        disconnect();
                    }
                })
                .setNegativeButton(LookupTable.decodeString(93), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int btnId) {
                        dialog.cancel();
                    }
                });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.activity_connect_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item yields a null id, so none of the branches below match and only the
        // superclass handles the call.
        Integer itemId = item != null ? item.getItemId() : null;

        if (itemId != null && itemId.intValue() == R.id.disconnect) {
            final Context context = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(LookupTable.decodeString(77))
                    .setCancelable(false)
                    .setPositiveButton(LookupTable.decodeString(78), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int btnId) {
                            if (timer != null) {
                                timer.cancel();
                            }
                            // disconnect calls finishAffinity before MainActivity is started here,
                            // so the new activity is launched from a context that is already
                            // finishing.
                            disconnect();
                            context.startActivity(
                                    (new Intent(context, MainActivity.class)));
                        }
                    })
                    .setNegativeButton(LookupTable.decodeString(79), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int btnId) {
                            dialog.cancel();
                        }
                    });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        if (itemId != null && itemId.intValue() == R.id.reconnect) {
            final Context context = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(LookupTable.decodeString(80))
                    .setCancelable(false)
                    .setPositiveButton(LookupTable.decodeString(81), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int btnId) {
                            ArrayAdapter adapter = logAdapter;
                            if (adapter != null) {
                                // The message is queued in the adapter before reconnect runs.
                                // reconnect blocks the UI thread, so the list is redrawn only
                                // after it returns.
                                adapter.insert(LookupTable.decodeString(48), 0);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            reconnect();
                        }
                    })
                    .setNegativeButton(LookupTable.decodeString(82), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int btnId) {
                            dialog.cancel();
                        }
                    });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        if (itemId != null && itemId.intValue() == R.id.fix_routes) {
            // Routes are rebuilt only while connected. Otherwise just a log line is added and no
            // command runs.
            if (connected) {
                refreshRoutes();
                ArrayAdapter adapter = logAdapter;
                if (adapter != null) {
                    adapter.insert(LookupTable.decodeString(83), 0);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                ArrayAdapter adapter = logAdapter;
                if (adapter != null) {
                    adapter.insert(LookupTable.decodeString(84), 0);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Exit reuses the back-press confirmation, so it also disconnects only after the user
        // confirms.
        if (itemId != null && itemId.intValue() == R.id.exit) {
            onBackPressed();
        }
        // Every branch falls through to here, so the superclass result is what this method
        // returns, even for handled items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The static accessors below just read, write or forward to private members without any
     * checks, so that anonymous inner classes can reach them.
     */
    public static final Timer getTimer(ConnectActivity activity) {
        return activity.timer;
    }

    public static final void setHost(ConnectActivity activity, String host) {
        activity.host = host;
    }

    public static final void showNotificationFor(ConnectActivity activity, String title, String text) {
        activity.showNotification(title, text);
    }

    // Fills in the default arguments selected by the bit mask.
    public static void runLoggedCommandWithDefaults(ConnectActivity activity, String command, boolean quiet, boolean appendToLastLine, boolean asRoot, int mask, Object unused) {
        // Each set mask bit replaces one argument: bit 2 forces quiet to true, bit 4 forces
        // appendToLastLine to false, and bit 8 forces asRoot to true. Bit 1 and the last parameter
        // are ignored. For example, mask 6 runs quiet with no capture, and asRoot stays as passed.
        if ((mask & 2) != 0) {
            quiet = true;
        }

        if ((mask & 4) != 0) {
            appendToLastLine = false;
        }

        if ((mask & 8) != 0) {
            asRoot = true;
        }

        activity.runLoggedCommand(command, quiet, appendToLastLine, asRoot);
    }

    public static final void setConnected(ConnectActivity activity, boolean connected) {
        activity.connected = connected;
    }

    private final void showNotification(String title, String text) {
        Context context = (Context) this;
        // Tapping the notification reopens ConnectActivity with this action and category.
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes its extras.
        Intent notificationIntent = new Intent(context, ConnectActivity.class);
        notificationIntent.setAction(LookupTable.decodeString(87));
        notificationIntent.addCategory(LookupTable.decodeString(88));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A new builder replaces the field on every call, so text set earlier by the poll is
        // dropped. Id 1 is shared with the poll and with disconnect, so each post replaces the
        // same notification.
        this.notificationBuilder = (new Notification.Builder(context))
                .setContentTitle((CharSequence) title)
                .setContentText((CharSequence) text)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory
                        .decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        Notification.Builder builder = this.notificationBuilder;
        if (builder != null) {
            builder.setContentIntent(pendingIntent);
        }

        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder currentBuilder = this.notificationBuilder;
        manager.notify(1, currentBuilder != null ? currentBuilder.build() : null);
    }

    public static final void disconnectStatic(ConnectActivity activity) {
        activity.disconnect();
    }

    public static final String getLastLine(ConnectActivity activity) {
        return activity.lastLine;
    }

    public static final void setLastLine(ConnectActivity activity, String lastLine) {
        activity.lastLine = lastLine;
    }

    public static final ArrayAdapter getLogAdapter(ConnectActivity activity) {
        return activity.logAdapter;
    }

    public static final void reconnectStatic(ConnectActivity activity) {
        activity.reconnect();
    }

    public static final void applyRoutesStatic(ConnectActivity activity) {
        activity.applyRoutes();
    }

    public static final Notification.Builder getNotificationBuilder(ConnectActivity activity) {
        return activity.notificationBuilder;
    }

    public static final void removeRoutesStatic(ConnectActivity activity) {
        activity.removeRoutes();
    }

    // Puts a value in single quotes, so that the root shell takes it as it is.
    private static String quoted(String value) {
        // Closes the quote, adds an escaped quote, and reopens it. For example, a'b becomes
        // 'a'\''b', which the shell reads back as a'b.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private final void reconnect() {
        // Two root commands run first. connected is then cleared so applyRoutes stays inactive
        // until a new poll sees the connect marker, and startStatusPolling cancels the old timer
        // before scheduling a fresh one.
        runLoggedCommand(LookupTable.decodeString(85), true, false, true);
        runLoggedCommand(LookupTable.decodeString(86), true, false, true);
        this.connected = false;
        this.startStatusPolling();
    }

    private final void disconnect() {
        // Notification id 1 is removed before any command runs, so the ongoing notification
        // disappears even if later commands fail.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        notificationManager.cancel(1);
        // connected is not cleared here, so the setupRoutes call inside logDisconnect still acts
        // if the session had reached connected.
        this.removeRoutes();
        this.logDisconnect();
        this.runCommand(LookupTable.decodeString(94), true, true);
        Timer currentTimer = this.timer;
        if (currentTimer != null) {
            currentTimer.cancel();
        }
        // Closes this activity and the activities below it in the task with the same affinity,
        // after the timer has been stopped.
        this.finishAffinity();
    }

    private final void logDisconnect() {
        runLoggedCommand(LookupTable.decodeString(95), true, false, true);
        this.setupRoutes();
    }

    private final void setupRoutes() {
        if (this.connected) {
            // The route number is 100 below API 21 and 11000 from API 21 onward. applyRoutes makes
            // the same choice, so both methods target the same number.
            int route = 100;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                route = 11000;
            }

            // With table routes enabled, API below 21 runs one fixed command and API 21 or later
            // runs five commands that embed the route number. Without table routes, a different
            // fixed command runs.
            if (RoutePreferences.useTableRoutes((Context) this)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    runLoggedCommand(LookupTable.decodeString(102), true, false, true);
                } else {
                    runLoggedCommand(LookupTable.decodeString(96) + route, true, false, true);
                    runLoggedCommand(LookupTable.decodeString(97) + route, true, false, true);
                    runLoggedCommand(LookupTable.decodeString(98) + route + LookupTable.decodeString(99), true, false, true);
                    runLoggedCommand(LookupTable.decodeString(100) + route, true, false, true);
                    runLoggedCommand(LookupTable.decodeString(101) + route, true, false, true);
                }
            } else {
                runLoggedCommand(LookupTable.decodeString(103), true, false, true);
            }
        }
    }

    private final void removeRoutes() {
        runLoggedCommand(LookupTable.decodeString(104), true, false, true);
        runLoggedCommand(LookupTable.decodeString(105), true, false, true);
    }

    private final void refreshRoutes() {
        // Setup must come before apply, and both require connected. When disconnected, this method
        // does nothing.
        if (this.connected) {
            this.setupRoutes();
            this.applyRoutes();
        }
    }

    private final void applyRoutes() {
        if (this.connected) {
            ArrayList listLines = new ArrayList();
            // Runs with appendToLastLine true, so this command's output is appended to lastLine.
            // The next line copies the whole value, including any prefix lastLine already held,
            // and the line after resets it before the second capture.
            runLoggedCommand(LookupTable.decodeString(106), true, true, true);
            listLines.add(lastLine.toString());
            this.lastLine = LookupTable.decodeString(107);
            runLoggedCommand(LookupTable.decodeString(108), true, false, true);
            runLoggedCommand(LookupTable.decodeString(109), true, false, true);
            // Second capture, made the same way. listLines then holds the first output at index 0
            // and the second at index 1.
            runLoggedCommand(LookupTable.decodeString(110), true, true, true);
            listLines.add(this.lastLine.toString());
            this.lastLine = LookupTable.decodeString(111);
            Log.d(LookupTable.decodeString(112), listLines.toString());
            // Fields 0 and 2 of the second capture and field 2 of the first are spliced into route
            // commands below. Splitting keeps empty fields, so adjacent separators shift the field
            // positions.
            List defaultGatewayFields = StringsKt.split(
                    (String) listLines.get(1), new String[]{LookupTable.decodeString(114)}, false, 0);

            List ipFields = StringsKt.split(
                    (String) listLines.get(0), new String[]{LookupTable.decodeString(116)}, false, 0);

            Log.d(LookupTable.decodeString(117), defaultGatewayFields.toString());
            Log.d(LookupTable.decodeString(118), ipFields.toString());
            Context context = (Context) this;
            if (RoutePreferences.useGatewayRoutes(context)) {
                Log.d(LookupTable.decodeString(119), LookupTable.decodeString(120));
                runLoggedCommand(LookupTable.decodeString(121), true, false, true);
                runLoggedCommand(LookupTable.decodeString(122), true, false, true);
                // get(0) and get(2) throw IndexOutOfBoundsException when a split gives fewer than
                // three fields. Only the table-route branch below catches this.
                runLoggedCommand(
                        LookupTable.decodeString(123)
                                + defaultGatewayFields.get(0) + LookupTable.decodeString(124)
                                + defaultGatewayFields.get(2) + LookupTable.decodeString(125),
                        true, false, true
                );
                // The stored address is quoted. The first capture supplies field 2, and the second
                // capture supplies the gateway field.
                runLoggedCommand(
                        LookupTable.decodeString(126) + quoted(address)
                                + LookupTable.decodeString(127) + ipFields.get(2)
                                + LookupTable.decodeString(128) + defaultGatewayFields.get(2) + LookupTable.decodeString(129),
                        true, false, true
                );
                runLoggedCommand(LookupTable.decodeString(130), true, false, true);
                runLoggedCommand(LookupTable.decodeString(131), true, false, true);
            }

            if (RoutePreferences.useTableRoutes(context)) {
                int defaultRoute = 100;
                Log.d(LookupTable.decodeString(132), LookupTable.decodeString(133));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    defaultRoute = 11000;
                }

                runLoggedCommand(LookupTable.decodeString(134), false, false, true);
                runLoggedCommand(LookupTable.decodeString(135) + defaultRoute, true, false, true);

                // If either capture split too short, the catch runs one command built only from
                // the address and the route number. Any command above that already succeeded stays
                // applied.
                try {
                    runLoggedCommand(
                            LookupTable.decodeString(136) + defaultGatewayFields.get(0) + LookupTable.decodeString(137) + defaultGatewayFields.get(2) + LookupTable.decodeString(138) + defaultRoute,
                            true, false, true
                    );
                    runLoggedCommand(
                            LookupTable.decodeString(139) + quoted(address) + LookupTable.decodeString(140) + defaultGatewayFields.get(2) + LookupTable.decodeString(141) + defaultRoute,
                            true, false, true
                    );
                } catch (IndexOutOfBoundsException ignored) {
                    Log.d(LookupTable.decodeString(142), LookupTable.decodeString(143));
                    runLoggedCommand(LookupTable.decodeString(144) + quoted(address) + LookupTable.decodeString(145) + defaultRoute, true, false, true);
                }

                runLoggedCommand(LookupTable.decodeString(146) + defaultRoute, true, false, true);
                // API 19 and lower get one extra command, and API 21 and higher get three. API 20
                // matches neither check and uses route number 100.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    runLoggedCommand(LookupTable.decodeString(147) + defaultRoute + LookupTable.decodeString(148) + defaultRoute, true, false, true);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    runLoggedCommand(LookupTable.decodeString(149) + defaultRoute + LookupTable.decodeString(150), true, false, true);
                    runLoggedCommand(LookupTable.decodeString(151) + defaultRoute, true, false, true);
                    runLoggedCommand(LookupTable.decodeString(152) + defaultRoute, true, false, true);
                }
            }
        }

        // Sits outside the connected check, so this log line is added even when no route command
        // ran.
        ArrayAdapter adapter = this.logAdapter;
        if (adapter != null) {
            adapter.insert(LookupTable.decodeString(153), 0);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    private final void startStatusPolling() {
        // Logs the current time in a fixed format before the poll setup commands run.
        CharSequence timestamp = DateFormat.format((CharSequence) LookupTable.decodeString(154), new Date());
        Log.d(LookupTable.decodeString(155), timestamp.toString());
        // host is spliced in twice. If no runCommand with storeHost has printed anything yet,
        // string concatenation inserts the text "null".
        this.runCommand(
                LookupTable.decodeString(156) + this.host + LookupTable.decodeString(157) + this.host + LookupTable.decodeString(158),
                false,
                true
        );
        this.runCommand(
                LookupTable.decodeString(159) + this.host + LookupTable.decodeString(160) + this.host + LookupTable.decodeString(161),
                false,
                true
        );
        this.runCommand(LookupTable.decodeString(162), false, true);
        // Cancels any earlier timer so only one poll schedule runs at a time. reconnect depends on
        // this when it restarts polling.
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();
        TimerTask statusTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only hands each tick to the UI thread. The process launch,
                // waitFor and any route commands started by a match therefore all run on the UI
                // thread.
                ConnectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            // Writes one input line containing the files directory path to the
                            // process, then closes its stdin so the process sees end of input
                            // before the output is read.
                            Process process = Runtime.getRuntime().exec(LookupTable.decodeString(21));
                            InputStream is = process.getInputStream();
                            OutputStream os = process.getOutputStream();
                            File filesDir = ConnectActivity.this.getFilesDir();
                            String input = LookupTable.decodeString(23) + filesDir.getAbsolutePath()
                                    + LookupTable.decodeString(25);
                            os.write(input.getBytes(Charsets.UTF_8));
                            os.flush();
                            os.close();
                            // Only a single read of up to 8192 bytes is taken, so output past that
                            // first chunk is ignored. A return of -1 becomes an empty string
                            // through max.
                            byte[] buffer = new byte[8192];
                            int read = is.read(buffer);
                            String output = new String(buffer, 0, Math.max(read, 0), Charsets.UTF_8);
                            process.waitFor();
                            process.destroy();
                            List lines = StringsKt.split(
                                    output, new String[]{LookupTable.decodeString(28)}, false, 0);
                            // Takes the element at lastIndex minus one, never below zero. For
                            // example, five elements give index 3, and a single element gives
                            // index 0.
                            String statusLine = (String) lines.get(Math.max(CollectionsKt.getLastIndex(lines) - 1, 0));
                            Log.d(LookupTable.decodeString(29), statusLine);

                            // The four checks are independent, so one status line can match more
                            // than one marker in the same tick.
                            if (StringsKt.contains(statusLine, LookupTable.decodeString(30), false)) {
                                Notification.Builder builder = ConnectActivity.getNotificationBuilder(ConnectActivity.this);
                                if (builder != null) {
                                    builder.setContentText((CharSequence) LookupTable.decodeString(31));
                                }

                                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ConnectActivity.this.getApplicationContext());
                                Notification.Builder currentBuilder = ConnectActivity.getNotificationBuilder(ConnectActivity.this);
                                notificationManager.notify(1, currentBuilder.build());
                                ArrayAdapter adapter = ConnectActivity.getLogAdapter(ConnectActivity.this);
                                if (adapter != null) {
                                    adapter.insert(LookupTable.decodeString(32), 0);
                                }

                                adapter = ConnectActivity.getLogAdapter(ConnectActivity.this);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                                // connected is set before applyRoutesStatic because applyRoutes
                                // does nothing while it is false. Cancelling the timer lets this
                                // tick finish but stops further polls.
                                ConnectActivity.setConnected(ConnectActivity.this, true);
                                Timer currentTimer = ConnectActivity.getTimer(ConnectActivity.this);
                                if (currentTimer != null) {
                                    currentTimer.cancel();
                                }

                                ConnectActivity.applyRoutesStatic(ConnectActivity.this);
                            }

                            if (StringsKt.contains(statusLine, LookupTable.decodeString(33), false)) {
                                Notification.Builder builder = ConnectActivity.getNotificationBuilder(ConnectActivity.this);
                                if (builder != null) {
                                    builder.setContentText((CharSequence) LookupTable.decodeString(34));
                                }

                                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ConnectActivity.this.getApplicationContext());
                                builder = ConnectActivity.getNotificationBuilder(ConnectActivity.this);
                                notificationManager.notify(1, builder.build());
                                // Routes are removed and three log lines are added. Each insert
                                // goes to position 0, so they appear on screen in reverse order,
                                // and then polling stops.
                                ConnectActivity.removeRoutesStatic(ConnectActivity.this);
                                ArrayAdapter adapter = ConnectActivity.getLogAdapter(ConnectActivity.this);
                                if (adapter != null) {
                                    adapter.insert(LookupTable.decodeString(35), 0);
                                }

                                adapter = ConnectActivity.getLogAdapter(ConnectActivity.this);
                                if (adapter != null) {
                                    adapter.insert(LookupTable.decodeString(36), 0);
                                }

                                adapter = ConnectActivity.getLogAdapter(ConnectActivity.this);
                                if (adapter != null) {
                                    adapter.insert(LookupTable.decodeString(37), 0);
                                }

                                adapter = ConnectActivity.getLogAdapter(ConnectActivity.this);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                                Timer currentTimer = ConnectActivity.getTimer(ConnectActivity.this);
                                if (currentTimer != null) {
                                    currentTimer.cancel();
                                }
                            }

                            // This marker only logs a line, and polling continues.
                            if (StringsKt.contains(statusLine, LookupTable.decodeString(38), false)) {
                                ArrayAdapter adapter = ConnectActivity.getLogAdapter(ConnectActivity.this);
                                if (adapter != null) {
                                    adapter.insert(LookupTable.decodeString(39), 0);
                                }

                                adapter = ConnectActivity.getLogAdapter(ConnectActivity.this);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            // showNotificationFor replaces the notification builder with a new
                            // title and text, and polling then stops.
                            if (StringsKt.contains(statusLine, LookupTable.decodeString(40), false)) {
                                ArrayAdapter adapter = ConnectActivity.getLogAdapter(ConnectActivity.this);
                                if (adapter != null) {
                                    adapter.insert(LookupTable.decodeString(41), 0);
                                }

                                ConnectActivity.showNotificationFor(ConnectActivity.this, LookupTable.decodeString(42), LookupTable.decodeString(43));
                                adapter = ConnectActivity.getLogAdapter(ConnectActivity.this);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                                Timer currentTimer = ConnectActivity.getTimer(ConnectActivity.this);
                                if (currentTimer != null) {
                                    currentTimer.cancel();
                                }
                            }
                        } catch (IOException e) {
                            // Failures are only logged. The timer keeps firing, so the next tick
                            // tries again.
                            Log.e(LookupTable.decodeString(44), LookupTable.decodeString(45) + e.getMessage());
                        } catch (InterruptedException e) {
                            Log.e(LookupTable.decodeString(46), LookupTable.decodeString(47) + e.getMessage());
                        }
                    }

                });
            }
        };
        // First run is immediate, then repeats with a fixed delay of 3000 ms until one of the
        // cancel paths runs.
        this.timer.schedule(statusTask, 0L, 3000L);

    }

    public final void runCommand(String command, final boolean storeHost, boolean asRoot) {
        // Runs a two-string script: first a fixed prefix plus the files directory path, then the
        // given command.
        Command shellCommand = new Command(0, false, new String[]{LookupTable.decodeString(164) + getFilesDir().getAbsolutePath(), command}) {
            @Override
            public void commandOutput(int id, String line) {
                super.commandOutput(id, line);
                Log.d(LookupTable.decodeString(51), line);
                // Each output line overwrites host, so the last line printed wins.
                if (storeHost) {
                    setHost(ConnectActivity.this, line);
                }
            }
        };
        try {
            // getShell(asRoot) picks a root or a normal shell. The loop checks isFinished every 50
            // ms and blocks the caller, which for most calls is the UI thread. An interrupt only
            // prints a stack trace and the loop continues. IO, root-denied and timeout errors are
            // printed, and the method returns without waiting.
            RootTools.getShell(asRoot).add(shellCommand);
            while (!shellCommand.isFinished()) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RootDeniedException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

    }

    public final void runLoggedCommand(String command, final boolean quiet, final boolean appendToLastLine, boolean asRoot) {
        // The second string puts the files directory path and a fixed separator before the command
        // text.
        Command shellCommand = new Command(0, false, new String[]{
                LookupTable.decodeString(167) + getFilesDir().getAbsolutePath(),
                getFilesDir().getAbsolutePath() + LookupTable.decodeString(170) + command
        }) {
            @Override
            public void commandOutput(int id, String message) {
                super.commandOutput(id, message);
                // commandOutput is called off the UI thread, so adapter changes are posted. The
                // calling UI thread sits in the wait loop, so these updates appear only after the
                // command finishes.
                if (!quiet) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayAdapter adapter = logAdapter;
                            if (adapter != null) {
                                adapter.insert(message, 0);
                            }

                            adapter = logAdapter;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                // Output is appended with no separator on the shell's callback thread. applyRoutes
                // reads the result only after the wait loop has ended.
                if (appendToLastLine) {
                    setLastLine(ConnectActivity.this, getLastLine(ConnectActivity.this) + message);
                }

            }
        };
        try {
            RootTools.getShell(asRoot).add(shellCommand);
            while (!shellCommand.isFinished()) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RootDeniedException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

    }
}
