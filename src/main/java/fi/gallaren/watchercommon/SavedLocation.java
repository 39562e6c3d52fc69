/*
 * Pairs a Location with a display name. Both references are stored exactly as given, without
 * copying, and have no setters.
 */
package fi.gallaren.watchercommon;

import android.location.Location;

public class SavedLocation {
    private Location mLocation;
    private String mName;

    public SavedLocation(Location location, String locationName) {
        mLocation = location;
        mName = locationName;
    }

    public String getName() {
        return mName;
    }

    public Location getLocation() {
        return mLocation;
    }
}
