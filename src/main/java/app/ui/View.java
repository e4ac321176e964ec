package app.ui;

import input.KeyState;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base UI component with an event listener and soft key bindings.
 */
public class View {
    public ViewListener listener;       // callback target
    public boolean visible = true;
    private boolean guarded = true;   // when true, forced events are suppressed
    public int firstSlot = 1;
    public int secondSlot = 2;
    public Font font;
    public int backKey = -2;
    public int menuKey = -3;
    private int cancelKey = -2;
    public boolean useBackKey = true;  // when false, the secondary key state is read

    /** Applies this view's font to the graphics context, if one is set. */
    public void applyFont(Graphics g) {
        if (this.font != null) {
            g.setFont(this.font);
        }
    }

    /** Called when the view is selected. Dispatches the appropriate key. */
    public void onSelect() {
        dispatchKey();
    }

    /** Override for custom behavior. */
    public void onShow() {
    }

    /** Processes a soft key event, firing the appropriate key code. */
    public void handleSoftKey() {
        if (Ui.isLeftSoftKey()) {
            fireEvent(false, this.backKey);
        } else if (Ui.isRightSoftKey()) {
            fireEvent(false, this.menuKey);
        }
    }

    /** Fires an event to the listener. */
    public void fireEvent(boolean force, int eventCode) {
        // A forced event is suppressed while guarded is set; events with force false always pass
        // this check.
        if (this.guarded && force) {
            return;
        }
        // -1 means unbound, so keys reset by resetKeys never reach the listener.
        if (this.listener != null && eventCode != -1) {
            this.listener.onEvent(this, eventCode);
        }
    }

    /** Dispatches the current key event state. */
    public final void dispatchKey() {
        int state = KeyState.primary;
        // useBackKey chooses which key state is read, not whether the back key is handled.
        if (!this.useBackKey) {
            state = KeyState.secondary;
        }
        // Only states 8, 98 and 99 are mapped; any other state fires nothing.
        switch (state) {
            case 8:
                fireEvent(false, this.cancelKey);
                break;
            case 98:
                fireEvent(false, this.menuKey);
                break;
            case 99:
                fireEvent(false, this.backKey);
                break;
        }
    }

    /** Resets all four key bindings to -1 (unbound). */
    public final void resetKeys() {
        // cancelKey is not reset, so state 8 can still fire an event after this call.
        this.secondSlot = this.firstSlot = this.menuKey = this.backKey = -1;
    }

    /** Returns whether this view is an interactive menu component. */
    public boolean isInteractive() {
        return false;
    }
}
