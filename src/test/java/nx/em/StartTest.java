/*
 * Checks start-up: the window and its six tabs, a running PLC thread, port 4242 answering, a
 * second instance failing because the port is taken, and the language list switching the button
 * texts to German.
 */
package nx.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startOpensTheWindowRunsThePlcAndAnswersOnPort4242() throws Exception {
        NxEm nx = RunningEmulator.get();

        assertTrue(nx.frame.isShowing());
        assertTrue(nx.frame.getTitle().startsWith("NX Emulator v3.17.0"));
        String[] tabs = {"About", "NX-db", "PLC-1", "PLC-2", "PLC-3", "Emulator monitor"};
        assertEquals(tabs.length, nx.tabbedPanel.getTabCount());
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], nx.tabbedPanel.getTitleAt(i));
        }
        int blocks = nx.nxPlc.logic.blockCount;
        // A blockCount that keeps changing shows the PLC thread is running.
        RunningEmulator.waitUntil(() -> nx.nxPlc.logic.blockCount != blocks);

        // The message already carries its checksum, D6, so it goes to the socket as it is.
        assertEquals(List.of("A1061"), RunningEmulator.talk(">00F0D6"));

        // a second emulator finds the port taken and ends with exit code 1
        Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "nx.em.NxEm", "silent")
                .redirectErrorStream(true).start();
        // The output is read to its end, which comes when the child exits, before waitFor, so the
        // child cannot block on a full pipe.
        String output = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, second.waitFor());
        assertTrue(output.contains("BindException"));
    }

    @Test
    void choosingALanguageTranslatesTheButtons() throws Exception {
        NxEm nx = RunningEmulator.get();
        JList list = RunningEmulator.find(nx.frame.getContentPane(), JList.class);

        JLabel shown = RunningEmulator.onEdt(() -> (JLabel) list.getCellRenderer()
                .getListCellRendererComponent(list, list.getModel().getElementAt(0), 0, false, false));
        assertEquals("Deutsch", shown.getText());

        RunningEmulator.onEdt(() -> {
            // The selection is made while adjusting and the flag is then cleared, so listeners get
            // a final event with adjusting false, as after a click.
            list.setValueIsAdjusting(true); // a mouse press
            list.setSelectedIndex(0);
            list.setValueIsAdjusting(false);
            return null;
        });
        JButton[] buttons = {nx.ui_diskButton, nx.ui_defaultPinningButton, nx.ui_clearBufferButton, nx.ui_emulateResetButton};
        String[] german = {"Scheibe", "Pin-Optionen", "Puffer l\u00f6schen", "Reset emulieren"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(german[i], buttons[i].getText());
        }
    }
}
