package testhost;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activities embedded in an ActivityGroup (a TabActivity's tabs), as LocalActivityManager runs them
 * on a device: each is created in its group, with the group as its parent and its id as its embedded
 * id, and its window's decor view is handed to the group (the tab's content). It follows the group's
 * lifecycle (the current one is resumed and paused with it), and a result for a screen that the
 * group's current activity started goes to that activity. Robolectric can't launch them itself
 * (ActivityThread.startActivityNow needs a real system), and its own TabHost, TabSpec and TabActivity
 * keep a list of tabs without content; the three shadows below give them back their own code.
 * robolectric.properties names the shadows.
 */
public final class HostActivityGroups {

    private HostActivityGroups() {
    }

    /** The activity of the group that a result for the group is for: its current embedded one. */
    static Activity resultTarget(Activity activity) {
        if (activity instanceof ActivityGroup) {
            Activity child = ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
            if (child != null) {
                return child;
            }
        }
        return activity;
    }

    /** TabHost as it is: its tabs' content (views, or the activities of its LocalActivityManager). */
    @Implements(TabHost.class)
    public static class DeviceTabHost extends ShadowViewGroup {
    }

    /** TabHost.TabSpec as it is: its indicator and its content. */
    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }

    /** TabActivity as it is: its TabHost set up over its LocalActivityManager. */
    @Implements(android.app.TabActivity.class)
    public static class DeviceTabActivity extends ShadowActivityGroup {
    }

    /**
     * An embedded activity that finished asks its group to finish (Activity.finish calls
     * mParent.finishFromChild on a device; Robolectric's finish only marks the activity).
     */
    static void finishFromChild(Activity activity) {
        if (activity instanceof ActivityGroup && !activity.isFinishing()) {
            Activity child = ((ActivityGroup) activity).getLocalActivityManager().getCurrentActivity();
            if (child != null && child.isFinishing()) {
                activity.finishFromChild(child);
            }
        }
    }

    @Implements(LocalActivityManager.class)
    public static class EmbeddingLocalActivityManager {

        @RealObject
        private LocalActivityManager real;

        private final Map<String, ActivityController<? extends Activity>> children =
                new LinkedHashMap<String, ActivityController<? extends Activity>>();
        private String currentId;
        private boolean resumed;
        /** children stopped with their group: started again before they are resumed */
        private final Set<String> stopped = new HashSet<String>();

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> c = children.get(id);
            if (c != null && !c.getIntent().filterEquals(intent)) {
                c.pause().stop().destroy();
                children.remove(id);
                stopped.remove(id);
                c = null;
            }
            ActivityController<? extends Activity> old = currentId == null ? null : children.get(currentId);
            if (c == null) {
                Class<? extends Activity> cls;
                try {
                    cls = (Class<? extends Activity>) Class.forName(component(intent).getClassName());
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                c = Robolectric.buildActivity(cls, intent);
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent);
                ReflectionHelpers.setField(Activity.class, c.get(), "mEmbeddedID", id);
                children.put(id, c);
                c.create().start().postCreate(null);
            }
            if (resumed && old != c) {
                if (old != null) {
                    old.pause();
                }
                resume(id, c);
            }
            currentId = id;
            return c.get().getWindow();
        }

        private static ComponentName component(Intent intent) {
            if (intent.getComponent() != null) {
                return intent.getComponent();
            }
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            return new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = children.get(id);
            return c == null ? null : c.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return currentId == null ? null : getActivity(currentId);
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (currentId != null) {
                resume(currentId, children.get(currentId));
            }
        }

        /** Resumes a child, started again first when it was stopped (its loaders run again). */
        private void resume(String id, ActivityController<? extends Activity> c) {
            if (stopped.remove(id)) {
                c.restart();
            }
            c.resume();
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (resumed && currentId != null) {
                children.get(currentId).pause();
            }
            resumed = false;
        }

        @Implementation
        protected void dispatchStop() {
            for (Map.Entry<String, ActivityController<? extends Activity>> e : children.entrySet()) {
                if (stopped.add(e.getKey())) {
                    e.getValue().stop();
                }
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            List<ActivityController<? extends Activity>> all =
                    new ArrayList<ActivityController<? extends Activity>>(children.values());
            children.clear();
            stopped.clear();
            currentId = null;
            for (ActivityController<? extends Activity> c : all) {
                if (!c.get().isDestroyed()) {
                    c.destroy();
                }
            }
        }
    }
}
