package app.core;

/**
 * Listener handed to the community SDK. It has no methods of its own.
 */
public interface Callback {
}
