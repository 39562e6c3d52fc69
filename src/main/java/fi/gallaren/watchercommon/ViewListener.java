/*
 * Callbacks for asking to change the view and for switching interactive mode.
 */
package fi.gallaren.watchercommon;

public interface ViewListener
{
    void onRequestViewChange();
    void onSetInteractiveMode(boolean interactive);
}
