/*
 * Widens content change notifications in tests so a change to a URI also reaches observers
 * registered on URIs below it. After the usual notification, it walks the observer entries held by
 * ShadowContentResolver and dispatches the change to each entry whose path lies under the changed
 * path. Entries are read by reflection: entries() returns the static observer list, and field()
 * pulls the uri and observer out of each entry.
 */
package pl.velvilin.hellozdrowie;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Makes the host notify content observers as Android does: a change to a URI also reaches the
 * observers registered on URIs below it (a change to .../articles reaches a loader on
 * .../articles/101/content). Robolectric's own resolver only notifies the URI and its ancestors.
 * Registered in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class AndroidContentNotifications extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        // A null path becomes "", so the prefix is "/", and every registered URI with a path under
        // the same authority matches.
        String path = uri.getPath() == null ? "" : uri.getPath();
        for (Object entry : entries()) {
            Uri registered = (Uri) field(entry, "uri");
            ContentObserver registeredObserver = (ContentObserver) field(entry, "observer");
            // The observer passed in is skipped. The trailing "/" makes .../articles match
            // .../articles/101 but not .../articles2 or .../articles itself, so the exact URI is
            // not notified a second time.
            if (registeredObserver != observer && uri.getAuthority().equals(registered.getAuthority())
                    && registered.getPath() != null && registered.getPath().startsWith(path + "/")) {
                registeredObserver.dispatchChange(false, uri);
            }
        }
    }

    private static List<?> entries() {
        try {
            // The field is read with get(null), so it is static. If the field is missing, the
            // reflective error is rethrown as IllegalStateException.
            Field field = ShadowContentResolver.class.getDeclaredField("contentObservers");
            field.setAccessible(true);
            return (List<?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object entry, String name) {
        try {
            Field field = entry.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(entry);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
