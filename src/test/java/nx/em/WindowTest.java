/*
 * Exercises the main window through NxEm.actionPerformed and the real Swing components, checking
 * the effect on the shared database, table and dialogs. Actions that open a modal dialog or file
 * chooser are posted with invokeLater, since onEdt would wait on the event thread until the dialog
 * closed. The test thread then finds the window by polling, works it and closes it. Selection
 * changes are taken on the next tick, so the selection and pin tests tick after changing fields.
 * Forced values made here are released again so the shared emulator stays usable.
 */
package nx.em;

import static nx.em.RunningEmulator.closeDialog;
import static nx.em.RunningEmulator.find;
import static nx.em.RunningEmulator.onEdt;
import static nx.em.RunningEmulator.press;
import static nx.em.RunningEmulator.send;
import static nx.em.RunningEmulator.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Window jobs, through NxEm's own handlers as the window wires them. */
class WindowTest {

    static NxEm nx;
    static NxDb db;

    @BeforeAll
    static void start() throws Exception {
        nx = RunningEmulator.get();
        db = nx.nxDB;
    }

    /** Chooses a type in the list and types a number, then lets the tick take the selection. */
    static void select(int type, String number) throws Exception {
        // The type is the list index; the number is typed one-based, so select(3, "2") shows AO-2,
        // which is db index 1.
        onEdt(() -> { nx.nxDBlist.setSelectedIndex(type); nx.objNumber.setText(number); return null; });
        tick();
    }

    static void later(String command) {
        // Posted rather than run with onEdt, because the command may open a modal dialog that
        // would block invokeAndWait until it closed.
        SwingUtilities.invokeLater(() -> nx.actionPerformed(new ActionEvent(nx.frame, 0, command)));
    }

    /** Clicks the frame's button of that text; call it on the event thread. */
    static void click(JFrame frame, String text) {
        // Every button with that text is clicked, not only the first.
        for (AbstractButton b : RunningEmulator.findAll(frame.getContentPane(), AbstractButton.class)) {
            if (b.getText().equals(text)) b.doClick();
        }
    }

    static List<String> tableNames() throws Exception {
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            // Column 1 holds the object name, for example "BO-20".
            for (int r = 0; r < nx.table.getRowCount(); r++) names.add(nx.table.getValueAt(r, 1).toString());
            return names;
        });
    }

    static void showDbTab() throws Exception {
        onEdt(() -> { nx.tabbedPanel.setSelectedIndex(1); return null; });
    }

    @Test
    void objectSelectionShowsTheValueAndRefusesAWrongNumber() throws Exception {
        db.write(3, 1, 4.5f);
        select(3, "2");
        // The pattern accepts a dash or an underscore between the type and the number.
        assertTrue(nx.currentValue.getText().matches("\\[AO[-_]2 = 4\\.5\\]\\s*"));
        press(">");
        assertEquals("3", nx.objNumber.getText());
        press("<");
        assertEquals("2", nx.objNumber.getText());
        select(3, "10");
        // Ten is the last AO number: pressing ">" at 10 leaves it at 10.
        press(">");
        assertEquals("10", nx.objNumber.getText());

        onEdt(() -> { nx.objNumber.setText("11"); return null; });
        // The tick is posted because the refusal opens a modal dialog. While it shows, the panel
        // is red, and after it closes the number is back to 1.
        SwingUtilities.invokeLater(() -> nx.actionPerformed(new ActionEvent(nx.timer, 0, null)));
        RunningEmulator.waitForWindow(w -> w instanceof JDialog);
        assertEquals(Color.red, nx.uiPanel.getBackground());
        assertEquals("Wrong data base object selected", closeDialog());
        assertEquals("1", onEdt(() -> nx.objNumber.getText()));
    }

    @Test
    void setButtonsWriteTheSelectedObjectUnlessOverridden() throws Exception {
        // Type 5 object 7 is read through db at index 6.
        select(5, "7");
        onEdt(() -> { nx.setValue.setText("3.25"); return null; });
        press("Set");
        assertEquals(3.25f, db.read(5, 6));
        press("= 0");
        assertEquals(0f, db.read(5, 6));
        press("= 1");
        assertEquals(1f, db.read(5, 6));

        // AI-9 is forced to 50 over the protocol, so "= 1" is refused with an error dialog and the
        // value stays 50. The release afterwards keeps AI-9 writable.
        assertEquals("A", send(">0072010842480000"));      // force AI-9
        select(1, "9");
        later("= 1");
        assertTrue(closeDialog().startsWith("Error writing value, must not be overriden."));
        assertEquals(50f, db.ai[8].getCurrValue());
        assertEquals("A", send(">00730108"));
    }

    @Test
    void pinCheckBoxAndTableRowSelection() throws Exception {
        showDbTab();
        select(4, "20");
        onEdt(() -> { nx.objectIsPinned.setSelected(true); return null; });
        assertTrue(tableNames().contains("BO-20"));

        select(1, "1");
        // Selecting BO-20's row, with the adjusting flag standing in for a mouse press, moves the
        // list to type 4 and the number to 20.
        int row = tableNames().indexOf("BO-20");
        onEdt(() -> {
            nx.table.getSelectionModel().setValueIsAdjusting(true); // a mouse press
            nx.table.setRowSelectionInterval(row, row);
            nx.table.getSelectionModel().setValueIsAdjusting(false);
            return null;
        });
        assertEquals(4, nx.nxDBlist.getSelectedIndex());
        assertEquals("20", nx.objNumber.getText());

        tick();
        onEdt(() -> { nx.objectIsPinned.setSelected(false); return null; });
        assertFalse(tableNames().contains("BO-20"));
    }

    @Test
    void pinOptionsReloadTheTable() throws Exception {
        showDbTab();
        String[] options = {"Pin all I/O", "Pin master NX I/O", "Pin tagged objects only"};
        List<List<String>> tables = new ArrayList<>();
        for (String option : options) {
            press("Pin options");
            JFrame dialog = (JFrame) RunningEmulator.waitForWindow(w -> w instanceof JFrame && ((JFrame) w).getTitle().equals("Default pinned objects"));
            // Both clicks run in one event-thread task, the option first and then Ok. A tick
            // afterwards lets the table reload.
            onEdt(() -> { click(dialog, option); click(dialog, "Ok"); return null; });
            tick();
            tables.add(tableNames());
        }
        // "Pin all I/O" gives 150 rows and master I/O gives 33 rows, starting at AI-1. Tagged-only
        // shows RES_BIT-37 but not AI-1, and every row has a tag in column 2.
        assertEquals(150, tables.get(0).size());
        assertEquals(List.of("AI-1", "AI-2", "AI-3", "AI-4", "AI-5", "AI-6", "AI-7", "AI-8"), tables.get(1).subList(0, 8));
        assertEquals(33, tables.get(1).size());
        assertTrue(tables.get(2).contains("RES_BIT-37"));
        assertFalse(tables.get(2).contains("AI-1"));
        for (int r = 0; r < tables.get(2).size(); r++) {
            int row = r;
            assertFalse(onEdt(() -> nx.table.getValueAt(row, 2).toString()).isEmpty());
        }
    }

    static void disk(String button, File file, boolean restoreRam) throws Exception {
        press("Disk");
        JFrame dialog = (JFrame) RunningEmulator.waitForWindow(w -> w instanceof JFrame && ((JFrame) w).getTitle().startsWith("NX database"));
        // The single check box decides whether RAM registers and the pinned state are saved or
        // restored along with the file.
        onEdt(() -> { find(dialog.getContentPane(), JCheckBox.class).setSelected(restoreRam); return null; });
        SwingUtilities.invokeLater(() -> click(dialog, button)); // the file chooser is modal
        // approveSelection closes the chooser, and the button's handler goes on with the chosen
        // file.
        JDialog chooserDialog = (JDialog) RunningEmulator.waitForWindow(w -> w instanceof JDialog && find((JDialog) w, JFileChooser.class) != null);
        onEdt(() -> {
            JFileChooser chooser = find(chooserDialog, JFileChooser.class);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    @Test
    void diskSavesAndRestoresTheEmulator() throws Exception {
        File file = Files.createTempFile("NxEmulator", ".ini").toFile();
        file.deleteOnExit();
        db.write(5, 8, 7f);
        db.write(9, 29, 5f);
        db.setObjectPinned(4, 30, true);
        disk("Save to disk", file, true);
        // This empty event-thread task returns only after the save, which still runs there after
        // the chooser closed, has finished.
        onEdt(() -> null);
        assertTrue(Files.readString(file.toPath()).contains("RF,30,false,RAM register,5.0"));

        File broken = Files.createTempFile("NxEmulator", ".ini").toFile();
        broken.deleteOnExit();
        // The second XEE@ line has fewer fields than the first, and the restore reports it as an
        // error.
        Files.writeString(broken.toPath(), "<XEEPROM-64K>\nXEE@,0,1\nXEE@,1\n");
        disk("Restore from disk", broken, false);
        assertEquals("There was an error reading the file.", closeDialog());

        // Changing the values after the save shows what each restore brings back.
        db.write(5, 8, 1f);
        db.write(9, 29, 9f);
        db.setObjectPinned(4, 30, false);
        disk("Restore from disk", file, false);
        assertTrue(closeDialog().startsWith("Previously saved program restored"));
        assertEquals(7f, db.read(5, 8));
        // Restored without the box, RF-30 reads 0 rather than the saved 5 or the 9 just written,
        // and the pin stays off.
        assertEquals(0f, db.read(9, 29));
        assertFalse(db.isObjectPinned(4, 30));

        // With the box set, the RAM value 5 and the pin come back.
        disk("Restore from disk", file, true);
        assertTrue(closeDialog().contains("Including the pinned state"));
        assertEquals(5f, db.read(9, 29));
        assertTrue(db.isObjectPinned(4, 30));
    }

    @Test
    void clearBufferResetAndFontSize() throws Exception {
        onEdt(() -> { nx.emulCommLog.append("text"); return null; });
        press("Clear buffer");
        assertEquals("", nx.emulCommLog.getText());

        assertEquals("A", send(">0072010942480000"));      // force AI-10
        db.write(9, 50, 3f);
        // The reset dialog lists the cleared areas. Region 9 index 50 goes to 0, and the forced
        // AI-10 is zeroed and released.
        later("Emulate a reset");
        assertTrue(closeDialog().contains("RES_BIT, RES_FLT, Timers, Remote points"));
        assertEquals(0f, db.read(9, 50));
        assertEquals(0f, db.ai[9].getCurrValue());
        assertFalse(db.ai[9].isOverride());

        for (int i = 0; i < 5; i++) press("FontDown");
        assertEquals(8, nx.table.getFont().getSize());
        for (int i = 0; i < 10; i++) press("FontUp");
        assertEquals(24, nx.table.getFont().getSize());
    }

    @Test
    void webUpdateSaysWhenNoBrowserIsFound() throws Exception {
        for (String browser : new String[]{"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape"}) {
            // The test is skipped when which finds any of these browsers, since it expects the
            // error dialog shown when no browser opens.
            assumeTrue(new ProcessBuilder("which", browser).start().waitFor() != 0);
        }
        later("Look for updates on the web");
        assertTrue(closeDialog().startsWith("Error in opening browser:"));
    }

    @Test
    void statusLineShowsTimeAndPackets() throws Exception {
        // One packet over the socket and one tick give the status line a fresh packet count to
        // compare with messages.
        RunningEmulator.talk(RunningEmulator.withChecksum(">00F0"));
        tick();
        String status = nx.statusLabel.getText();
        // The date is day-month-year with a four-digit year, and the up time is hours, minutes and
        // seconds.
        assertTrue(status.matches("\\d\\d-\\d\\d-\\d{4} .*Up time: \\d\\d:\\d\\d:\\d\\d.*"));
        assertTrue(status.contains("Packets: " + nx.messages));
    }
}
