/*
 * Key type for EventHub's table; lookups rely on the implementation's equals and hashCode.
 */
package cn.drasalio.android.event;

public interface EventType {
}
