/*
 * Routes events to listeners through one static table keyed by EventType, so every EventHub
 * instance, including each new one that getInst returns, reads and writes the same registrations.
 * registListener keeps each type's list ordered by ascending priority, and dispatchEvent hands the
 * event only to the list's last entry, the one with the largest priority value. The moduleName
 * given at construction is only stored on each CallbackItem.
 */
package cn.drasalio.android.event;

import cn.drasalio.android.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class EventHub {
    private static final String TAG = "EventHub";

    // Event table
	public static HashMap<EventType, ArrayList<CallbackItem>> eventTable = new HashMap<EventType, ArrayList<CallbackItem>>();

    public String moduleName;

    public EventHub(String moduleName){
    	this.moduleName = moduleName;
    }

    public void registListener(EventType eventType, Listener listener){
    	registListener(eventType, listener, 10);
    }

    public void registListener(EventType eventType, Listener listener, int priority){
    	Log.i(TAG, "eventType=" + eventType + "\nlistener" + listener.getClass() + "\npriority=" + priority);

    	boolean added = false;
    	CallbackItem cb = new CallbackItem(priority, moduleName, listener);
    	ArrayList<CallbackItem> callbacks = eventTable.get(eventType);
    	if (callbacks == null){
    		callbacks = new ArrayList<CallbackItem>();
    		eventTable.put(eventType, callbacks);
    	}

    	// Keep callbacks sorted by ascending priority
    	for (int i = 0; i < callbacks.size(); i++){
    		CallbackItem _cb = callbacks.get(i);
    		// Strict less-than puts a new item after existing items of equal priority; e.g.
    		// registering priorities 10, 5, then 10 yields 5, 10 (first), 10 (second).
    		if (cb.priority < _cb.priority){
    			callbacks.add(i, cb);
    			added = true;
    			break;
    		}
    	}

    	if (!added){
    		callbacks.add(cb);
    	}
    }

    public void dispatchEvent(EventType eventType, Event event){
        CallbackItem cb;
        
        ArrayList<CallbackItem> callbacks = eventTable.get(eventType);
        if (callbacks != null) {
        	if (!callbacks.isEmpty()){
                // Only the highest-priority listener receives the event
                cb = callbacks.get(callbacks.size() -1);

                // With ties, the most recently registered item wins, so in the example above the
                // second 10 listener is called; any exception it throws is logged and dropped.
                try {
                	Log.v(TAG, "Dispatch event listener " + cb.listener.getClass());
                    cb.listener.onEvent(event);					
				} catch (Exception e) {
					Log.e(TAG, "Dispatch event exception=", e);
				}
            }
        }

    }

    public static EventHub getInst(String moduleName){
    	return new EventHub(moduleName);
    }

	public static class CallbackItem{
		public Listener listener;
		public String moduleName;
		public int priority;

		public CallbackItem(int priority, String moduleName, Listener listener){
			this.listener = listener;
			this.moduleName = moduleName;
			this.priority = priority;
		}
	}

}
