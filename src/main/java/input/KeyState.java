package input;

/**
 * Key states of the community SDK's screens, read by View.dispatchKey.
 */
public final class KeyState {
    /**
     * Set by the SDK screens; Ui compares it with the soft key codes.
     */
    public static int primary;
    public static int secondary;
}
