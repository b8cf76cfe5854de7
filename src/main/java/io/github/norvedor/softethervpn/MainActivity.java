/*
 * Presents a login screen with username and password fields and a server spinner inside a
 * navigation drawer, and starts ConnectActivity with the entered values. On creation it copies
 * bundled assets into the app's files directory, giving some of them owner-only permissions, and
 * runs StartupCheck.passes(); when that check fails, a non-cancelable dialog finishes the
 * activity. Credentials are saved to SharedPreferences when the connect button accepts the input,
 * and they are read back into the fields in onStart and onResume. loadPreferences therefore relies
 * on onCreate having assigned the fields first. The drawer's info item shows a dialog, and back
 * closes an open drawer before leaving the screen.
 */
package io.github.norvedor.softethervpn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import env.check.startup.StartupCheck;
import io.github.norvedor.softethervpn.vpnexpress.R;
import io.tables.LookupTable;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MainActivity extends AppCompatActivity
  implements NavigationView.OnNavigationItemSelectedListener
{
  /**
   * Host and name arrays are parallel: the spinner shows serverNames and the chosen position
   * indexes serverHosts, so both must keep four entries in the same order.
   */
  private String[] serverHosts = { LookupTable.decodeString(228), LookupTable.decodeString(229), LookupTable.decodeString(230), LookupTable.decodeString(231) };
  private String[] serverNames = { LookupTable.decodeString(232), LookupTable.decodeString(233), LookupTable.decodeString(234), LookupTable.decodeString(235) };
  private EditText passwordField;
  /**
   * The preference file name and the two entry keys are shared by savePreferences and
   * loadPreferences; changing any of them leaves earlier saved values unread.
   */
  private final String passwordKey = LookupTable.decodeString(238);
  private final String prefsName = LookupTable.decodeString(236);
  private Spinner serverList;
  private EditText usernameField;
  private final String usernameKey = LookupTable.decodeString(237);

  /**
   * Copies in 1024-byte chunks until read returns -1 at end of stream. Neither stream is closed
   * here, so the caller owns both.
   */
  private final void copyStream(InputStream in, OutputStream out)
    throws IOException
  {
    byte[] buffer = new byte[1024];
    while (true)
    {
      int read = in.read(buffer);
      if (read <= 0)
        break;
      out.write(buffer, 0, read);
    }
  }

  private final void savePreferences()
  {
    // MODE_PRIVATE keeps the stored credentials to this app alone.
    SharedPreferences.Editor editor = getSharedPreferences(this.prefsName, MODE_PRIVATE).edit();
    // With a null field, String.valueOf receives null and stores the text "null"; with the field
    // set, it stores the current text.
    editor.putString(this.usernameKey, String.valueOf(this.usernameField != null ? this.usernameField.getText() : null));
    editor.putString(this.passwordKey, String.valueOf(this.passwordField != null ? this.passwordField.getText() : null));
    // apply writes in the background and reports no failure to the caller.
    editor.apply();
  }

  private final void loadPreferences()
  {
    // This runs from both onStart and onResume, so a normal launch fills the fields twice with the
    // same stored values. A missing key falls back to the given default.
    SharedPreferences preferences = getSharedPreferences(this.prefsName, MODE_PRIVATE);
    EditText usernameField = this.usernameField;
    if (usernameField != null)
      usernameField.setText(preferences.getString(this.usernameKey, LookupTable.decodeString(197)));
    EditText passwordField = this.passwordField;
    if (passwordField != null)
      passwordField.setText(preferences.getString(this.passwordKey, LookupTable.decodeString(198)));

  }

  // True when all four expected asset files are already present in the files directory.
  private final boolean hasCopiedAssets()
  {
    Log.d(LookupTable.decodeString(199), LookupTable.decodeString(200));
    File[] files = getFilesDir().listFiles();
    int found = 0;
    // File names within one directory are unique, so no name is counted twice and found reaches 4
    // only when each of the four names is present.
    for (File file : files)
    {
      String name = file.getName();
      if (name.equals(LookupTable.decodeString(203))
          || name.equals(LookupTable.decodeString(204))
          || name.equals(LookupTable.decodeString(205))
          || name.equals(LookupTable.decodeString(206)))
        found++;
    }
    return found == 4;
  }

  // Copies the bundled assets into the files directory and sets their permissions.
  private final void copyAssetsToFiles()
  {
    // Finding all four expected names skips the whole copy, so a partial earlier copy is completed.
    if (!hasCopiedAssets())
    {
      Log.d(LookupTable.decodeString(207), LookupTable.decodeString(208));
      AssetManager assets = getAssets();
      // If listing fails, the error is only logged and assetNames stays null.
      String[] assetNames = null;
      try
      {
        assetNames = assets.list(LookupTable.decodeString(209));
      }
      catch (IOException e)
      {
        Log.e(LookupTable.decodeString(210), LookupTable.decodeString(211), e);
      }
      assert assetNames != null : LookupTable.decodeString(212);
      for (String name : assetNames)
      {
        InputStream in = null;
        OutputStream out = null;
        try
        {
          in = assets.open(name);
          File file = new File(getFilesDir(), name);
          // FileOutputStream truncates an existing file of the same name, so a rerun overwrites
          // earlier copies.
          out = new FileOutputStream(file);
          copyStream(in, out);
          if (name.equals(LookupTable.decodeString(213))
              || name.equals(LookupTable.decodeString(214))
              || name.equals(LookupTable.decodeString(215)))
          {
            Log.d(LookupTable.decodeString(216), LookupTable.decodeString(217) + name);
            // The second argument true limits each permission to the owner. Three named files get
            // read, write and execute, one more gets read and write only, and the rest keep their
            // default mode.
            file.setReadable(true, true);
            file.setExecutable(true, true);
            file.setWritable(true, true);
          }
          if (name.equals(LookupTable.decodeString(218)))
          {
            Log.d(LookupTable.decodeString(219), LookupTable.decodeString(220) + name);
            file.setReadable(true, true);
            file.setWritable(true, true);
          }
        }
        catch (IOException e)
        {
          // A failed asset is logged and the loop moves on to the next name, so one failure does
          // not stop the remaining copies.
          Log.e(LookupTable.decodeString(221), LookupTable.decodeString(222) + name, e);
        }
        finally
        {
          // Each stream is closed separately and close errors are swallowed, so a failure closing
          // in still lets out be closed.
          if (in != null)
          {
            try
            {
              in.close();
            }
            catch (IOException ignored)
            {
            }
          }
          if (out != null)
          {
            try
            {
              out.close();
            }
            catch (IOException ignored)
            {
            }
          }
        }
      }
    }
    else
    {
      Log.d(LookupTable.decodeString(223), LookupTable.decodeString(224));
    }
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item)
  {
    // Only the info item opens a dialog. Every item, that one included, closes the drawer and
    // returns true so the item shows as selected.
    if (item.getItemId() == R.id.nav_info)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(LookupTable.decodeString(226)).setCancelable(false).setPositiveButton(LookupTable.decodeString(227), new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          // Because setCancelable(false) blocks back and outside taps, this button is the only way
          // to close the dialog.
          dialog.cancel();
        }
      });
      builder.create().show();
    }
    ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * These getters let the anonymous click listener read the fields. They return null until
   * onCreate assigns them.
   */
  public final EditText getPasswordField()
  {
    return this.passwordField;
  }

  public final EditText getUsernameField()
  {
    return this.usernameField;
  }

  public void onBackPressed()
  {
    DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    // An open drawer consumes the back press; only a closed drawer lets the default back handling
    // run.
    if (drawer.isDrawerOpen(GravityCompat.START))
    {
      drawer.closeDrawer(GravityCompat.START);
      return;
    }
    super.onBackPressed();
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Assets are copied before StartupCheck runs. The failure dialog does not halt onCreate, which
    // still wires up the views beneath it.
    copyAssetsToFiles();
    if (!StartupCheck.passes())
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(LookupTable.decodeString(195)).setCancelable(false).setPositiveButton(LookupTable.decodeString(196), new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          // Finishing from the dialog is the only exit offered when the check fails.
          MainActivity.this.finish();
        }
      });
      builder.create().show();
    }
    this.usernameField = ((EditText)findViewById(R.id.username));
    this.passwordField = ((EditText)findViewById(R.id.password));
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ArrayAdapter<String> serverAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, this.serverNames);
    this.serverList = ((Spinner)findViewById(R.id.serverList));
    this.serverList.setAdapter(serverAdapter);
    ((Button)findViewById(R.id.button)).setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        EditText usernameField = MainActivity.this.getUsernameField();
        // For example, a username of three spaces trims to length zero, so the snackbar shows and
        // nothing is saved or started.
        String username = String.valueOf(usernameField != null ? usernameField.getText() : null);
        // Both username and password must have a length above zero after trimming. Otherwise control
        // falls through to the snackbar.
        if (StringsKt.trim(username).toString().length() > 0)
        {
          EditText passwordField = MainActivity.this.getPasswordField();
          String password = String.valueOf(passwordField != null ? passwordField.getText() : null);
          if (StringsKt.trim(password).toString().length() > 0)
          {
            // finish only schedules the activity to close. The statements after it still run, so
            // preferences are saved and ConnectActivity is started.
            MainActivity.this.finish();
            MainActivity.this.savePreferences();
            Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
            intent.setAction(LookupTable.decodeString(189));
            intent.addCategory(LookupTable.decodeString(190));
            // The username and password extras are put as the fields' Editable CharSequence, while
            // the host extra is a String.
            intent.putExtra(LookupTable.decodeString(191), usernameField != null ? usernameField.getText() : null);
            intent.putExtra(LookupTable.decodeString(192), passwordField != null ? passwordField.getText() : null);
            // The intent carries the username, the password and the selected host under three
            // separate extra keys, which ConnectActivity reads.
            // The selected spinner position is used directly as an index into serverHosts. This
            // holds only while the adapter is built from serverNames, which has the same length.
            intent.putExtra(LookupTable.decodeString(193), MainActivity.this.serverHosts[MainActivity.this.serverList.getSelectedItemPosition()]);
            MainActivity.this.startActivity(intent);
            return;
          }
        }
        // This is reached when either field is empty.
        Snackbar.make(MainActivity.this.findViewById(android.R.id.content), LookupTable.decodeString(194), Snackbar.LENGTH_LONG).show();
      }
    });
    DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    // The toggle puts the drawer icon on the toolbar. syncState then matches that icon to the
    // drawer's current open or closed state.
    ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(drawerToggle);
    drawerToggle.syncState();
    NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);
  }

  public void onResume()
  {
    super.onResume();
    // Reloading here restores the stored values on return from another activity and overwrites any
    // unsaved edits in the fields.
    loadPreferences();
  }

  public void onStart()
  {
    super.onStart();
    // onResume follows onStart, so the fields are set again right after this call.
    loadPreferences();
  }
}
