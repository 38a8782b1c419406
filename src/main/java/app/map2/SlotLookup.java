package app.map2;

import java.util.LinkedHashMap;

import app.model.DogMarkerTracker;

/**
 * Finds the tracker that holds a slot: slots maps slot number to dog id (0 = free), trackers maps
 * dog id to its tracker. Returns null when the slot is free or its dog has no tracker.
 */
public class SlotLookup {
    public static Object findBySlot(int slot, LinkedHashMap<Integer, Integer> slots, LinkedHashMap<Integer, DogMarkerTracker> trackers) {
        Integer dogId = slots.get(slot);
        if (dogId == null || dogId == 0) {
            return null;
        }
        return trackers.get(dogId);
    }
}
