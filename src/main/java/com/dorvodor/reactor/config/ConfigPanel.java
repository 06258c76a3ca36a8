/*
 * A Swing editor for configuration files stored inside nested archives of an EAR-style zip file.
 * The constructor creates one map per configured archive name. open finds each of those archives
 * in the outer file and loads every inner entry whose name ends with a configured extension into
 * its own JTextArea. The sorted entry names fill the left list, and selecting a name shows its
 * text area on the right. Edits in any text area set the shared modified flag. save and saveAs
 * rebuild the whole outer zip through saveTo, so earFile must be set, by open or setFile, before
 * saving.
 */
package com.dorvodor.reactor.config;

import com.dorvodor.i18n.MessageBundle;

import java.awt.GridLayout;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel is its own listener: list selection swaps the right-hand view, and document events
 * from every loaded text area mark the data as modified.
 */
public class ConfigPanel extends JPanel
        implements ListSelectionListener, DocumentListener {

    private static MessageBundle msg = MessageBundle.create(ConfigPanel.class);
    /**
     * The same charset is used when reading entries into text areas and when writing them back, so
     * unedited text keeps its bytes-to-characters mapping on a round trip.
     */
    private static final String ENCODING = msg.get("encoding");

    private File earFile;
    private boolean modified = false;
    /**
     * Holds the null-object configuration only until the constructor replaces it.
     */
    private ConfigurationI configuration = NullConfiguration.getSoleInstance();

    /**
     * Index i matches getConfigArchives()[i], and each map goes from inner entry name to the
     * JTextArea holding that entry's text. Lookups scan the maps in index order and take the first
     * hit, so a name found in two archives resolves to the lower index.
     */
    private Map[] configData = new Map[0];
    private JScrollPane filesSP;
    private JScrollPane dataSP;
    private JList filesList;
    private JPanel dataPanel;

    /**
     * -1 means nothing is selected. Keeping the last index lets valueChanged ignore repeated
     * events for the same row.
     */
    private int selectedIndex = -1;

    public ConfigPanel(ConfigurationI configuration) {
        setConfiguration(configuration);
        // The map count is fixed here from the archive list of the configuration passed in.
        configData = new Map[configuration.getConfigArchives().length];
        for (int i = 0; i < configData.length; i++) {
            configData[i] = new HashMap();
        }

        // A placeholder item that open replaces with the real entry names.
        String[] data = {msg.get("info.reading")};
        filesList = new JList(data);
        filesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        filesList.addListSelectionListener(this);
        filesSP = new JScrollPane(filesList);

        dataPanel = new JPanel(new GridLayout(1, 1));
        dataSP = new JScrollPane(dataPanel);

        JSplitPane splitPane =
                new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, filesSP, dataSP);

        setLayout(new GridLayout(1, 1));
        add(splitPane);
    }

    public ConfigurationI getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConfigurationI configurationI) {
        this.configuration = configurationI;
    }

    public String getFilename() {
        if (earFile == null) return null;
        return earFile.getAbsolutePath();
    }

    public void setFile(File earFile) {
        this.earFile = earFile;
    }

    public boolean isModified() {
        return modified;
    }

    private void setModified(boolean modified) {
        this.modified = modified;
    }

    public void valueChanged(ListSelectionEvent e) {
        int i = filesList.getSelectedIndex();
        // Repeated selection events for an unchanged index return here without rebuilding the
        // view.
        if (i == selectedIndex) return;
        selectedIndex = i;

        // Clearing the selection empties the data pane instead of showing a stale text area.
        if (i == -1) {
            dataPanel.removeAll();
            dataSP.validate();
            dataSP.repaint();
            return;
        }
        String name = filesList.getSelectedValue().toString();
        JTextArea jta;
        boolean found = false;
        Object o;
        jta = null;
        // The first map containing the name wins. If no map has it, the pane is still cleared and
        // only a message is logged.
        for (int j = 0; j < configData.length && !found; j++) {
            if ((o = configData[j].get(name)) != null) {
                jta = (JTextArea) o;
                found = true;
            }
        }
        if (!found) {
            System.err.println(msg.get("err.name_not_found", name));
        }
        // The stored JTextArea itself is shown, so edits stay in it when the user switches to
        // another name and back.
        dataPanel.removeAll();
        if (jta != null) {
            dataPanel.add(jta);
        }
        dataSP.validate();
        dataSP.repaint();
    }

    /**
     * Returns null on success, or a localized error message. Opening does not throw.
     */
    public String open(File earFileToOpen) {
        ZipFile zipFile;
        try {
            earFile = earFileToOpen.getCanonicalFile();
            zipFile = new ZipFile(earFile);
        } catch (ZipException e) {
            e.printStackTrace(); // TODO - handle
            return msg.get("err.invalid_ear", earFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace(); // TODO - handle
            return msg.get("err.bad_open", earFile.getAbsolutePath());
        }
        try {
            ZipEntry ze;
            InputStream is;

            boolean foundSome = false;
            int i = 0;
            // Archive names that are absent from the outer zip are skipped without error. Each one
            // present is parsed into configData[i].
            while (i < getConfiguration().getConfigArchives().length) {
                try {
                    ze = zipFile.getEntry(getConfiguration().getConfigArchives()[i]);
                    if (ze == null) {
                        // no problem
                        i++;
                        continue;
                    }
                    is = zipFile.getInputStream(ze);
                } catch (IOException e) {
                    e.printStackTrace();
                    return msg.get("err.bad_read", earFile.getAbsolutePath());
                }
                // The first inner archive that fails to load stops the whole open, and its name
                // goes into the message.
                String errorMsg = loadConfigFiles(new ZipInputStream(is), configData[i]);
                if (errorMsg != null) {
                    return msg.get("err.bad_entry",
                            new String[]{
                                    getConfiguration().getConfigArchives()[i],
                                    earFile.getAbsolutePath(), errorMsg});
                }
                i++;
                foundSome = true;
            }
            // Only fails when none of the configured archive names is found.
            if (!foundSome) {
                return msg.get("err.config_not_found", earFile.getAbsolutePath());
            }
            // The list holds the union of all maps' keys, sorted in String order. A name present
            // in two archives is listed twice.
            Vector v = new Vector();
            for (int k = 0; k < configData.length; k++) {
                v.addAll(configData[k].keySet());
            }
            Collections.sort(v);
            filesList.setListData(v);
            try {
                // Closing here lets a close failure be reported. The second close in finally then
                // does nothing, because closing a ZipFile again has no effect.
                zipFile.close();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return msg.get("err.bad_close", earFile.getAbsolutePath());
            }
        } finally {
            try {
                zipFile.close();
            } catch (IOException ignore) {
                // closed above, or already failing
            }
        }
    }

    /**
     * Walks the entries of one nested zip stream and stores matching entries in data. Returns null
     * on success, or a message naming the entry being read when the failure happened. For example,
     * with extensions ".xml" and ".properties", "conf/app.xml" is loaded and "lib/x.jar" is
     * skipped via closeEntry.
     */
    private String loadConfigFiles(ZipInputStream zis, Map data) {
        ZipEntry ze;
        String name = null;
        try {
            ze = zis.getNextEntry();
            while (ze != null) {
                name = ze.getName();
                boolean match = false;
                // The extension test stops at the first suffix that matches.
                for (int i = 0;
                     i < getConfiguration().getExtensions().length && !match;
                     i++) {
                    if (name.endsWith(getConfiguration().getExtensions()[i])) {
                        match = true;
                    }
                }
                if (!match) {
                    zis.closeEntry();
                    ze = zis.getNextEntry();
                    continue;
                }

                // The reader wraps zis directly, so reading stops at the end of the current entry
                // rather than the end of the archive.
                InputStreamReader reader = new InputStreamReader(zis, ENCODING);
                JTextArea doc = new JTextArea();
                doc.read(reader, null);
                // The listener is attached only after the text is loaded, so loading itself does
                // not mark the panel modified.
                doc.getDocument().addDocumentListener(this);
                data.put(name, doc);
                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            return null;
        } catch (EOFException ex) {
            ex.printStackTrace(); // TODO - handle
        } catch (IOException e) {
            e.printStackTrace(); // TODO - handle
            return msg.get("err.bad_entry_open", name);
        }
        return msg.get("err.bad_entry_open", name);
    }

    public String save() {
        // Rewrites the file that was opened or set.
        return saveAs(earFile);
    }

    public String saveAs(File outputFile) {
        // A file that does not exist yet is created and written directly, and saveTo clears
        // modified on success.
        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace(); // TODO - handle
                return msg.get("err.bad_create", outputFile.getAbsolutePath());
            }
            return saveTo(outputFile);
        } else {
            // An existing target, which may be earFile itself, cannot be written while saveTo is
            // still reading earFile. The output therefore goes to a temp file first, placed in the
            // grandparent directory or, failing that, the parent. The temp file then replaces the
            // target by delete and rename.
            File dir = outputFile.getParentFile().getParentFile();
            if (dir == null) {
                dir = outputFile.getParentFile();
            }
            File tempFile = null;
            try {
                tempFile = File.createTempFile("r5cnf", null, dir);
            } catch (IOException e) {
                e.printStackTrace(); // TODO - handle
                return msg.get("err.bad_temp", dir.getAbsolutePath());
            }
            // saveTo clears modified when it succeeds, so the old value is restored. If the delete
            // or rename then fails, the unsaved state is still shown, and it is cleared only after
            // the rename works.
            boolean wasModified = modified;
            String errorMsg = saveTo(tempFile);
            modified = wasModified;
            if (errorMsg != null) {
                return errorMsg;
            }
            if (!outputFile.delete()) {
                return msg.get("err.bad_delete",
                        new String[]{outputFile.getAbsolutePath(),
                                tempFile.getAbsolutePath()});
            }
            if (!tempFile.renameTo(outputFile)) {
                return msg.get("err.bad_rewrite",
                        new String[]{outputFile.getAbsolutePath(),
                                tempFile.getAbsolutePath()});
            }
            modified = false;
            return null;
        }
    }

    /**
     * Copies every entry of earFile into destFile. Inner entries found in any configData map are
     * replaced by their text area content in ENCODING. Other entries are copied byte for byte.
     * Entries are re-created from their names only.
     */
    private String saveTo(File destFile) {
        ZipOutputStream zipOut = null;
        ZipFile zipFile = null;
        try {
            zipOut =
                    new ZipOutputStream(
                            new BufferedOutputStream(
                                    new FileOutputStream(destFile)));
            zipFile = new ZipFile(earFile);
            Enumeration entries = zipFile.entries();
            byte[] buf = new byte[1024];
            int bytesRead;

            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                InputStream entryIn = zipFile.getInputStream(zipEntry);
                String entryName = zipEntry.getName();
                zipOut.putNextEntry(new ZipEntry(entryName));
                // Finds which configured archive name, if any, this outer entry has. Only those
                // entries are unpacked and rebuilt.
                int matchIndex = -1;
                for (int i = 0;
                     i < getConfiguration().getConfigArchives().length
                             && matchIndex == -1;
                     i++) {
                    if (entryName.equals(getConfiguration().getConfigArchives()[i])) {
                        matchIndex = i;
                    }
                }
                if (matchIndex != -1) {
                    ZipInputStream zipIn =
                            new ZipInputStream(entryIn);
                    // This nested stream writes into zipOut's current entry. finish, not close,
                    // ends it, so its central directory is written without closing zipOut.
                    ZipOutputStream entryOut =
                            new ZipOutputStream(zipOut);
                    ZipEntry innerEntry = zipIn.getNextEntry();
                    while (innerEntry != null) {
                        String innerName = innerEntry.getName();
                        entryOut.putNextEntry(new ZipEntry(innerName));
                        JTextArea data = null;
                        // The lookup checks every map, not only the one for matchIndex, so an
                        // inner name that appears in two archives gets the lower-indexed text in
                        // both.
                        for (int i = 0;
                             i < configData.length && data == null;
                             i++) {
                            if (configData[i].containsKey(innerName)) {
                                data = (JTextArea) configData[i].get(innerName);
                            }
                        }

                        if (data != null) {
                            OutputStreamWriter osw =
                                    new OutputStreamWriter(entryOut, ENCODING);
                            data.write(osw);
                        } else {
                            // read returns -1 at end of entry, which ends the copy loop.
                            bytesRead = zipIn.read(buf, 0, buf.length);
                            while (bytesRead > 0) {
                                // write from buffer to zip file
                                entryOut.write(buf, 0, bytesRead);
                                bytesRead = zipIn.read(buf, 0, buf.length);
                            }
                        }
                        entryOut.closeEntry();
                        innerEntry = zipIn.getNextEntry();
                    }
                    entryOut.finish();
                } else {
                    bytesRead = entryIn.read(buf, 0, buf.length);
                    while (bytesRead > 0) {
                        // write from buffer to zip file
                        zipOut.write(buf, 0, bytesRead);
                        bytesRead = entryIn.read(buf, 0, buf.length);
                    }
                }
                zipOut.closeEntry();
            }
            zipOut.finish();
            zipOut.close();
            zipFile.close();
            // modified is cleared only after the whole archive has been written and closed.
            modified = false;
            return null;
        } catch (IOException e) {
            e.printStackTrace(); // TODO - handle
            return msg.get("err.exception", destFile.getAbsolutePath());
        } finally {
            try {
                if (zipOut != null) zipOut.close();
            } catch (IOException ignore) {
                // the failure is reported above
            }
            try {
                if (zipFile != null) zipFile.close();
            } catch (IOException ignore) {
                // the failure is reported above
            }
        }
    }

    public void insertUpdate(DocumentEvent e) {
        // Any insert, removal or attribute change in any loaded text area sets the flag. Only a
        // successful save or saveAs clears it.
        modified = true;
    }

    public void removeUpdate(DocumentEvent e) {
        modified = true;
    }

    public void changedUpdate(DocumentEvent e) {
        modified = true;
    }

}
