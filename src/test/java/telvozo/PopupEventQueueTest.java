/*
 * Tests that right-clicking a text field through PopupEventQueue opens an edit menu whose items
 * act on the field, while a label gets no menu. The queue is pushed once for the class, and each
 * test shows a fresh frame with a text field and a label and closes it afterward. rightClick posts
 * a mouse event and then reads the open popup from MenuSelectionManager, and click uses it to
 * press an item by its text. These tests need a real display, a working Robot and the system
 * clipboard.
 */
package telvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PopupEventQueueTest {
    private JFrame frame;
    private JTextField text;
    private JLabel label;

    @BeforeClass
    public static void pushQueue() {
        // Pushed once for the whole class, since each push stacks another queue on top of the last
        // one.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new PopupEventQueue());
    }

    @Before
    public void showFrame() throws Exception {
        EventQueue.invokeAndWait(() -> {
            frame = new JFrame();
            text = new JTextField(20);
            label = new JLabel("label");
            frame.add(text, BorderLayout.NORTH);
            frame.add(label, BorderLayout.SOUTH);
            frame.pack();
            frame.setVisible(true);
        });
    }

    @After
    public void closeFrame() throws Exception {
        EventQueue.invokeAndWait(() -> {
            // Clearing the selected path closes any menu left open, so the next test's rightClick
            // cannot find it.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            frame.dispose();
        });
    }

    /** Posts a right click on the component and gives the menu it opened. */
    private static JPopupMenu rightClick(final Component component, final int id) throws Exception {
        // The event is marked as a popup trigger with button 3 at (5, 5) and is posted to the
        // system queue, so it passes through the pushed queue.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(component, id,
                System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true,
                MouseEvent.BUTTON3));
        final JPopupMenu[] menu = new JPopupMenu[1];
        // invokeAndWait queues behind the posted mouse event, so this check runs after that event
        // is dispatched; an empty path means no menu opened.
        EventQueue.invokeAndWait(() -> {
            final MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            menu[0] = path.length == 0 ? null : (JPopupMenu) path[0];
        });
        return menu[0];
    }

    @Test
    public void rightClickOnTextShowsTheMenu() throws Exception {
        // A label is not a text component, so no menu is expected.
        assertNull(rightClick(label, MouseEvent.MOUSE_PRESSED));

        final JPopupMenu menu = rightClick(text, MouseEvent.MOUSE_PRESSED);
        final List<String> items = new ArrayList<>();
        for (final Component item : menu.getComponents()) {
            // Separators count as "-", and each real item must carry a keyboard accelerator.
            items.add(item instanceof JMenuItem ? ((JMenuItem) item).getText() : "-");
            if (item instanceof JMenuItem) {
                assertNotNull(((JMenuItem) item).getAccelerator());
            }
        }
        assertEquals(Arrays.asList("Undo", "-", "Cut", "Copy", "Paste", "Delete", "-", "Select All"), items);
        assertSame(text, menu.getInvoker());

        // Platforms differ on whether the press or the release is the popup trigger, and a trigger
        // on release must leave the same menu object open.
        assertSame(menu, rightClick(text, MouseEvent.MOUSE_RELEASED));
    }

    private void click(final String item) throws Exception {
        final JPopupMenu menu = rightClick(text, MouseEvent.MOUSE_PRESSED);
        EventQueue.invokeAndWait(() -> {
            for (final Component component : menu.getComponents()) {
                // doClick(0) fires the item with no pressed delay, on the event thread.
                if (component instanceof JMenuItem && item.equals(((JMenuItem) component).getText())) {
                    ((JMenuItem) component).doClick(0);
                }
            }
        });
    }

    private static Object clipboard() throws Exception {
        return Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    private void select(final int start, final int end) throws Exception {
        EventQueue.invokeAndWait(() -> text.select(start, end));
    }

    @Test
    public void itemsActOnTheText() throws Exception {
        // Focus lets the Robot's key presses reach the field.
        EventQueue.invokeAndWait(() -> text.requestFocus());
        final Robot robot = new Robot();
        robot.setAutoWaitForIdle(true);
        for (final int key : new int[] {KeyEvent.VK_A, KeyEvent.VK_B, KeyEvent.VK_SPACE, KeyEvent.VK_C}) {
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        robot.waitForIdle();
        assertEquals("ab c", text.getText());
        // Undo takes back only the last typed character, c, which leaves "ab ".
        click("Undo");
        assertEquals("ab ", text.getText());

        // Cutting "ab" leaves " " with the caret at 0, so pasting puts "ab" back in front.
        select(0, 2);
        click("Cut");
        assertEquals(" ", text.getText());
        assertEquals("ab", clipboard());
        click("Paste");
        assertEquals("ab ", text.getText());

        select(1, 2);
        click("Copy");
        assertEquals("b", clipboard());
        // Delete removes the selected "a" without touching the clipboard, which still holds "b".
        select(0, 1);
        click("Delete");
        assertEquals("b ", text.getText());
        assertEquals("b", clipboard());

        click("Select All");
        assertEquals("b ", text.getSelectedText());
    }
}
