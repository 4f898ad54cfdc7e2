package io.flutter.plugin.xy;

import java.util.HashMap;

/**
 * Static maps shared by every ad. Entries stay until they are removed, so tests clear them after
 * each run.
 */
public final class UnitRegistry {
    // unit id to the host's dispatcher.
    public static final HashMap<String, AdEventDispatcher> pageEventsByUnit = new HashMap<>();
    // unit id to extra macro values for that unit's reports.
    public static final HashMap<String, HashMap<String, String>> reporterArgsByUnit = new HashMap<>();
}
