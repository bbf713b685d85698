/*
 * Builds a fixed text key from a set of name/version entries at construction. describe() appends a
 * snapshot of the shared registry's current entries to that key.
 */
package app.events;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class EventKey {
    public final String key;
    public final VersionRegistry registry;

    public EventKey(Set<VersionEntry> e, VersionRegistry registry) {
        // The key is fixed here, so later registry changes appear only through describe(). Entry
        // order follows the set's iterator.
        this.key = serialize(e);
        this.registry = registry;
    }

    // Joins the entries as "name/version", separated by single spaces.
    public static String serialize(Set<VersionEntry> entrySet) {
        StringBuilder sb = new StringBuilder();
        Iterator<VersionEntry> it = entrySet.iterator();
        while (it.hasNext()) {
            VersionEntry entry = it.next();
            sb.append(entry.name).append('/').append(entry.version);
            // The separator goes only between entries, so {a/1, b/2} gives "a/1 b/2" and an empty
            // set gives an empty string.
            if (it.hasNext()) sb.append(' ');
        }
        return sb.toString();
    }

    public final String describe() {
        Set<VersionEntry> pending;
        // One copy taken under the lock serves both the check and the key.
        synchronized (registry.entries) {
            pending = Collections.unmodifiableSet(new HashSet<>(registry.entries));
        }
        // Without this check, an empty registry would leave a trailing space after the key.
        if (pending.isEmpty()) return key;
        return key + ' ' + serialize(pending);
    }
}
