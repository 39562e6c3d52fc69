/*
 * Single callback by which a host is asked to switch to another view.
 */
package fi.gallaren.watcherwear;

public interface ViewListener {
    void onRequestViewChange();

}
