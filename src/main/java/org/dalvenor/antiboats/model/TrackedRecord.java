/*
 * Mutable holder for one tracked entity: its identity, block position, sighting times, placer,
 * inventory snapshot with hash, destruction details and audit entries, copied field by field to
 * and from SQLite rows.
 */
package org.dalvenor.antiboats.model;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TrackedRecord {

    public long id;

    public UUID entityUuid;
    public String type;
    public String world;

    public int x;
    public int y;
    public int z;

    public long firstSeenMillis;
    public long lastSeenMillis;

    public UUID placerUuid;
    public String placerName;

    public List<Map<String, Object>> inventoryEntries;
    public String inventoryHash;
    public long lastContentSeenMillis;

    public boolean destroyed;
    public long destroyedMillis;
    public UUID destroyerUuid;
    public String destroyerName;

    public List<Map<String, Object>> audit;
}
