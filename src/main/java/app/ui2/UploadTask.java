/*
 * Uploads one score on its own thread, connecting first if Platform reports no network.
 */
package app.ui2;

import app.core.Platform;
import app.ui.Launcher;

final class UploadTask implements Runnable {
    private final int score;

    UploadTask(int score) {
        this.score = score;
    }

    public final void run() {
        if (!Platform.isNetworkReady()) {
            Launcher.connect();
        }
        // When connected, submitScore refreshes Dialog.uploadResult before disconnecting;
        // otherwise the result of uploadScore is stored directly.
        if (Launcher.isConnected()) {
            Launcher.uploadScore(score, "0");
            Dialog.submitScore(score);
            Launcher.disconnect();
            return;
        }
        Dialog.uploadResult = Launcher.uploadScore(score, "0");
    }
}
