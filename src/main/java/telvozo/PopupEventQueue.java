/*
 * Extends normal event dispatch: after each event has been handled as usual, popup-trigger mouse
 * events over text components open a standard edit menu there. Before dispatch, any event whose
 * source is a text component also calls TextEditActions.getUndoManager for that component.
 * createPopupMenu builds the menu, routing every item through one TextEditActions instance by
 * action command.
 */
package telvozo;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class PopupEventQueue extends EventQueue {

    @Override
    protected void dispatchEvent(AWTEvent e) {
        if (e.getSource() instanceof JTextComponent) {
            // start the record of edits that the menu's Undo takes back
            TextEditActions.getUndoManager((JTextComponent) e.getSource());
        }
        // Dispatching first lets the component handle the event, including showing any popup of
        // its own, before this queue decides whether to add one.
        super.dispatchEvent(e);
        if (!(e instanceof MouseEvent)) {
            return;
        }

        MouseEvent mouseEvent = (MouseEvent) e;
        // isPopupTrigger is true on press on some platforms and on release on others, so every
        // mouse event is checked.
        if (!mouseEvent.isPopupTrigger()) {
            return;
        }
        // The event source may be a container, so the deepest component under the point is taken
        // as the one clicked.
        Component component =
                SwingUtilities.getDeepestComponentAt(
                        mouseEvent.getComponent(), mouseEvent.getX(),
                        mouseEvent.getY());

        if (!(component instanceof JTextComponent)) {
            return;
        }

        // A non-empty selected path means a menu is already open, such as one the component showed
        // during dispatch, so no second menu is added.
        if (MenuSelectionManager.defaultManager().getSelectedPath().length > 0) {
            return;
        }

        JTextComponent text = (JTextComponent) component;
        // The mouse coordinates are relative to the event source, while show needs coordinates
        // within the text component.
        Point point =
                SwingUtilities.convertPoint(mouseEvent.getComponent(),
                        mouseEvent.getPoint(), text);

        JPopupMenu popupMenu = createPopupMenu(text);
        popupMenu.show(text, point.x, point.y);
    }

    public static JPopupMenu createPopupMenu(final JTextComponent text) {
        // One TextEditActions serves all items and picks the operation from each item's action
        // command.
        final TextEditActions actions = new TextEditActions(text);

        final JPopupMenu menu = new JPopupMenu();

        // create menuitems
        final JMenuItem undo = new JMenuItem(Messages.get("undo"));
        // The menu shows Ctrl-based accelerators for most items; Delete has no modifier.
        undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                InputEvent.CTRL_MASK));
        undo.setActionCommand("undo");
        undo.addActionListener(actions);

        final JMenuItem cut = new JMenuItem(Messages.get("cut"));
        cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                InputEvent.CTRL_MASK));
        cut.setActionCommand("cut");
        cut.addActionListener(actions);

        final JMenuItem copy = new JMenuItem(Messages.get("copy"));
        copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                InputEvent.CTRL_MASK));
        copy.setActionCommand("copy");
        copy.addActionListener(actions);

        final JMenuItem paste = new JMenuItem(Messages.get("paste"));
        paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                InputEvent.CTRL_MASK));
        paste.setActionCommand("paste");
        paste.addActionListener(actions);

        final JMenuItem delete = new JMenuItem(Messages.get("delete"));
        delete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        delete.setActionCommand("delete");
        delete.addActionListener(actions);

        final JMenuItem selectAll = new JMenuItem(Messages.get("select_all"));
        selectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                InputEvent.CTRL_MASK));
        selectAll.setActionCommand("select_all");
        selectAll.addActionListener(actions);

        // add all items to menu
        menu.add(undo);

        menu.addSeparator();
        menu.add(cut);
        menu.add(copy);
        menu.add(paste);
        menu.add(delete);

        menu.addSeparator();
        menu.add(selectAll);

        menu.setInheritsPopupMenu(true);

        return menu;
    }

}
