package app.core;

import app.ui.Launcher;

/**
 * STAND-IN for the carrier community SDK's platform class, which cannot be had here.
 * The network counts as ready while the stand-in score server (Launcher) is connected.
 */
public final class Platform {
    public static boolean isNetworkReady() {
        return Launcher.isConnected();
    }
}
