/*
 * Keeps a shared, in-memory text log. addLine truncates each line, prefixes a timestamp, appends
 * it to one static string and writes it to Log. It then passes the entire buffer to every
 * registered listener.
 */
package fi.gallaren.watchercommon;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class Console
{
    public interface ConsoleListener
    {
        public void onLineAdded(String lines);
    }

    private static Vector<ConsoleListener> m_listeners = new Vector<ConsoleListener>();

    private static String m_lines = "";

    public static void addListener(ConsoleListener listener)
    {
        // A listener that is already registered is not added a second time.
        if (!m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    public static void removeListener(ConsoleListener listener)
    {
        m_listeners.remove(listener);
    }

    public static void addLine(String line)
    {
        // The newline is written first, so even the first entry starts on a fresh line.
        m_lines += "\n";

        Calendar c = Calendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());

        final int maxLenght = 100;

        // Lines longer than 100 characters keep only their first 100.
        if (line.length() > maxLenght)
            line = line.substring(0, maxLenght);


        m_lines += formattedDate;
        m_lines += " : ";
        m_lines += line;

        // Only the newest part is kept, so the buffer does not grow without bound.
        final int maxBufferLength = 20000;
        if (m_lines.length() > maxBufferLength)
            m_lines = m_lines.substring(m_lines.length() - maxBufferLength);

        Log.d("CONSOLE", "" + line);

        for (int i = 0; i < m_listeners.size(); i++)
        {
            ConsoleListener l = m_listeners.get(i);
            // Listeners receive the whole accumulated buffer, not just the new line.
            l.onLineAdded(m_lines);
        }
    }
}
