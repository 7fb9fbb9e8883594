/*
 * Storage contract for loading into and saving from a TrackerService; closing defaults to nothing.
 */
package org.dalvenor.antiboats.service;

public interface DataStore extends AutoCloseable {
    void loadInto(TrackerService tracker);
    void saveFrom(TrackerService tracker, boolean force);
    @Override
    default void close() {
    }
}
