package app.ui;

/**
 * Receives the key events a View fires.
 */
public interface ViewListener {
    /**
     * view tells the sources apart when one listener serves several Views.
     */
    void onEvent(View view, int eventCode);
}
