/*
 * Resets the app's static state so each test starts like a new process. For every named class,
 * each static, non-final, reference-typed field is set to null, and an SQLiteOpenHelper held in
 * such a field is closed first. PortalRule calls reset before starting the portal.
 */
package pl.velvilin.hellozdrowie;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Each Robolectric test gets a new application, while the app's singletons are static. This
 * drops them, so every test starts like a new process.
 */
public final class AppStatics {

    private static final String[] SINGLETONS = {
            "pl.velvilin.hellozdrowie.provider.DatabaseHelper",
            "pl.velvilin.android.common.Unipass",
            "pl.velvilin.hellozdrowie.dao.logic.Session",
            "pl.velvilin.hellozdrowie.dao.ArticlesDAO",
            "pl.velvilin.hellozdrowie.dao.ChallengesDAO",
            "pl.velvilin.hellozdrowie.dao.QuoraDAO",
            "pl.velvilin.hellozdrowie.dao.NotesDAO",
            "pl.velvilin.hellozdrowie.dao.UserChallengesDAO",
            "pl.velvilin.hellozdrowie.challenge.ChallengeManager",
            "pl.velvilin.hellozdrowie.image.ImageManagerFactory",
    };

    private AppStatics() {
    }

    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type;
            try {
                type = Class.forName(name);
            } catch (ClassNotFoundException e) {
                // A class that is not on the classpath is skipped without error.
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Final fields cannot be reassigned, and primitive fields cannot hold null, so
                // both keep their values across tests.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    // Closing the helper releases its database before the reference is dropped, so
                    // the next test opens a new one.
                    if (value instanceof SQLiteOpenHelper) {
                        ((SQLiteOpenHelper) value).close();
                    }
                    field.set(null, null);
                }
            }
        }
    }
}
