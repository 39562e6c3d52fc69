/*
 * Declares an empty class with no fields or methods.
 */
package fi.gallaren.watchercommon;

public class ThemeManager
{
}
