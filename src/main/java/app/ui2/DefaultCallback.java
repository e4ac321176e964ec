/*
 * Supplies the empty Callback that Dialog installs as its initial listener.
 */
package app.ui2;

import app.core.Callback;

final class DefaultCallback implements Callback {
}
