package com.dorvodor.reactor.config;

import com.dorvodor.i18n.MessageBundle;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A simple editor for configuration files.
 * The recognized file types and their extensions are defined
 * in the PartialConfiguration and FullConfiguration classes.
 *
 * @see PartialConfiguration
 * @see FullConfiguration
 */
public class Configurator extends JFrame {
  /**
   * Optional property that indicates the prefix
   * to add to the filenames when archiving the
   * configuration.
   */
  public static final String PREFIX_PROPERTY_NAME = "configurator.archive-prefix";

  //==========================================================================
  //              Variables

  /**
   * Set true to prevent the window from closing.
   */
  protected boolean cancelClose = false;

  /**
   * Must be declared before TITLE because static fields initialize in textual order and TITLE
   * reads msg.
   */
  private static MessageBundle msg = MessageBundle.create(Configurator.class);

  //--------------------------------------------------------------------------
  // Declare variables for the windows and dialogues:

  // The menu that has a list of the currently open files.
  private JMenu windowMenu;

  private JPanel textPane;

  // Organize the main panels into a list, with textPane at
  // index zero and the open files after it.
  private List panelList;   // A list of JPanels
  private int activePanelIndex;

  // Display a wait-state dialogue during Save.
  private JDialog waitDialog = null;

  /**
   * Resolved once when the class loads. switchToPanel restores it when the text pane becomes
   * active.
   */
  private static final String TITLE = msg.get("title");

  //--------------------------------------------------------------------------
  //              Program execution starts here.
  //--------------------------------------------------------------------------
  public static void main(String[] args) {
    // Make sure that any command-line arguments look legit.
    // Configurator [<filename>]
    if (args.length > 1) {
      // Exits with status 1 when there is more than one argument.
      System.out.println(msg.get("usage"));
      System.exit(1);
    }

    // Create and show the main window.
    Configurator c = new Configurator();

    // Adds the banner, then packs and shows again so the frame resizes to fit it.
    c.showMessage();

    if (args.length == 1) {
      File f = new File(args[0]);
      if (f.exists()) {
        c.openFile(f);
      } else {
        // A bad argument is only reported on stderr. The window stays open with the banner.
        System.err.println(msg.get("not_found", f.toString()));
      }
    }
  } // end main

  //--------------------------------------------------------------------------
  //              Create and fill in the frame.
  //--------------------------------------------------------------------------
  public Configurator() {
    super(TITLE);
    this.setLocation(100, 100);

    // Closing is handled by the window listener below, which
    // may cancel it.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    // Start building the GUI.  First create a single JPanel
    // to occupy the frame.
    textPane = new JPanel();
    // pack() uses this preferred size for the initial frame size.
    textPane.setPreferredSize(new Dimension(800, 500));
    getContentPane().add(textPane);

    // Record the text frame in the panel list.
    panelList = new ArrayList();
    panelList.add(textPane);
    // Index 0 always means the text pane. It can't be saved or closed.
    activePanelIndex = 0;   // Text Pane

    // Assemble the GUI.  Start with the menu bar,
    setJMenuBar(createMenuBar());

    // Add a window listener.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // The default close operation is DO_NOTHING, so the frame stays up unless quitOrCancel
        // disposes it.
        quitOrCancel();
      }

      public void windowClosed(WindowEvent e) {
        // Reached only after dispose() in quitOrCancel. A cancelled exit never disposes the frame,
        // so the process keeps running.
        System.exit(0);
      }
    });

    // Pack up the frame and show.
    pack();
    show();
  } // end Constructor

  //--------------------------------------------------------------------------
  // Display a greeting/instruction banner in the text window.
  private void showMessage() {
    textPane.add(new JLabel(msg.get("banner"), JLabel.CENTER));
    pack();
    show();
  }

  //--------------------------------------------------------------------------
  // Build the menu bar.
  // The File menu has the usual commands.
  // The Window menu lists the open files so the user can
  // switch between them.
  private JMenuBar createMenuBar() {
    JMenuBar mb = new JMenuBar();

    JMenu m = new JMenu(msg.get("file"));
    m.setMnemonic(KeyEvent.VK_F);
    mb.add(m);

    JMenuItem mi;
    mi = new JMenuItem(msg.get("open"), KeyEvent.VK_O);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.ALT_MASK));
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        open();
      }
    });
    m.add(mi);

    mi = new JMenuItem(msg.get("save"), KeyEvent.VK_S);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveActive();
      }
    });
    m.add(mi);

    mi = new JMenuItem(msg.get("save_as"), KeyEvent.VK_A);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.ALT_MASK));
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveActiveAs();
      }
    });
    m.add(mi);

    mi = new JMenuItem(msg.get("close"), KeyEvent.VK_C);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.ALT_MASK));
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeActive();
        cancelClose = false;   // A cancelled Close cancels nothing else.
      }
    });
    m.add(mi);

    m.addSeparator();

    mi = new JMenuItem(msg.get("exit"), KeyEvent.VK_X);
    // Exit uses Alt+F4 as its accelerator, even though its mnemonic is X.
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, ActionEvent.ALT_MASK));
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        quitOrCancel();
      }
    });
    m.add(mi);

    // Add the Window menu.
    windowMenu = new JMenu(msg.get("window"));
    windowMenu.setMnemonic(KeyEvent.VK_W);
    mb.add(windowMenu);
    updateWindowMenu();

    return mb;
  }

  //--------------------------------------------------------------------------
  // Display a file chooser dialog so the user can select a
  // file to open.  If the user clicks Cancel, do
  // nothing and return.
  private void open() {
    JFileChooser chooser = null;

    String lastWorkingDirectory = null;

    try {
      // Read relative to the process working directory. If it is missing or unreadable, the
      // chooser starts in ".".
      FileInputStream fInput = new FileInputStream("Configurator.properties");

      Properties p = new Properties();

      p.load(fInput);

      fInput.close();

      lastWorkingDirectory = p.getProperty("lastWorkingDirectory");
    } catch (FileNotFoundException ignore) {
      // ignore this
    } catch (IOException ignore) {
      // ignore this
    }

    if (lastWorkingDirectory != null) {
      chooser = new JFileChooser(new File(lastWorkingDirectory));
    } else {
      File currentDirectory = new File(".");

      chooser = new JFileChooser(currentDirectory);
    }

    int returnVal = chooser.showOpenDialog(this);

    // Only an approved selection continues to openFile.
    if (returnVal == JFileChooser.CANCEL_OPTION) {
      return;
    }

    if (returnVal == JFileChooser.ERROR_OPTION) {
      return;
    }

    File f = chooser.getSelectedFile();

    openFile(f);
  }

  /**
   * 
   * @param f The configuration surrogate file to open.
   */
  private void openFile(File f) {
    if (!f.exists()) {
      errorDialog(msg.get("not_found", f.toString()));

      return;
    }

    // Remember the file's directory as the working directory
    // for subsequent runs of the Configurator.
    try {
      String absolute = f.getAbsolutePath();
      // Keeps everything before the last separator, so "/home/u/a.cfg" becomes "/home/u". An
      // absolute path always holds a separator, so lastIndexOf is not -1.
      String workingDirectory = absolute.substring(0, absolute.lastIndexOf(File.separator));
      Properties p = new Properties();
      
      // The properties file is rewritten with only this key, replacing anything else it held. This
      // runs before the open is tried, so a file that fails to open still sets the directory.
      p.setProperty("lastWorkingDirectory", workingDirectory);

      FileOutputStream fOutput = new FileOutputStream("Configurator.properties");

      p.store(fOutput, null);

      fOutput.close();
    } catch (FileNotFoundException ignore) {
      // ignore this
    } catch (IOException ignore) {
      // ignore this
    }

    // Open the file and switch to it
    ConfigPanel newPanel = new ConfigPanel(createConfiguration());

    // Returns null on success, otherwise a message to show. A panel that failed to open is never
    // added.
    String errorMsg = newPanel.open(f);

    if (errorMsg != null) {
      errorDialog(errorMsg);

      return;
    }
    
    panelList.add(newPanel);
    // The new panel is always last, so it becomes active.
    switchToPanel(panelList.size() - 1);
  }

  //--------------------------------------------------------------------------
  // Save the active file.
  private void saveActive() {

    // We can't save the Text Pane.
    if (activePanelIndex == 0) {
      return;
    }

    // Indices of 1 and above always hold ConfigPanels; only index 0 is a plain JPanel.
    ConfigPanel cp = (ConfigPanel) panelList.get(activePanelIndex);

    showWaitDialog();

    String errorMsg = null;

    try {
      // Failures come back in two ways: a returned message, or an exception reported above.
      errorMsg = cp.save();
    } catch (Exception e) {
      killWaitDialog();
      e.printStackTrace();
      errorDialog(msg.get("bad_save", e.toString()));
    }

    // This also runs after the catch block has already called it. A second call returns at once
    // because waitDialog was set to null.
    killWaitDialog();

    if (errorMsg != null) {
      errorDialog(errorMsg);
    }
  }

  //--------------------------------------------------------------------------
  // Save the active file as a different file.  Ask the user
  // what name to use for the save-as.
  private void saveActiveAs() {
    // We can't save the Text Pane.
    if (activePanelIndex == 0) {
      return;
    }

    ConfigPanel cp = (ConfigPanel) panelList.get(activePanelIndex);

    // Ask the user where to save this.
    JFileChooser chooser = new JFileChooser();

    int returnVal = chooser.showSaveDialog(this);

    if (returnVal == JFileChooser.CANCEL_OPTION) {
      return;
    }

    if (returnVal == JFileChooser.ERROR_OPTION) {
      return;
    }

    // Do the save-as with a wait dialog up.
    showWaitDialog();

    String errorMsg = null;
    File destFile = chooser.getSelectedFile();

    try {
      errorMsg = cp.saveAs(destFile);
    } catch (Exception e) {
      killWaitDialog();
      e.printStackTrace();
      errorDialog(msg.get("bad_save", e.toString()));
      // Returning here skips setFile, so the panel stays bound to its old file.
      return;
    }

    killWaitDialog();

    if (errorMsg != null) {
      errorDialog(errorMsg);
    } else {
      // The panel is rebound only after a successful save. switchToPanel then refreshes the title
      // and the menu with the new name.
      cp.setFile(destFile);
      switchToPanel(activePanelIndex);
    }
  }

  //--------------------------------------------------------------------------
  // Close all open panels.  The user can cancel a close, so we
  // check the value of cancelClose after each close.
  private void closeAll() {
    // Each pass either removes a panel or sets cancelClose, so the loop ends. It relies on
    // activePanelIndex being at least 1 whenever files are open; otherwise closeActive would
    // return without removing anything.
    while (panelList.size() > 1 && !cancelClose) {
      closeActive();
    }
  }

  //--------------------------------------------------------------------------
  // Close the active panel.  Check for a dirty file and save it.
  // If the user cancels the close, or the save fails, the
  // cancelClose variable is set true.
  private void closeActive() {
    // We can't close the Text Pane.
    if (activePanelIndex == 0) {
      return;
    }

    ConfigPanel cp = (ConfigPanel) panelList.get(activePanelIndex);

    // An unmodified panel closes without a prompt.
    if (cp.isModified()) {
      // We have to save this one, ask the user what to do.
      int doSave = JOptionPane.showOptionDialog(this,
                                                msg.get("save_on_close_msg", cp.getFilename()),
                                                msg.get("save_on_close_title"),
                                                JOptionPane.YES_NO_CANCEL_OPTION,
                                                JOptionPane.QUESTION_MESSAGE, null, null, null);
      if (doSave == JOptionPane.YES_OPTION) {
        String errorMsg = cp.save();

        if (errorMsg != null) {
          errorDialog(errorMsg);
          cancelClose = true;   // Keep the panel and its edits.

          return;
        }
      } else {
        // Didn't want to save.  Maybe cancel?
        if (doSave != JOptionPane.NO_OPTION) {
          // Cancel and dismissing the dialog (CLOSED_OPTION) both end up here, so only an explicit
          // No discards edits.
          cancelClose = true;   // Cancel!

          return;
        }
      }
    }

    // Close this panel.
    panelList.remove(activePanelIndex);

    // Did we remove the end element?
    if (activePanelIndex == panelList.size()) {
      // Yes.  Switch to next-to-end.
      switchToPanel(--activePanelIndex);
    } else {
      // No.  Switch to the panel at the current index.
      switchToPanel(activePanelIndex);
    }
  }

  private void quitOrCancel() {
    // Close all, which might cancel the exit.
    closeAll();

    // Reset so the next close or exit attempt starts without a stale cancel.
    if (cancelClose) {
      // Exit cancelled.
      cancelClose = false;   // Reset it.
    } else {
      // Exit not cancelled.
      dispose();
    }
  }

  //--------------------------------------------------------------------------
  // Replace the active panel with the specified panel.
  private void switchToPanel(int i) {
    // Remove the current panel.
    getContentPane().removeAll();

    // Put in the new panel.
    activePanelIndex = i;

    JPanel active = (JPanel) panelList.get(activePanelIndex);

    getContentPane().add(active);

    // Set the window title.
    if (i == 0) {
      setTitle(TITLE);
    } else {
      setTitle(msg.get("title_with_filename", ((ConfigPanel) active).getFilename()));
    }

    updateWindowMenu();
    // validate() lays out the swapped content pane before repainting.
    validate();
    repaint();
  }

  //--------------------------------------------------------------------------
  // Update the window menu.  Rebuild it from scratch with all
  // the current panels.
  private void updateWindowMenu() {
    // Rebuilt from scratch, so the parentheses and stars show state as of the last rebuild.
    windowMenu.removeAll();

    // Add the panels
    int size = panelList.size();

    // Any open files?
    if (size == 1) {
      JMenuItem mi = new JMenuItem(msg.get("no_open"), KeyEvent.VK_N);

      windowMenu.add(mi);

      return;
    }

    // Starts at 1 so the text pane is never listed. While files are open, this menu can't switch
    // back to index 0.
    for (int i = 1; i < size; i++) {
      ConfigPanel cp = (ConfigPanel) panelList.get(i);

      // Put parens around the active, or a star for dirty.
      String file = cp.getFilename();

      if (i == activePanelIndex) {
        file = "(" + file + ")";
      }

      if (cp.isModified()) {
        // A modified active file appears as "*(a.cfg)".
        file = "*" + file;
      }

      JMenuItem mi = new JMenuItem(file);
      // Each item keeps its own index. The menu is rebuilt after every switch and removal, so the
      // stored indices match panelList.
      final int j = i;

      mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          switchToPanel(j);
        }
      });

      windowMenu.add(mi);
    }
  }

  //--------------------------------------------------------------------------
  // Put up an error dialog with the specified message.
  private void errorDialog(String errorMessage) {
    JOptionPane.showMessageDialog(this, errorMessage, msg.get("error"), JOptionPane.ERROR_MESSAGE);
  }

  //--------------------------------------------------------------------------
  // Display a non-modal wait-state dialog so the user knows the
  // application is working.
  private void showWaitDialog() {
    // Non-modal, so the save runs while the dialog is up.
    waitDialog = new JDialog(this, msg.get("wait_title"), false);

    JLabel messageLabel = new JLabel(msg.get("wait"));

    messageLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    JPanel messagePanel = new JPanel();

    messagePanel.add(messageLabel);
    waitDialog.getContentPane().add(messagePanel);

    waitDialog.addWindowListener(new WindowAdapter() {
      // An empty handler overrides nothing in WindowAdapter but documents the intent.
      public void windowClosing(WindowEvent e) {
        // do nothing to prevent user from closing dialog.
      }
    });

    waitDialog.pack();
    waitDialog.setLocationRelativeTo(this);
    waitDialog.show();
  }

  //--------------------------------------------------------------------------
  // Dismiss the wait-state dialog if it is showing.
  private void killWaitDialog() {
    if (waitDialog == null) {
      return;
    }

    waitDialog.dispose();
    waitDialog = null;
  }

  /**
   * Decide from the Configurator message bundle
   * what type of configuration the Configurator should support.
   * If the "configurator.configuration" property names neither
   * FullConfiguration nor PartialConfiguration, return a NullConfiguration.
   * 
   * @return <ul>
   *           <li>FullConfiguration</li>
   *           <li>PartialConfiguration</li>
   *           <li>NullConfiguration</li>
   *         </ul>
   */
  private ConfigurationI createConfiguration() {
    String configurationId = msg.get("configurator.configuration");
    // Used when the bundle names neither known class.
    ConfigurationI configuration = NullConfiguration.getSoleInstance();

    if (FullConfiguration.class.getName().equals(configurationId)) {
      configuration = new FullConfiguration();
    } else if (PartialConfiguration.class.getName().equals(configurationId)) {
      configuration = new PartialConfiguration();
    }
    // The prefix is applied to every kind, including the null configuration.
    configuration.setConfigArchivePrefix(msg.get(PREFIX_PROPERTY_NAME));
    return configuration;
  }
}
