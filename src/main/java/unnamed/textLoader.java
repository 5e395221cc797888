/*
 * Reads a UTF-8 text resource into an array with one entry per line, splitting on line feeds and
 * dropping carriage returns, so CRLF files read the same.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads the texts of the game: one entry a line of a UTF-8 resource.
 */
public final class textLoader {

    public final String[] load(String path) {
        Vector lines = new Vector();
        try {
            InputStream is = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // Adds the text after the last line feed, so a file ending in a newline gives a final
            // empty entry; after an error, only the lines read before it are returned.
            lines.addElement(line.toString());
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
