/*
 * Exposes one mutable set of version entries, changed by callers directly.
 */
package app.events;

import java.util.HashSet;

/**
 * The versions registered while running; EventKey.describe appends them to its key.
 */
public final class VersionRegistry {
    public final HashSet<VersionEntry> entries = new HashSet<>();
}
