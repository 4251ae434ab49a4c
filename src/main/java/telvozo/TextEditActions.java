package telvozo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

/**
 * Does what the action command of an item of the text popup menu says to the
 * text component: undo, cut, copy, paste, delete or select_all.
 */
public class TextEditActions implements ActionListener {
    private final JTextComponent text;

    private final UndoManager undoManager;

    public TextEditActions(final JTextComponent text) {
        this.text = text;
        // The manager is kept on the text itself, so every listener made for the same text shares
        // one edit history.
        this.undoManager = getUndoManager(text);
    }

    /**
     * @return the record of the text's edits, kept as its client property;
     *         started on the first call
     */
    static UndoManager getUndoManager(final JTextComponent text) {
        // The manager hears only edits made after it is first added, so earlier typing cannot be
        // undone.
        UndoManager undoManager = (UndoManager) text.getClientProperty(UndoManager.class);
        if (undoManager == null) {
            undoManager = new UndoManager();
            text.getDocument().addUndoableEditListener(undoManager);
            text.putClientProperty(UndoManager.class, undoManager);
        }
        return undoManager;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // An unknown command is ignored.
        final String command = e.getActionCommand();
        if ("undo".equals(command)) {
            // UndoManager.undo throws CannotUndoException when nothing is left to undo.
            if (undoManager.canUndo()) {
                undoManager.undo();
            }
        } else if ("cut".equals(command)) {
            text.cut();
        } else if ("copy".equals(command)) {
            text.copy();
        } else if ("paste".equals(command)) {
            text.paste();
        } else if ("delete".equals(command)) {
            // Removes the selection without touching the clipboard; with no selection it inserts
            // nothing.
            text.replaceSelection("");
        } else if ("select_all".equals(command)) {
            text.selectAll();
        }
    }
}
