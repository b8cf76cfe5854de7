package io.github.norvedor.softethervpn;

import android.content.Context;
import android.preference.PreferenceManager;

/** Which kinds of routes a session sets up, from the app's default preferences. */
final class RoutePreferences {
    /**
     * Keys never set give table routes on and gateway routes off.
     */
    static boolean useTableRoutes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("table_routes", true);
    }

    static boolean useGatewayRoutes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gateway_routes", false);
    }
}
