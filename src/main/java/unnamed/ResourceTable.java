/*
 * Parses an id=value UTF-8 resource into a table keyed by numeric id, then answers lookups as raw
 * strings, integers, colours, or the bytes of another resource named by a value.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * A table of "id=value" lines read from a UTF-8 text resource: the theme, the strings and the
 * settings. "\n" in a value stands for a line break.
 */
public class ResourceTable {
    private Hashtable values = new Hashtable();

    public ResourceTable(String resource) {
        try {
            InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(resource), "UTF-8");
            for (String line = ListPanel.readLine(reader); line != null; line = ListPanel.readLine(reader)) {
                // Lines without '=' or starting with it are skipped. A non-numeric id throws and
                // stops the load, keeping the entries read so far.
                int split = line.indexOf('=');
                if (split > 0) {
                    // The id is trimmed but the value keeps any spaces after '=', and a later line
                    // with the same id replaces an earlier one.
                    put(Short.parseShort(line.substring(0, split).trim()),
                            ListPanel.replaceText(line.substring(split + 1), "\\n", "\n"));
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void put(short id, String value) {
        // Ids are boxed as Integer, and find boxes the same way so lookups hit.
        values.put(new Integer(id), value);
    }

    public String find(short id) {
        return (String) values.get(new Integer(id));
    }

    public String get(short id) {
        return find(id);
    }

    public String getString(short id) {
        return find(id);
    }

    public Integer getInteger(short id) {
        // The id must be present; surrounding spaces in the value are allowed.
        return Integer.valueOf(find(id).trim());
    }

    public int getColor(short id) {
        return ListPanel.parseColor(find(id));
    }

    // the value names a resource; its bytes, or null when there is none
    public byte[] getData(short id) {
        // Null covers three cases alike: an unknown id, an absent resource, and a read failure.
        String name = find(id);
        if (name == null) {
            return null;
        }
        InputStream stream = getClass().getResourceAsStream(name);
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count = stream.read(buffer); count != -1; count = stream.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
            stream.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
