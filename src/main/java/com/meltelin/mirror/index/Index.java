package com.meltelin.mirror.index;

import java.util.Locale;

/**
 * An index built from mirrored data; none is built yet.
 */
public abstract class Index {

    /**
     * The class's simple name without its "Index" ending, in lower-case kebab form.
     */
    public static String getDirectoryIdentifier(Class<?> type) {
        return type.getSimpleName().replaceAll("Index$", "")
                .replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase(Locale.ROOT);
    }
}
