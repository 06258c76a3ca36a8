/*
 * Writes an EAR into a temporary directory whose nested jars hold configuration files. It opens
 * the EAR in a ConfigPanel, edits one file through the panel's list and text area, and saves. It
 * then compares the whole archive, nested jars included, with the expected contents. It also
 * checks that a fresh panel sees the edit, that saveAs writes the same contents, and that opening
 * an EAR without configuration jars returns an error naming its path.
 */
package com.dorvodor.reactor.config;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvodor.i18n.MessageBundle;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives ConfigPanel as Configurator does (Configurator itself is a JFrame and needs a display). */
class ConfiguratorTest {

    @TempDir
    File dir;

    /**
     * Arguments come in name/content pairs. A byte[] is written as it is and a String as UTF-8, so
     * the result can itself be passed as the content of an outer entry.
     */
    private static byte[] zip(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object c = namesAndContents[i + 1];
                z.write(c instanceof byte[] ? (byte[]) c : ((String) c).getBytes("UTF-8"));
            }
        }
        return out.toByteArray();
    }

    /** The entries of an archive, those of nested jars named "outer.jar!inner". */
    private static Map<String, String> unzip(InputStream in, String prefix, Map<String, String> entries)
            throws IOException {
        // Entries whose names end in ".jar" are read into memory and unpacked recursively. Their
        // entries are keyed "jar name!entry", built from the nested jar's own name rather than
        // from the prefix passed in.
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of each entry, which ends the copy of that entry.
            for (int n; (n = z.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            if (e.getName().endsWith(".jar")) {
                unzip(new ByteArrayInputStream(b.toByteArray()), e.getName() + "!", entries);
            } else {
                // ISO-8859-1 maps each byte to exactly one char. Binary entries, including bytes
                // that are not valid UTF-8, therefore compare byte for byte.
                entries.put(prefix + e.getName(), b.toString("ISO-8859-1"));
            }
        }
        return entries;
    }

    private static Map<String, String> unzip(File ear) throws IOException {
        try (InputStream in = new FileInputStream(ear)) {
            return unzip(in, "", new HashMap<String, String>());
        }
    }

    /**
     * Searches depth-first in component order and returns the first match. Returns null when no
     * descendant is an instance of the type.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Selects an entry in the panel's file list and answers the text area it shows. */
    private static JTextArea select(ConfigPanel panel, String name) {
        // The list must offer exactly the two .properties files and the .csv file from both nested
        // jars, in this order. The GIF and the application descriptor must not appear.
        JList list = find(panel, JList.class);
        ListModel model = list.getModel();
        String[] names = new String[model.getSize()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) model.getElementAt(i);
        }
        assertEquals(Arrays.asList("AuthenticationService.properties", "DirectoryService.properties", "EvalUsers.csv"),
                Arrays.asList(names));
        list.setSelectedValue(name, false);
        // The first JTextArea found is taken to be the one showing the selected entry.
        return find(panel, JTextArea.class);
    }

    /**
     * The class name comes from Configurator's message bundle and is instantiated reflectively, so
     * that class needs a public no-argument constructor. The archive prefix is then set from the
     * same bundle.
     */
    private static ConfigurationI createConfiguration() throws Exception {
        MessageBundle msg = MessageBundle.create(Configurator.class);
        ConfigurationI c = (ConfigurationI) Class.forName(msg.get("configurator.configuration")).newInstance();
        c.setConfigArchivePrefix(msg.get(Configurator.PREFIX_PROPERTY_NAME));
        return c;
    }

    @Test
    void editsAConfigurationFileInsideTheEar() throws Exception {
        File ear = new File(dir, "deploy/reactor.ear");
        ear.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(ear)) {
            out.write(zip("META-INF/application.xml", "<application/>",
                    "LsBpmConfig.jar", zip("DirectoryService.properties", "moduleClass=x\n",
                            "EvalUsers.csv", "username,password\n", "logo.gif", new byte[] {71, 73, 70, -1}),
                    "LsBpmAuthentication.jar", zip("AuthenticationService.properties", "csvFile=u.csv\n")));
        }
        ConfigPanel panel = new ConfigPanel(createConfiguration());
        // A null return means success; a failure returns a message String.
        assertNull(panel.open(ear));
        // Appending through the text area is enough to mark the panel modified, and save() clears
        // that flag again.
        select(panel, "EvalUsers.csv").append("dave,pw\n");
        assertTrue(panel.isModified());
        assertNull(panel.save());
        assertFalse(panel.isModified());

        // Only EvalUsers.csv changes. Every other entry, including the binary logo and the second
        // jar, must come through the rewrite unchanged.
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("META-INF/application.xml", "<application/>");
        expected.put("LsBpmConfig.jar!DirectoryService.properties", "moduleClass=x\n");
        expected.put("LsBpmConfig.jar!EvalUsers.csv", "username,password\ndave,pw\n");
        expected.put("LsBpmConfig.jar!logo.gif", "GIF\u00ff");
        expected.put("LsBpmAuthentication.jar!AuthenticationService.properties", "csvFile=u.csv\n");
        assertEquals(expected, unzip(ear));

        // A new panel reads the file from disk, so this shows the edit was written and not only
        // held in memory.
        ConfigPanel reopened = new ConfigPanel(createConfiguration());
        assertNull(reopened.open(ear));
        assertEquals("username,password\ndave,pw\n", select(reopened, "EvalUsers.csv").getText());

        File copy = new File(dir, "copy.ear");
        assertNull(reopened.saveAs(copy));
        assertEquals(expected, unzip(copy));

        File noConfig = new File(dir, "other.ear");
        try (OutputStream out = new FileOutputStream(noConfig)) {
            out.write(zip("META-INF/application.xml", "<application/>"));
        }
        // This EAR has no configuration jars, so open returns an error that contains the file's
        // canonical path.
        String error = new ConfigPanel(createConfiguration()).open(noConfig);
        assertTrue(error.contains(noConfig.getCanonicalPath()), error);
    }
}
