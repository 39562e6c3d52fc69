/*
 * Callback contract through which LocationReader reports each new fix and loss of the network
 * provider.
 */
package fi.gallaren.watchercommon;

import android.location.Location;

public interface LocationChangeListener {
    public void onLocationChanged( Location loc );
    public void onLocationEnabled();
    public void onLocationDisabled();
}
