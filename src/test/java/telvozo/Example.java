/*
 * Builds a frame with a check box, a 30-row table in a scroll pane and a text field, then
 * registers the named parts with the GUI properties store. The event queue is pushed before any
 * window is built, and the store saves when the window is closing.
 */
package telvozo;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;

/**
 * An example program: its window, check box, table and scroll pane come back
 * as they were left, and text fields get the right-click edit menu.
 */
public class Example {

    public static void main(final String[] args) {
        // Pushed first, so events for every window built later pass through this queue.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new PopupEventQueue());
        SwingUtilities.invokeLater(Example::show);
    }

    private static void show() {
        final Object[][] rows = new Object[30][];
        for (int i = 0; i < rows.length; i++) {
            // Row 3, for example, holds "Name 3", "Town 1" (21 mod 10) and age 9.
            rows[i] = new Object[] {"Name " + i, "Town " + (i * 7 % 10), i * 3 % 50};
        }
        final JXTable table = new JXTable(rows, new Object[] {"Name", "Town", "Age"});
        table.setName("example_table");
        table.setColumnControlVisible(true);
        final JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setName("example_scroll_pane");
        final JCheckBox checkBox = new JCheckBox("Remember me");
        checkBox.setName("example_check_box");

        final JFrame frame = new JFrame("telvozo example");
        frame.setName("example_frame");
        frame.add(checkBox, BorderLayout.NORTH);
        frame.add(scrollPane, BorderLayout.CENTER);
        frame.add(new JTextField("Right click me"), BorderLayout.SOUTH);
        frame.pack();

        // Each part was given a fixed name above, because a later run matches saved state to a
        // component of the same name.
        final GuiPropertiesStore store = GuiPropertiesStore.getInstance();
        store.registerFrame(frame);
        store.registerCheckBox(checkBox);
        // Model column 2, Age, starts hidden, and a visibility saved in an earlier run takes its
        // place.
        store.registerTableWithHiddenColumns(table, new int[] {2});
        store.registerScrollPane(scrollPane);

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                // windowClosing runs before DISPOSE_ON_CLOSE disposes the frame, so the state
                // saved is the one still on screen.
                store.save();
            }
        });
        frame.setVisible(true);
    }
}
