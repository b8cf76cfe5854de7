package io.github.norvedor.softethervpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Keeps the app's process running while a session is up. */
public final class ConnectService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
