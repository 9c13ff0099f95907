/*
 * Abstract, mutable carrier handed to Listener.onEvent; the shown code reads none of its fields,
 * so listeners and subclasses decide what they mean.
 */
package cn.drasalio.android.event;

import android.content.Context;
import android.os.Bundle;

public abstract class Event {
    public Bundle bundle;

    public String breakReason;

    public String stat;
    public Context context;

	public Class<?> lastHandler;

    public boolean stopDispatch = false;
    public boolean isContinue = true;
    public int iteration = 0;
}
