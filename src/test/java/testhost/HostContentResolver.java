package testhost;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * ContentResolver.notifyChange as Android delivers it: besides the observers of the URI and those of
 * its ancestors that watch descendants (what Robolectric does), the observers registered on URIs
 * below it are told too (a change to content://a/b reaches a cursor that watches content://a/b/7).
 * robolectric.properties names the shadow.
 */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
        for (Object entry : entries) {
            Uri watched = ReflectionHelpers.getField(entry, "uri");
            ContentObserver o = ReflectionHelpers.getField(entry, "observer");
            if (o != observer && below(watched, uri)) {
                o.dispatchChange(false, uri);
            }
        }
    }

    private static boolean below(Uri watched, Uri changed) {
        String path = changed.getPath() == null ? "" : changed.getPath();
        return watched.getScheme() != null && watched.getScheme().equals(changed.getScheme())
                && watched.getAuthority() != null && watched.getAuthority().equals(changed.getAuthority())
                && watched.getPath() != null && watched.getPath().startsWith(path.endsWith("/") ? path : path + "/");
    }
}
