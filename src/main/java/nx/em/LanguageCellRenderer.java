package nx.em;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Shows a language list entry as its flag and its name, in the list's selection colours
 */
public class LanguageCellRenderer extends DefaultListCellRenderer {

    /**
     * The super call applies the list's selection and focus colours; the icon and text set after
     * it replace what it took from the value.
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Every list value must be a LanguageEntry, or this cast throws ClassCastException.
        LanguageEntry entry = (LanguageEntry) value;
        setIcon(new ImageIcon(entry.getFlagImagePath()));
        setText(entry.getLanguageName());
        return this;
    }
}
