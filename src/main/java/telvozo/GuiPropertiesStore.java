/*
 * Persists the size, position and state of Swing components in an XML document held through the
 * PropertiesStore base class. The document has one section per component kind (jframe, jdialog,
 * jinternalframe, jcheckbox, jtable, jscrollpane, window), with one child per component keyed by
 * the component's name. A single shared instance comes from getInstance. Each register method
 * either creates the component's child and records its current state, or, when the child already
 * exists, applies the stored values back to the component. Registered components are kept in a
 * list, and save walks that list to copy each component's current state into the XML before
 * calling the base class's writeDocument. Tables also keep column order, widths, visibility and
 * sort order, with JXTable handled through its extended column model.
 */
package telvozo;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.SortOrder;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;

public class GuiPropertiesStore extends PropertiesStore {
    /**
     * Section elements under the document root, one per component kind, each holding one child
     * element per registered component name. dialogElement may instead be created later by
     * registerDialog if the loaded document lacks it.
     */
    private Element frameElement, dialogElement, internalFrameElement,
            checkBoxElement, tableElement, scrollPaneElement, windowElement;
    /**
     * Components in registration order, each written again by saveRegistered. A component
     * registered twice appears twice and is saved twice.
     */
    private ArrayList registeredComponents;

    /**
     * Directory holding guiproperties.xml; getPropertiesFile builds the file path from it.
     */
    private File dataDir;

    /**
     * Shared instance, created lazily by whichever getInstance overload is called first.
     */
    private static GuiPropertiesStore instance;

    private Logger logger = Logger.getLogger(this.getClass().getName());

    private static final String SORT_COLUMN_ATTR = "sort_column";

    private static final String SORT_ASC_ATTR = "sort_asc";

    private static final String VISIBLE_ATTR = "visible";

    /**
     * Returns the shared store. On the first call it creates the store with a data directory
     * derived from the classpath root.
     */
    public static synchronized GuiPropertiesStore getInstance() {
        if (instance == null) {
            instance = new GuiPropertiesStore();
        }
        return instance;
    }

    /**
     * The directory is used only if this call creates the instance. Once one exists, the argument
     * is ignored and the existing store, with its own data directory, is returned.
     */
    public static synchronized GuiPropertiesStore getInstance(File dataDir) {
        if (instance == null) {
            instance = new GuiPropertiesStore(dataDir);
        }
        return instance;
    }

    private GuiPropertiesStore() {
        super();

        String url;
        try {
            // Resolves the data subdirectory of the classpath root. URL-decoding turns escapes
            // such as %20 in the resource path back into plain characters, so the path works as a
            // File.
            url = URLDecoder.decode(getClass().getResource("/").getFile().concat("data/"), "UTF-8");
        } catch (final Exception ex) {
            final File dataDir = new File("data");
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
            url = dataDir.getAbsolutePath();
        }

        System.out.println("url = " + url);
        // setDataDir also creates the directory when it is missing, which the fallback path has
        // already done.
        setDataDir(new File(url));

        initElements();
        
    }

    /**
     * Unlike the no-argument constructor, stores the given directory as it is, without creating
     * it.
     */
    private GuiPropertiesStore(final File dataDir) {
        super();
        this.dataDir = dataDir;
        initElements();
    }

    private void initElements() {
        // Must run first, because every lookup below reads root.
        loadDocument();
        try {
            registeredComponents = new ArrayList();
            // getChild returns null for a missing section rather than throwing, so sections absent
            // from the file stay null here. Only the window section is created on demand.
            frameElement = root.getChild("jframe");
            dialogElement = root.getChild("jdialog");
            internalFrameElement = root.getChild("jinternalframe");
            checkBoxElement = root.getChild("jcheckbox");
            tableElement = root.getChild("jtable");
            scrollPaneElement = root.getChild("jscrollpane");
            windowElement = getOrAddElement("window");
        } catch (final Exception ex) {
            // When the lookups throw, all seven sections are appended to root and looked up again.
            // The window lookup then finds the section just appended.
            root.addContent(new Element("jframe"));
            root.addContent(new Element("jdialog"));
            root.addContent(new Element("jinternalframe"));
            root.addContent(new Element("jcheckbox"));
            root.addContent(new Element("jtable"));
            root.addContent(new Element("jscrollpane"));
            root.addContent(new Element("window"));

            registeredComponents = new ArrayList();
            frameElement = root.getChild("jframe");
            dialogElement = root.getChild("jdialog");
            internalFrameElement = root.getChild("jinternalframe");
            checkBoxElement = root.getChild("jcheckbox");
            tableElement = root.getChild("jtable");
            scrollPaneElement = root.getChild("jscrollpane");
            windowElement = getOrAddElement("window");
        }
    }

    /**
     * Returns the named direct child of root, first appending a new empty one when none exists.
     */
    private Element getOrAddElement(final String name) {
        Element result = root.getChild(name);
        if (result == null) {
            result = addElement(name);
        }
        return result;
    }
    
    private Element addElement(final String name) {
        final Element result = new Element(name);
        root.addContent(result);
        return result;
    }

    public File getDataDir() {
        return dataDir;
    }

    /**
     * Creates the directory and any missing parents before storing it.
     */
    public void setDataDir(File dataDir) {
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        this.dataDir = dataDir;
    }

    private void ensureFrameElements() {
        root.addContent(new Element("jframe"));
        root.addContent(new Element("jinternalframe"));
    }

    /**
     * ************************* JCheckBox-Handling *********************
     */
    public void registerCheckBox(final JCheckBox checkBox) {

        // The component's name becomes the XML element name, so it must be a legal XML name; new
        // Element rejects others with an exception. A first registration records the current
        // selection, and a later one applies the stored selection.
        if (checkBoxElement.getChild(checkBox.getName()) == null) {
            createCheckBoxElement(checkBox);
        } else {
            restoreCheckBox(checkBox);
        }

        registeredComponents.add(checkBox);
    }

    private void createCheckBoxElement(final JCheckBox checkBox) {
        final Element checkBoxSettings = new Element(checkBox.getName());
        checkBoxElement.addContent(checkBoxSettings);

        // Writes the current selection into the element just added.
        saveCheckBox(checkBox);
    }

    private void saveCheckBox(final JCheckBox checkBox) {
        final Element checkBoxSettings = this.checkBoxElement.getChild(checkBox
                .getName());
        // Skips names with no element, so saving such a box does nothing.
        if (checkBoxSettings != null) {
            checkBoxSettings.setAttribute("selected", String.valueOf(checkBox
                    .isSelected()));
        }
    }

    public void restoreCheckBox(final JCheckBox checkBox) {
        final Element checkBoxSettings = this.checkBoxElement.getChild(checkBox
                .getName());
        try {
            // A value that JDOM cannot read as a boolean is logged and leaves the box as it is.
            checkBox.setSelected(checkBoxSettings.getAttribute("selected")
                    .getBooleanValue());
        } catch (final DataConversionException ex) {
            logger.log(Level.WARNING, "", ex);
        }
    }

    /**
     * *************************JDialog-Handling************************
     */
    public void registerDialog(final JDialog dialog) {
        // Recreates the jdialog section when the loaded document lacks it. The other register
        // methods assume their section exists.
        if (dialogElement == null) {
            root.addContent(new Element("jdialog"));
            dialogElement = root.getChild("jdialog");
        }

        if (dialogElement.getChild(dialog.getName()) == null) {
            createDialogElement(dialog);
        } else {
            restoreDialog(dialog);
        }

        registeredComponents.add(dialog);
    }

    private void createDialogElement(final JDialog dialog) {
        final Element dialogSettings = new Element(dialog.getName());
        dialogElement.addContent(dialogSettings);

        saveDialog(dialog);
    }

    private void saveDialog(final JDialog dialog) {
        final Element dialogSettings = this.dialogElement.getChild(dialog
                .getName());
        if (dialogSettings != null) {
            dialogSettings.setAttribute("width", String.valueOf(dialog
                    .getWidth()));
            dialogSettings.setAttribute("height", String.valueOf(dialog
                    .getHeight()));
            dialogSettings.setAttribute("x", String.valueOf(dialog.getX()));
            dialogSettings.setAttribute("y", String.valueOf(dialog.getY()));
            dialogSettings.setAttribute("modal", String.valueOf(dialog
                    .isModal()));
        }
    }

    public void restoreDialog(final JDialog dialog) {
        DebugLog.log("jdialog.name=" + dialog.getName());
        final Element dialogSettings = this.dialogElement.getChild(dialog
                .getName());
        DebugLog.log("jdialog-Element=" + dialogSettings);

        // These defaults of 0 are what reach setBounds for any value that was not parsed.
        int x = 0, y = 0, width = 0, height = 0;
        boolean modal = false;
        try {
            x = dialogSettings.getAttribute("x").getIntValue();
            y = dialogSettings.getAttribute("y").getIntValue();
            width = dialogSettings.getAttribute("width").getIntValue();
            height = dialogSettings.getAttribute("height").getIntValue();
            modal = dialogSettings.getAttribute("modal").getBooleanValue();
        } catch (final DataConversionException ex) {
            logger.log(Level.WARNING, "", ex);
            // The finally block still runs after this return, so the dialog gets bounds from the
            // values parsed before the failing attribute, the rest left at 0 and modal false.
            return;
        } finally {
            // Negative values are clamped to 0; for example, a stored x of -8 becomes 0.
            if (width < 0) {
                width = 0;
            }

            if (height < 0) {
                height = 0;
            }

            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }

            final Rectangle screenBounds = ScreenUtils.getScreenBounds();

            dialog.setBounds(x, y, width, height);
            // Only the top-left corner is tested. If (x, y) lies outside the rectangle from
            // ScreenUtils.getScreenBounds, for example x=3000 against bounds 1920 wide, the dialog
            // keeps its size but setLocationRelativeTo(null) centres it on screen.
            if (!screenBounds.contains(x, y)) {
                dialog.setLocationRelativeTo(null);
            }

            dialog.setModal(modal);
        }
    }

    /**
     * *************************JFrame-Handling**************************
     */
    public void registerFrame(final JFrame frame) {

        // Same create-or-restore rule as registerCheckBox, keyed by the frame name.
        if (frameElement.getChild(frame.getName()) == null) {
            createFrameElement(frame);
        } else {
            restoreFrame(frame);
        }

        registeredComponents.add(frame);
    }

    private void createFrameElement(final JFrame frame) {
        final Element frameSettings = new Element(frame.getName());
        frameElement.addContent(frameSettings);

        saveFrame(frame);
    }

    private void saveFrame(final JFrame frame) {
        final Element frameSettings = this.frameElement
                .getChild(frame.getName());
        if (frameSettings != null) {
            frameSettings.setAttribute("width", String.valueOf(frame.getWidth()));
            frameSettings.setAttribute("height", String.valueOf(frame.getHeight()));
            frameSettings.setAttribute("x", String.valueOf(frame.getX()));
            frameSettings.setAttribute("y", String.valueOf(frame.getY()));
            // state holds the plain normal or iconified flag, while ext_state holds the full
            // extended state, including the maximized bits.
            frameSettings.setAttribute("state", String.valueOf(frame
                    .getState()));
            frameSettings.setAttribute("ext_state", String.valueOf(frame
                    .getExtendedState()));
        }
    }

    public void restoreFrame(final JFrame frame) {
        final Element frameSettings = this.frameElement.getChild(frame
                .getName());

        int x = 0, y = 0, width = 0, height = 0, state = 0, extState = 0;
        try {
            x = frameSettings.getAttribute("x").getIntValue();
            y = frameSettings.getAttribute("y").getIntValue();
            width = frameSettings.getAttribute("width").getIntValue();
            height = frameSettings.getAttribute("height").getIntValue();
            state = frameSettings.getAttribute("state").getIntValue();
            extState = frameSettings.getAttribute("ext_state").getIntValue();
        } catch (final DataConversionException ex) {
            logger.log(Level.WARNING, "", ex);
            return;
        } finally {
            // Negative sizes fall back to 640 by 480 here, whereas restoreDialog uses 0. Negative
            // positions become 0.
            if (width < 0) {
                width = 640;
            }

            if (height < 0) {
                height = 480;
            }

            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            
            // Centred when the stored corner lies off screen, as in restoreDialog.
            final Rectangle screenBounds = ScreenUtils.getScreenBounds();
            frame.setBounds(x, y, width, height);
            if (!screenBounds.contains(x, y)) {
                frame.setLocationRelativeTo(null);
            }
            // The extended state is applied last, so it decides the final state. A frame saved as
            // maximized is maximized after its normal bounds have been set.
            frame.setState(state);
            frame.setExtendedState(extState);
        }
    }

    /**
     * *************************JInternalFrame-Handling*****************
     */
    public void registerInternalFrame(final JInternalFrame iFrame) {

        if (internalFrameElement.getChild(iFrame.getName()) == null) {
            createInternalFrameElement(iFrame);
        } else {
            restoreInternalFrame(iFrame);
        }

        registeredComponents.add(iFrame);
    }

    private void createInternalFrameElement(final JInternalFrame iFrame) {
        final Element iFrameSettings = new Element(iFrame.getName());
        internalFrameElement.addContent(iFrameSettings);

        saveInternalFrame(iFrame);
    }

    private void saveInternalFrame(final JInternalFrame iFrame) {
        final Element iFrameSettings = this.internalFrameElement.getChild(iFrame
                .getName());
        if (iFrameSettings != null) {
            iFrameSettings.setAttribute("width", String.valueOf(iFrame
                    .getWidth()));
            iFrameSettings.setAttribute("height", String.valueOf(iFrame
                    .getHeight()));
            iFrameSettings.setAttribute("x", String.valueOf(iFrame.getX()));
            iFrameSettings.setAttribute("y", String.valueOf(iFrame.getY()));
        }
    }

    public void restoreInternalFrame(final JInternalFrame iFrame) {
        final Element iFrameSettings = this.internalFrameElement.getChild(iFrame
                .getName());

        int x = 0, y = 0, width = 0, height = 0;
        try {
            x = iFrameSettings.getAttribute("x").getIntValue();
            y = iFrameSettings.getAttribute("y").getIntValue();
            width = iFrameSettings.getAttribute("width").getIntValue();
            height = iFrameSettings.getAttribute("height").getIntValue();
        } catch (final DataConversionException ex) {
            logger.log(Level.WARNING, "", ex);
            // No clamping or screen check here. The finally block applies whatever was parsed,
            // even after a conversion failure returns, so unparsed values arrive as 0.
            return;
        } finally {
            iFrame.setLocation(x, y);
            iFrame.setSize(width, height);
        }
    }

    /**
     * *********************JScrollPane-Handling************************
     */
    public void registerScrollPane(final JScrollPane scrollPane) {
        if (scrollPaneElement.getChild(scrollPane.getName()) == null) {
            createScrollPaneElement(scrollPane);
        } else {
            restoreScrollPane(scrollPane);
        }

        registeredComponents.add(scrollPane);
    }

    private void createScrollPaneElement(final JScrollPane scrollPane) {
        final Element scrollPaneSettings = new Element(scrollPane.getName());
        scrollPaneElement.addContent(scrollPaneSettings);

        saveScrollPane(scrollPane);
    }

    private void saveScrollPane(final JScrollPane scrollPane) {
        final Element scrollPaneSettings = scrollPaneElement
                .getChild(scrollPane.getName());

        // Scroll positions are stored as the raw values of the scroll bar models.
        scrollPaneSettings.setAttribute("hsb_value", String.valueOf(scrollPane
                .getHorizontalScrollBar().getValue()));
        scrollPaneSettings.setAttribute("vsb_value", String.valueOf(scrollPane
                .getVerticalScrollBar().getValue()));
    }

    public void restoreScrollPane(final JScrollPane scrollPane) {
        final Element scrollPaneSettings = scrollPaneElement
                .getChild(scrollPane.getName());
        int hsbValue = 0, vsbValue = 0;
        try {
            hsbValue = scrollPaneSettings.getAttribute("hsb_value")
                    .getIntValue();
            vsbValue = scrollPaneSettings.getAttribute("vsb_value")
                    .getIntValue();
        } catch (final DataConversionException ex) {
            // Unlike the other restore methods, this logs the settings element and carries on,
            // applying whatever values were parsed with the others left at 0.
            logger.log(Level.WARNING, "", scrollPaneSettings);
        }
        // setValue keeps the value within the bar's range, so a stored offset larger than the
        // current content allows scrolls to the end.
        scrollPane.getHorizontalScrollBar().setValue(hsbValue);
        scrollPane.getVerticalScrollBar().setValue(vsbValue);
    }

    /**
     * *********************JTable-Handling****************************
     */
    public void registerTable(final JTable table) {
        // Same as registerTableWithHiddenColumns with nothing hidden.
        registerTableWithHiddenColumns(table, null);
    }

    /**
     * hide holds positions in the table's full column list, as getColumnExt reads it. It is
     * applied only when the table is first registered; afterwards the stored visibility is used.
     */
    public void registerTableWithHiddenColumns(final JTable table,
        final int[] hide) {
        // getChild(null) would match any stored table
        if (table.getName() == null || tableElement.getChild(table.getName()) == null) {
            // For an unnamed table, createTableElement only logs, so nothing is stored for it.
            createTableElement(table);

            if (hide != null) {
                if (table instanceof JXTable) {
                    // Hiding works only on a JXTable; a plain JTable ignores hide. Positions past
                    // the last column are skipped because getColumnExt returns null for them.
                    for (final int columnIndex : hide) {
                        final TableColumnExt column = getColumnExt((JXTable) table,
                                columnIndex);
                        if (column != null) {
                            column.setVisible(false);
                        }
                    }
                }
            }
            // packAll sizes each column to its content, giving first-run widths that save later
            // records.
            if (table instanceof JXTable) {
                ((JXTable) table).packAll();
            }
        } else {
            // A JXTable gets back order, widths, visibility, sort and horizontal scrolling; a
            // plain JTable gets only order and widths.
            if (table instanceof JXTable) {
                restoreTableState((JXTable) table);
            } else {
                restoreTable(table);
            }
        }

        // Unnamed tables are never added, so save never writes them.
        if (table.getName() != null) {
            registeredComponents.add(table);
        }
    }

    private void createTableElement(final JTable table) {
        if (table.getName() == null) {
            logger.info("Can't add table " + table + " - no name!");
            return;
        }
        final Element tableSettings = new Element(table.getName());
        tableElement.addContent(tableSettings);
    }

    public static TableColumnExt getColumnExt(final JXTable table, int index) {
        // getColumns(true) includes hidden columns, so index counts over all columns in
        // column-model order. An index at or past the count yields null.
        final List cols = table.getColumns(true);
        if (index < cols.size()) {
            return (TableColumnExt)cols.get(index);
        }
        return null;
    }


    /**
     * Reads one child per column, as written by saveTableState. It first collects a target order
     * and widths, then applies the order in one setColumnSequence call, then the sort and scroll
     * settings.
     */
    public void restoreTableState(final JXTable table) {

        if (table.getName() == null) {
            return;
        }
        final Element tableSettings = tableElement.getChild(table.getName());

        final ListIterator colIt = tableSettings.getChildren().listIterator();
        Element col;
        TableColumn tableCol;
        final TableColumnModelExt tcmx = (TableColumnModelExt) table
                .getColumnModel();

        int oldIndex, newIndex;
        final List allColumns = tcmx.getColumns(true);
        // idseq maps a target view position to a column identifier; slots that are never filled
        // stay null.
        final String[] idseq = new String[allColumns.size()];
        Attribute att1 = null, att2 = null;

        while (colIt.hasNext()) {

            tableCol = null;
            col = (Element) colIt.next();
            try {
                att1 = col.getAttribute("model_index");
                att2 = col.getAttribute("view_index");
                if (att1 != null && att2 != null) {
                    oldIndex = att1.getIntValue();
                    newIndex = att2.getIntValue();

                    int viewIndex = -1;
                    // convertColumnIndexToView returns -1 for a hidden column, so hidden columns
                    // get no width and no slot in idseq.
                    if (oldIndex < idseq.length) {
                        viewIndex = table.convertColumnIndexToView(oldIndex);
                    }

                    if (viewIndex >= 0 && viewIndex < tcmx.getColumnCount()) {

                        tableCol = tcmx.getColumn(viewIndex);

                        // For example, element col3 with model_index 3 and view_index 1 puts the
                        // identifier of model column 3 into idseq[1], so that column ends up
                        // second. Identifiers must be Strings; any other type throws, and the
                        // catch logs it for that column only.
                        if (newIndex >= 0 && newIndex < idseq.length) {
                            idseq[newIndex] = (String) tableCol.getIdentifier();
                        }
                        if (tableCol != null) {
                            final int width = col.getAttribute("pref_width")
                                    .getIntValue();

                            tableCol.setPreferredWidth(width);
                        }
                    }

                    // Visibility is applied even to columns that are currently hidden, using the
                    // model index as a position in the full column list.
                    if (oldIndex < idseq.length) {
                        final TableColumnExt colExt = (TableColumnExt) allColumns
                                .get(oldIndex);

                        att1 = col.getAttribute(VISIBLE_ATTR);
                        if (att1 != null) {
                            colExt.setVisible(att1.getBooleanValue());
                        }
                    }
                }
            } catch (final Exception ex) {
                // A bad column element is logged and skipped, and the remaining columns are still
                // restored.
                logger.log(Level.WARNING, "", ex);
            }
        }

        
        // Reorders the visible columns to match the collected identifiers.
        table.setColumnSequence(idseq);

        // sort_column stores a model index, so it is converted to the column's current view
        // position. Sorting is restored only when sort_asc is also present and that position is
        // among the visible columns, which getColumnCount(false) counts.
        att1 = tableSettings.getAttribute(SORT_COLUMN_ATTR);
        att2 = tableSettings.getAttribute(SORT_ASC_ATTR);
        if (att1 != null) {
            try {
                final int columnIndex = table.convertColumnIndexToView(att1.getIntValue());
                if (att2 != null) {
                    if (columnIndex >= 0 && columnIndex < table.getColumnCount(false)) {
                        if (att2.getBooleanValue()) {
                            table.setSortOrder(columnIndex, SortOrder.ASCENDING);
                        } else {
                            table.setSortOrder(columnIndex, SortOrder.DESCENDING);
                        }
                    }
                }
            } catch (final Exception ex) {
                logger.log(Level.WARNING, "", ex);
            }
        }

        // A missing horizontal_scroll attribute throws here and is ignored, leaving the table's
        // current setting.
        try{
            table.setHorizontalScrollEnabled(tableSettings.getAttribute("horizontal_scroll")
                    .getBooleanValue());
        } catch (final Exception ex) {
        }

    }


    /**
     * Plain JTable counterpart: moves each stored column to its saved view position and sets its
     * preferred width from the stored value.
     */
    public void restoreTable(final JTable table) {

        if (table.getName() == null) {
            return;
        }
        final Element tableSettings = tableElement.getChild(table.getName());

        final ListIterator colIt = tableSettings.getChildren().listIterator();
        Element col;
        TableColumn tableCol;
        final TableColumnModel tcm = table.getColumnModel();


        int oldIndex, newIndex;
        Attribute att1 = null, att2 = null;

        while (colIt.hasNext()) {

            tableCol = null;
            col = (Element) colIt.next();
            // Any failure skips that column silently. For example, moveColumn rejects a saved
            // position beyond the current column count.
            try {
                att1 = col.getAttribute("model_index");
                att2 = col.getAttribute("view_index");
                if (att1 != null && att2 != null) {
                    oldIndex = att1.getIntValue();
                    newIndex = att2.getIntValue();

                    int viewIndex = -1;
                    if (oldIndex < table.getColumnCount()) {
                        viewIndex = table.convertColumnIndexToView(oldIndex);
                    }

                    if (viewIndex >= 0 && viewIndex < tcm.getColumnCount()) {

                        tableCol = tcm.getColumn(viewIndex);

                        // Each moveColumn shifts the columns between the two positions, so the
                        // final order depends on the sequence in which the column elements are
                        // processed. For example, with columns A B C, moving C from 2 to 0 gives C
                        // A B.
                        if (viewIndex != newIndex) {
                            table.moveColumn(viewIndex, newIndex);
                        }

                        if (tableCol != null) {
                            final int width = col.getAttribute("pref_width")
                                    .getIntValue();

                            tableCol.setPreferredWidth(width);
                        }
                    }

                }
            } catch (final Exception ex) {
            }
        }

    }
    
    /**
     * ************************* Window-Handling *************************
     */
    public void registerWindow(final Window window) {
        // Same create-or-restore rule, for windows kept in the window section.
        if (windowElement.getChild(window.getName()) == null) {
            createWindowElement(window);
        } else {
            restoreWindow(window);
        }

        registeredComponents.add(window);
    }
    
    private void createWindowElement(final Window window) {
        final Element windowSettings = new Element(window.getName());
        windowElement.addContent(windowSettings);

        saveWindow(window);
    }

    private void saveWindow(final Window window) {
        final Element windowSettings = this.windowElement.getChild(window
                .getName());
        if (windowSettings != null) {
            windowSettings.setAttribute("width", String.valueOf(window
                    .getWidth()));
            windowSettings.setAttribute("height", String.valueOf(window
                    .getHeight()));
            windowSettings.setAttribute("x", String.valueOf(window.getX()));
            windowSettings.setAttribute("y", String.valueOf(window.getY()));
        }
    }

    public void restoreWindow(final Window window) {
        final Element windowSettings = this.windowElement.getChild(window
                .getName());

        int x = 0, y = 0, width = 0, height = 0;
        try {
            x = windowSettings.getAttribute("x").getIntValue();
            y = windowSettings.getAttribute("y").getIntValue();
            width = windowSettings.getAttribute("width").getIntValue();
            height = windowSettings.getAttribute("height").getIntValue();
        } catch (final DataConversionException ex) {
            logger.log(Level.WARNING, "", ex);
            return;
        } finally {
            // Bounds are applied without clamping or a screen check, even after a conversion
            // failure, with unparsed values left at 0.
            window.setBounds(x, y, width, height);
        }
    }

    @Override
    protected Document createDocument() {
        // Builds the skeleton document: a properties root holding the seven empty sections that
        // the lookups in initElements read.
        final Document document = newDocument();

        final Element rootElement = new Element("properties");

        document.addContent(rootElement);

        rootElement.addContent(new Element("jframe"));
        rootElement.addContent(new Element("jdialog"));
        rootElement.addContent(new Element("jinternalframe"));
        rootElement.addContent(new Element("jcheckbox"));
        rootElement.addContent(new Element("jtable"));
        rootElement.addContent(new Element("jscrollpane"));
        rootElement.addContent(new Element("window"));

        return document;
    }

    @Override
    protected File getDefaultFile() {
        return null;
    }

    @Override
    public File getPropertiesFile() {
        // The file is always guiproperties.xml inside the current data directory.
        return new File(dataDir.getAbsolutePath().concat("/guiproperties.xml"));
    }

    public void save() {
        // Components are copied into the XML first, so the written document holds their current
        // state.
        saveRegistered();
        super.writeDocument();
    }

    private void saveRegistered() {
        final ListIterator iterator = registeredComponents.listIterator();
        while (iterator.hasNext()) {
            final Object o = iterator.next();

            // A JFrame is not a JDialog, so it also reaches the Window branch below. saveWindow
            // writes only if the window section has a child with the frame's name.
            if (o instanceof JFrame) {
                saveFrame((JFrame) o);
            }
            if (o instanceof JDialog) {
                saveDialog((JDialog) o);
            } else if (o instanceof JInternalFrame) {
                saveInternalFrame((JInternalFrame) o);
            } else if (o instanceof JCheckBox) {
                saveCheckBox((JCheckBox) o);
            } else if (o instanceof JXTable) {
                saveTableState((JXTable) o);
            } else if (o instanceof JTable) {
                saveTable((JTable) o);
            } else if (o instanceof JScrollPane) {
                saveScrollPane((JScrollPane) o);
            } else if (o instanceof Window) {
                saveWindow((Window) o);
            }
        }
    }

    /**
     * Writes one colN child per column, N being the model index, and includes hidden columns. An
     * existing child is reused, so repeated saves update it rather than adding duplicates.
     */
    private void saveTableState(final JXTable table) {

        final Element tableSettings = this.tableElement.getChild(table
                .getName());

        TableColumnExt col;
        Element colElement;
        int oldIndex;

        if (tableSettings != null) {
            final TableColumnModelExt cm = (TableColumnModelExt) table
                    .getColumnModel();

            final ListIterator colIt = cm.getColumns(true).listIterator();

            while (colIt.hasNext()) {

                col = (TableColumnExt) colIt.next();

                oldIndex = col.getModelIndex();
                final String cName = "col" + oldIndex;
                colElement = tableSettings.getChild(cName);

                if (colElement == null) {

                    colElement = new Element(cName);
                    tableSettings.addContent(colElement);
                }
                // view_index is -1 for a hidden column. For example, model column 3 displayed
                // second gives col3 with view_index 1 and model_index 3.
                colElement.setAttribute("view_index",
                        String.valueOf(table.convertColumnIndexToView(oldIndex)));
                colElement.setAttribute("model_index", String
                        .valueOf(oldIndex));
                // The current width, not the preferred width, is stored as pref_width, so the
                // width the user left is what restore sets as preferred.
                colElement.setAttribute("pref_width", String.valueOf(col
                        .getWidth()));
                colElement.setAttribute("id", String.valueOf(col
                        .getIdentifier()));
                colElement.setAttribute(VISIBLE_ATTR, String
                        .valueOf(col.isVisible()));
            }

            final TableColumn sortedColumn = table.getSortedColumn();
            if (sortedColumn != null) {
                // The sort column is stored by model index, so it still names the same column
                // after the columns are reordered.
                tableSettings.setAttribute(SORT_COLUMN_ATTR, String
                        .valueOf(sortedColumn.getModelIndex()));
                final SortOrder order = table.getSortOrder(table.convertColumnIndexToView(sortedColumn
                        .getModelIndex()));
                if (order != null) {
                    tableSettings.setAttribute(SORT_ASC_ATTR, String
                            .valueOf(order.isAscending()));
                }

            }

            tableSettings.setAttribute("horizontal_scroll", String.valueOf(table.isHorizontalScrollEnabled()));
        }
    }

    /**
     * Only the displayed columns are written, without id or visibility, plus the sort settings
     * when the table is a JXTable.
     */
    private void saveTable(final JTable table) {

        final Element tableSettings = tableElement.getChild(table.getName());

        TableColumn col;
        Element colElement;



        if (tableSettings != null) {
            final Enumeration colEnum = table.getColumnModel().getColumns();
            while (colEnum.hasMoreElements()) {
                col = (TableColumn) colEnum.nextElement();
                final int oldIndex = col.getModelIndex();

                final String cName = "col" + oldIndex;
                // Creates the child on the first save, then looks it up again so both paths use
                // the same element.
                if (tableSettings.getChild(cName) == null) {
                    colElement = new Element(cName);
                    tableSettings.addContent(colElement);
                }
                colElement = tableSettings.getChild(cName);
                colElement.setAttribute("view_index",
                        String.valueOf(table.convertColumnIndexToView(oldIndex)));
                colElement.setAttribute("model_index", String.valueOf(oldIndex));
                colElement.setAttribute("pref_width", String.valueOf(col.getWidth()));
            }

            if (table instanceof JXTable) {

            final TableColumn sortedColumn = ((JXTable)table).getSortedColumn();
            if (sortedColumn != null) {
                tableSettings.setAttribute(SORT_COLUMN_ATTR, String
                        .valueOf(sortedColumn.getModelIndex()));
                final SortOrder order = ((JXTable)table).getSortOrder(table.convertColumnIndexToView(sortedColumn
                        .getModelIndex()));
                if (order != null) {
                    tableSettings.setAttribute(SORT_ASC_ATTR, String.valueOf(order.isAscending()));
                }

              }

            }
        }
    }

}
