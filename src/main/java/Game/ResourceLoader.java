/*
 * Caches loaded pictures and data by resource id, together with the group each id was loaded
 * under. init must run first, because it creates both tables and loads the first language's texts.
 * unloadGroup drops every cached resource of one group, so the next load reads it from the jar
 * again. select replaces the whole text array, and getString indexes into it.
 */
package Game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Reads the game's resources by number: /res/ID.png pictures, /res/ID.dat data and tables,
// /res/textN.txt the texts of language N. A loaded resource is kept until its group is unloaded.
public final class ResourceLoader {
    /**
     * Maps an id to its loaded Image or byte array. Pictures and data share this single key space.
     */
    private static Hashtable cache;
    /**
     * Maps an id to the group it was first loaded under.
     */
    private static Hashtable groups;
    /**
     * The current language's lines, indexed by text id.
     */
    private static String[] texts;

    public static void init(int language) {
        cache = new Hashtable();
        groups = new Hashtable();
        select(language);
    }

    public static Image loadImage(int id, int group) {
        // On a cache hit the same object is returned, and the group recorded at the first load
        // stays.
        Image image = (Image) cache.get(new Integer(id));
        if (image == null) {
            byte[] data = read("/res/" + id + ".png");
            image = Image.createImage(data, 0, data.length);
            keep(id, image, group);
        }
        return image;
    }

    public static byte[] loadData(int id, int group) {
        byte[] data = (byte[]) cache.get(new Integer(id));
        if (data == null) {
            data = read("/res/" + id + ".dat");
            keep(id, data, group);
        }
        return data;
    }

    public static String getString(int id, int table) {
        return texts[id];
    }

    // Loads the texts of a language: one a line, in id order, "\n" written as a backslash and n
    public static void select(int language) {
        String all;
        try {
            // UTF-8 support is required by the platform, so the catch only turns the checked
            // exception into an unchecked one.
            all = new String(read("/res/text" + language + ".txt"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        Vector lines = new Vector();
        int start = 0;
        // Each newline ends one entry. A trailing newline adds no empty last entry.
        for (int end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
            lines.addElement(unescape(all.substring(start, end)));
        }
        // Keeps a last line that has no newline: "a\nb" gives two entries, while "a\n" gives one.
        if (start < all.length()) {
            lines.addElement(unescape(all.substring(start)));
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public static void unloadGroup(int group) {
        Integer g = new Integer(group);
        Vector ids = new Vector();
        // Ids are gathered first and removed afterwards, so neither table changes while its keys
        // are being enumerated.
        for (Enumeration e = groups.keys(); e.hasMoreElements();) {
            Object id = e.nextElement();
            if (g.equals(groups.get(id))) {
                ids.addElement(id);
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            groups.remove(ids.elementAt(i));
            cache.remove(ids.elementAt(i));
        }
    }

    private static void keep(int id, Object resource, int group) {
        cache.put(new Integer(id), resource);
        groups.put(new Integer(id), new Integer(group));
    }

    private static String unescape(String line) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            // Only a backslash followed by n becomes a newline, and the n is skipped. Any other
            // backslash, including a trailing one, is kept as it is.
            if (ch == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                ch = '\n';
                i++;
            }
            text.append(ch);
        }
        return text.toString();
    }

    private static byte[] read(String name) {
        try {
            // getResourceAsStream returns null for a missing resource. The resulting exception is
            // caught below and rethrown naming the resource.
            InputStream in = ResourceLoader.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the stream in 1 KB chunks until read returns -1.
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("Unable to load " + name + ": " + e);
        }
    }
}
