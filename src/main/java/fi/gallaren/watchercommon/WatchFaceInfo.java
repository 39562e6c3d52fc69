package fi.gallaren.watchercommon;

/**
 * Queries about upcoming events; both return plain ints.
 */
public interface WatchFaceInfo
{
    int getNumVisibleEvents();
    int getMinutesToNextEvent();
}
