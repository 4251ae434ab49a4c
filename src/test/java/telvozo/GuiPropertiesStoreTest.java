/*
 * Tests that the GUI properties store brings back windows, check boxes, scroll positions and table
 * layouts across runs. Each test writes to its own temporary folder. newRun stands for a restart:
 * it clears the store's singleton through reflection, so the next getInstance reads the saved file
 * again. A test registers a component named "c", changes it and saves, then registers a fresh "c"
 * with a new run and checks the restored values.
 */
package telvozo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JWindow;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.SortOrder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job registers a named component, changes it, saves, then registers a
 * new component of that name in a new run of the store and sees it restored.
 */
public class GuiPropertiesStoreTest {
    /**
     * A fresh folder per test keeps one test's saved file from reaching another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GuiPropertiesStore store;

    @Before
    public void firstRun() {
        // Each test starts with a store bound to the empty temporary folder.
        store = newRun();
    }

    /** A new run of the program: the store is made anew from what was saved. */
    private GuiPropertiesStore newRun() {
        return newRun(folder.getRoot());
    }

    private static GuiPropertiesStore newRun(final File dataDir) {
        try {
            // Clearing the private static field instance makes the next getInstance call build a
            // new store, as a restarted program would.
            final Field instance = GuiPropertiesStore.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (final ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        // A null folder takes the no-argument getInstance, which picks its own data folder.
        return dataDir == null ? GuiPropertiesStore.getInstance()
                : GuiPropertiesStore.getInstance(dataDir);
    }

    private static <T extends Component> T named(final T component) {
        // Every test uses the same name, c, so the restored component is looked up under the name
        // the first one was saved with.
        component.setName("c");
        return component;
    }

    @Test
    public void dataFolder() throws Exception {
        // The folder sub does not exist yet, so saving must create it along with
        // guiproperties.xml.
        final File dir = new File(folder.getRoot(), "sub");
        store = newRun(dir);
        final JCheckBox box = named(new JCheckBox());
        store.registerCheckBox(box);
        store.save();
        final File file = new File(dir, "guiproperties.xml");
        assertTrue(file.isFile());

        // The file is overwritten with text that is not XML; the next run must still register and
        // save, and a third run must read the box back as selected.
        Files.write(file.toPath(), "no xml".getBytes("UTF-8"));
        store = newRun(dir);
        final JCheckBox selected = named(new JCheckBox());
        selected.setSelected(true);
        store.registerCheckBox(selected);
        store.save();
        final JCheckBox restored = named(new JCheckBox());
        newRun(dir).registerCheckBox(restored);
        assertTrue(restored.isSelected());

        // The default data folder is expected to be data beside the class path root, found from
        // the resource "/"; File(URI) needs that root to be a directory, not a jar.
        final File root = new File(GuiPropertiesStore.class.getResource("/").toURI());
        assertEquals(new File(root, "data"), newRun(null).getDataDir());
    }

    @Test
    public void frame() {
        final JFrame frame = named(new JFrame());
        store.registerFrame(frame);
        frame.setBounds(40, 50, 320, 240);
        // The bounds and the iconified state set here, after registering, are what the next run
        // must restore.
        frame.setExtendedState(Frame.ICONIFIED);
        store.save();

        final JFrame again = named(new JFrame());
        // again is created before the new run, and only registering it with the new store applies
        // the saved bounds.
        store = newRun();
        store.registerFrame(again);
        assertEquals(new Rectangle(40, 50, 320, 240), again.getBounds());
        assertEquals(Frame.ICONIFIED, again.getExtendedState());

        // A location of 5000, 5000 is saved, and the next frame's location must fall inside the
        // rectangle that getScreenBounds gives.
        again.setLocation(5000, 5000);
        store.save();
        final JFrame offScreen = named(new JFrame());
        newRun().registerFrame(offScreen);
        assertTrue(ScreenUtils.getScreenBounds().contains(offScreen.getLocation()));
    }

    @Test
    public void dialog() {
        final JDialog dialog = named(new JDialog());
        store.registerDialog(dialog);
        dialog.setBounds(30, 60, 200, 100);
        // Modality is saved and restored along with the bounds.
        dialog.setModal(true);
        store.save();

        final JDialog again = named(new JDialog());
        store = newRun();
        store.registerDialog(again);
        assertEquals(new Rectangle(30, 60, 200, 100), again.getBounds());
        assertTrue(again.isModal());

        again.setLocation(5000, 5000);
        store.save();
        final JDialog offScreen = named(new JDialog());
        newRun().registerDialog(offScreen);
        assertTrue(ScreenUtils.getScreenBounds().contains(offScreen.getLocation()));
    }

    @Test
    public void internalFrame() {
        final JInternalFrame frame = named(new JInternalFrame());
        store.registerInternalFrame(frame);
        // Internal frames and windows are checked for their bounds only.
        frame.setBounds(5, 15, 250, 150);
        store.save();

        final JInternalFrame again = named(new JInternalFrame());
        newRun().registerInternalFrame(again);
        assertEquals(new Rectangle(5, 15, 250, 150), again.getBounds());
    }

    @Test
    public void window() {
        final JWindow window = named(new JWindow());
        store.registerWindow(window);
        window.setBounds(70, 80, 90, 100);
        store.save();

        final JWindow again = named(new JWindow());
        newRun().registerWindow(again);
        assertEquals(new Rectangle(70, 80, 90, 100), again.getBounds());
    }

    @Test
    public void checkBox() {
        final JCheckBox box = named(new JCheckBox());
        store.registerCheckBox(box);
        box.setSelected(true);
        store.save();

        final JCheckBox again = named(new JCheckBox());
        newRun().registerCheckBox(again);
        assertTrue(again.isSelected());
    }

    private static JScrollPane scrollPaneInFrame() {
        // A text area of 100 rows by 200 columns is far larger than the 200 by 150 frame, which
        // leaves the scroll bars room for the values set in scrollPane.
        final JScrollPane scrollPane = named(new JScrollPane(new JTextArea(100, 200)));
        final JFrame frame = new JFrame();
        frame.add(scrollPane);
        frame.setSize(200, 150);
        frame.validate();
        return scrollPane;
    }

    @Test
    public void scrollPane() {
        final JScrollPane scrollPane = scrollPaneInFrame();
        store.registerScrollPane(scrollPane);
        scrollPane.getHorizontalScrollBar().setValue(30);
        scrollPane.getVerticalScrollBar().setValue(40);
        store.save();

        final JScrollPane again = scrollPaneInFrame();
        newRun().registerScrollPane(again);
        assertEquals(30, again.getHorizontalScrollBar().getValue());
        assertEquals(40, again.getVerticalScrollBar().getValue());
    }

    private static int[] modelOrder(final JTable table) {
        final int[] order = new int[table.getColumnCount()];
        for (int i = 0; i < order.length; i++) {
            // Lists the model column shown at each view index; after moveColumn(0, 2) on three
            // columns it gives {1, 2, 0}.
            order[i] = table.convertColumnIndexToModel(i);
        }
        return order;
    }

    @Test
    public void plainTable() {
        final JTable table = named(new JTable(2, 3));
        store.registerTable(table);
        // Moving view column 0 to the end gives the view order {1, 2, 0}, so getColumn(0) is then
        // model column 1, whose width becomes 120.
        table.moveColumn(0, 2);
        table.getColumnModel().getColumn(0).setWidth(120);
        store.save();

        final JTable again = named(new JTable(2, 3));
        newRun().registerTable(again);
        assertArrayEquals(new int[] {1, 2, 0}, modelOrder(again));
        // A saved width comes back as the preferred width of the same view column.
        assertEquals(120, again.getColumnModel().getColumn(0).getPreferredWidth());
    }

    private static JXTable newJXTable() {
        return named(new JXTable(new Object[][] {{"a", "long text in b", "c"}, {"d", "e", "f"}},
                new Object[] {"A", "B", "C"}));
    }

    @Test
    public void jxTable() {
        final JXTable table = newJXTable();
        // Registering hides column 1 at once, and column 0 is expected to differ from 75, the
        // default width of a TableColumn.
        store.registerTableWithHiddenColumns(table, new int[] {1});
        assertFalse(GuiPropertiesStore.getColumnExt(table, 1).isVisible());
        assertNotEquals(75, GuiPropertiesStore.getColumnExt(table, 0).getPreferredWidth());

        GuiPropertiesStore.getColumnExt(table, 1).setVisible(true);
        GuiPropertiesStore.getColumnExt(table, 2).setVisible(false);
        // With B shown and C hidden, the view is A, B; moving column 0 to 1 makes it B, A, so view
        // column 1 is A, which gets the descending sort.
        table.moveColumn(0, 1);
        GuiPropertiesStore.getColumnExt(table, 0).setWidth(140);
        table.setSortOrder(1, SortOrder.DESCENDING);
        table.setHorizontalScrollEnabled(true);
        store.save();

        final JXTable again = newJXTable();
        newRun().registerTableWithHiddenColumns(again, new int[] {1});
        // The saved layout wins over the hidden list: column 1, B, is visible again and C stays
        // hidden, giving the model order {1, 0}.
        assertArrayEquals(new int[] {1, 0}, modelOrder(again));
        assertFalse(GuiPropertiesStore.getColumnExt(again, 2).isVisible());
        assertEquals(140, again.getColumnExt("A").getPreferredWidth());
        // The sort order is checked on whichever view index column A now has.
        assertEquals(SortOrder.DESCENDING, again.getSortOrder(again.convertColumnIndexToView(0)));
        assertTrue(again.isHorizontalScrollEnabled());
    }

    @Test
    public void tableWithNoNameIsLeftAlone() {
        final JTable table = named(new JTable(2, 3));
        store.registerTable(table);
        table.moveColumn(0, 2);
        store.save();

        store = newRun();
        // Saving again must keep {1, 2, 0} for the named table, and the unnamed table still hides
        // its listed column without changing that entry.
        store.registerTable(named(new JTable(2, 3)));
        final JXTable noName = newJXTable();
        noName.setName(null);
        store.registerTableWithHiddenColumns(noName, new int[] {0});
        assertFalse(GuiPropertiesStore.getColumnExt(noName, 0).isVisible());
        store.save();

        final JTable again = named(new JTable(2, 3));
        newRun().registerTable(again);
        assertArrayEquals(new int[] {1, 2, 0}, modelOrder(again));
    }
}
