package com.dorvodor.reactor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Names objects by the labels on the way down to them, with the type of
 * object wanted and, for a relative path, the object it starts from.
 * <p>
 * String form: <code>[(type)][{root}]label/label/...</code>
 * <ul>
 * <li><code>type</code> is one of definition, instance, process, operand,
 *     status, policy, object or any (or its number); omitted means any.</li>
 * <li><code>root</code> is the id of the default root.  Without one, the
 *     first label names a root process (or a root-level policy).  With one,
 *     the labels start at that object; a leading <code>.</code> stands for
 *     the default root's process and each following leading <code>..</code>
 *     for a parent.  <code>.</code> and <code>..</code> may only lead.</li>
 * <li>In labels <code>\</code> escapes the next character, so a label may
 *     hold <code>\/</code>; a first label starting with <code>(</code> or
 *     <code>{</code> escapes it.  In the root, <code>}</code> and
 *     <code>\</code> are escaped.</li>
 * </ul>
 * Examples: <code>Orders/Approve/Approved</code>,
 * <code>(status){R1}./Approve/Approved</code>, <code>(process){R1}.</code>.
 * {@link #toString()} gives a string that <code>new LabelPath(String)</code>
 * parses back to the same path.
 */
public class LabelPath implements Serializable {

    /** Type code: process definitions. */
    public static final int DEFINITION = 1;
    /** Type code: process instances. */
    public static final int INSTANCE = 2;
    /** Type code: processes. */
    public static final int PROCESS = 3;
    /** Type code: operands. */
    public static final int OPERAND = 4;
    /** Type code: statuses. */
    public static final int STATUS = 5;
    /** Type code: policies. */
    public static final int POLICY = 6;
    /** Type code: any object. */
    public static final int OBJECT = 7;
    /** Type code: any object; the default. */
    public static final int ANY = 21;

    private static final int[] CODES = {DEFINITION, INSTANCE, PROCESS, OPERAND, STATUS, POLICY, OBJECT, ANY};
    private static final String[] NAMES =
        {"definition", "instance", "process", "operand", "status", "policy", "object", "any"};

    List labels = new ArrayList();
    private ReactorObjectId defaultRoot;
    private int type = ANY;

    /** Creates an empty path of type ANY with no default root. */
    public LabelPath() {
    }

    /**
     * Parses the string form described above.
     *
     * @param path the string form
     * @throws LabelPathFormatException if it is null or malformed
     */
    public LabelPath(String path) throws LabelPathFormatException {
        if (path == null)
            throw new LabelPathFormatException("Label path is null");
        int pos = 0;
        if (path.startsWith("(")) {
            pos = path.indexOf(')');
            if (pos < 0)
                throw new LabelPathFormatException("Unclosed type in label path: " + path);
            type = parseType(path.substring(1, pos++), path);
        }
        StringBuffer text = new StringBuffer();
        if (path.startsWith("{", pos)) {
            pos = scan(path, pos + 1, '}', text);
            defaultRoot = new ReactorObjectId(text.toString());
        }
        while (pos < path.length() || (pos == path.length() && !labels.isEmpty())) {
            text.setLength(0);
            pos = scan(path, pos, '/', text);
            labels.add(text.toString());
        }
    }

    /** @return the object a relative path starts from, or null */
    public ReactorObjectId getDefaultRoot() {
        return defaultRoot;
    }

    /** @param defaultRoot the object a relative path starts from, or null */
    public void setDefaultRoot(ReactorObjectId defaultRoot) {
        this.defaultRoot = defaultRoot;
    }

    /** @return the type code of the objects named (ANY by default) */
    public int getType() {
        return type;
    }

    /** @param type the type code of the objects named */
    public void setType(int type) {
        this.type = type;
    }

    /** Adds a label at the top of the path. */
    public void prepend(String label) {
        labels.add(0, label == null ? "" : label);
    }

    /** Adds a label at the bottom of the path. */
    public void append(String label) {
        labels.add(label == null ? "" : label);
    }

    /** @return the string form, including the type and default root if set */
    public String toString() {
        StringBuffer b = new StringBuffer();
        if (type != ANY)
            b.append('(').append(typeName(type)).append(')');
        if (defaultRoot != null)
            escape(b.append('{'), defaultRoot.getId(), "\\}").append('}');
        for (int i = 0; i < labels.size(); i++) {
            String label = (String) labels.get(i);
            if (i > 0)
                b.append('/');
            else if (label.startsWith("(") || label.startsWith("{"))
                b.append('\\');
            escape(b, label, "\\/");
        }
        return b.toString();
    }

    private static StringBuffer escape(StringBuffer b, String s, String special) {
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (special.indexOf(c) >= 0)
                b.append('\\');
            b.append(c);
        }
        return b;
    }

    /** Reads up to an unescaped stop character; returns the index after it. */
    private static int scan(String s, int pos, char stop, StringBuffer buf)
            throws LabelPathFormatException {
        for (; pos < s.length(); pos++) {
            char c = s.charAt(pos);
            if (c == stop)
                return pos + 1;
            if (c == '\\' && ++pos == s.length())
                throw new LabelPathFormatException("Label path ends in an escape: " + s);
            buf.append(s.charAt(pos));
        }
        if (stop == '}')
            throw new LabelPathFormatException("Unclosed root in label path: " + s);
        return pos + 1;
    }

    private static String typeName(int code) {
        for (int i = 0; i < CODES.length; i++)
            if (CODES[i] == code)
                return NAMES[i];
        return String.valueOf(code);
    }

    private static int parseType(String name, String path) throws LabelPathFormatException {
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equalsIgnoreCase(name))
                return CODES[i];
        try {
            return Integer.parseInt(name.trim());
        } catch (NumberFormatException e) {
            throw new LabelPathFormatException("Unknown type '" + name + "' in label path: " + path);
        }
    }
}
