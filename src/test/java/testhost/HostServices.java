package testhost;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's services as Android runs them: one live instance per class, created when first needed.
 * Robolectric hands a bindService call the binder registered for its intent at the time of the call;
 * the shadow below registers one for each of the app's own services just before the call goes on,
 * and that binder creates the service and takes its onBind binder when the app first uses it (in
 * onServiceConnected). robolectric.properties names the shadow.
 * <p>
 * A service that the manifest puts in a process of its own (android:process) runs in that process:
 * its lifecycle calls, the calls that reach it through its binder and the threads it starts are that
 * process's, and there Binder.getCallingPid() is the process's own pid; a call that comes from the
 * app's main process (e.g. a query from a screen to a provider of that process) sees another pid.
 */
public final class HostServices {

    /** Set on the threads of a service process (and inherited by the threads they start). */
    private static final InheritableThreadLocal<Boolean> IN_SERVICE_PROCESS = new InheritableThreadLocal<Boolean>();
    /** The pid that a service process sees for a call from the app's main process. */
    private static final int MAIN_PROCESS_PID = Process.myPid() + 1;

    private static Application owner;
    private static final Map<Class<?>, ServiceController<? extends Service>> LIVE =
            new HashMap<Class<?>, ServiceController<? extends Service>>();

    private HostServices() {
    }

    /** The services of this test's application (a new test starts with none). */
    private static Map<Class<?>, ServiceController<? extends Service>> live() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            LIVE.clear();
            owner = app;
        }
        return LIVE;
    }

    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> controller(Class<?> cls) {
        ServiceController<? extends Service> c = live().get(cls);
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) cls);
            // onCreate itself, not the controller's create(), which would also run the main looper
            Boolean was = enter(cls);
            try {
                c.get().onCreate();
            } finally {
                IN_SERVICE_PROCESS.set(was);
            }
            live().put(cls, c);
        }
        return c;
    }

    /** Starts a command of the service, in its process. */
    static void startCommand(Class<?> cls, Intent intent, int startId) {
        ServiceController<? extends Service> c = controller(cls);
        Boolean was = enter(cls);
        try {
            c.withIntent(intent).startCommand(0, startId);
        } finally {
            IN_SERVICE_PROCESS.set(was);
        }
    }

    /** Marks this thread as the service's process while it runs the service; what it was before. */
    private static Boolean enter(Class<?> cls) {
        Boolean was = IN_SERVICE_PROCESS.get();
        if (ownProcess(cls)) {
            IN_SERVICE_PROCESS.set(Boolean.TRUE);
        }
        return was;
    }

    /** Whether the manifest puts the service in a process other than the app's. */
    private static boolean ownProcess(Class<?> cls) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            ServiceInfo si = app.getPackageManager().getServiceInfo(new ComponentName(app, cls), 0);
            return si.processName != null && !si.processName.equals(app.getApplicationInfo().processName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static void destroy(Class<?> cls) {
        ServiceController<? extends Service> c = live().remove(cls);
        if (c != null) {
            c.destroy();
        }
    }

    /** The app's service class that this intent reaches, or null. */
    static Class<?> serviceClass(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null || ri.serviceInfo == null) {
                return null;
            }
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        if (!app.getPackageName().equals(cn.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** ContextImpl's bindService, with the app's own services bindable, and its sendBroadcast. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class BindingContextImpl extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            Class<?> cls = serviceClass(service);
            if (cls != null) {
                Application app = RuntimeEnvironment.getApplication();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                        new ComponentName(app.getPackageName(), cls.getName()), new LazyBinder(cls, new Intent(service)));
            }
            return super.bindService(service, conn, flags);
        }

        /** ContextImpl's sendBroadcast: as on Android, filters see the type of a content Uri (its provider's). */
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            String type = intent.resolveTypeIfNeeded(RuntimeEnvironment.getApplication().getContentResolver());
            super.sendBroadcast(type == null || type.equals(intent.getType()) ? intent
                    : new Intent(intent).setDataAndType(intent.getData(), type));
        }
    }

    /** Binder.getCallingPid() as the process of the calling thread sees it. */
    @Implements(Binder.class)
    public static class ProcessBinder extends ShadowBinder {
        @Implementation
        protected static int getCallingPid() {
            return Boolean.TRUE.equals(IN_SERVICE_PROCESS.get()) ? Process.myPid() : MAIN_PROCESS_PID;
        }
    }

    /** Creates the service and takes its onBind binder when the app first uses the binding. */
    private static final class LazyBinder extends Binder {
        private final Class<?> cls;
        private final Intent intent;
        private IBinder real;

        LazyBinder(Class<?> cls, Intent intent) {
            this.cls = cls;
            this.intent = intent;
        }

        private IBinder real() {
            if (real == null) {
                ServiceController<? extends Service> c = controller(cls);
                Boolean was = enter(cls);
                try {
                    real = c.get().onBind(intent);
                } finally {
                    IN_SERVICE_PROCESS.set(was);
                }
            }
            return real;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            if (ownProcess(cls)) {
                // another process: the caller talks to it through its binder (a proxy)
                return null;
            }
            IBinder b = real();
            return b == null ? null : b.queryLocalInterface(descriptor);
        }

        @Override
        public String getInterfaceDescriptor() {
            IBinder b = real();
            try {
                return b == null ? null : b.getInterfaceDescriptor();
            } catch (RemoteException e) {
                return null;
            }
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            IBinder b = real();
            Boolean was = enter(cls);
            try {
                return b.transact(code, data, reply, flags);
            } finally {
                IN_SERVICE_PROCESS.set(was);
            }
        }
    }
}
