/*
 * Callback that EventHub.dispatchEvent invokes; exceptions it throws are logged there and not
 * rethrown.
 */
package cn.drasalio.android.event;

public interface Listener {
    void onEvent(Event event);
}
