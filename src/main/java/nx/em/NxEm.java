/*
 * Runs an emulated controller in one process: a Swing window, a background thread that cycles the
 * PLC logic, and a TCP server that accepts clients on port 4242 and answers each line they send.
 * go creates the shared singletons, builds the window, starts a one-second Swing timer and the PLC
 * thread, then blocks in the accept loop, giving every client its own handler thread. Handler
 * threads route each line to the emulator by its destination and broadcast the reply to all
 * registered client writers. The timer tick drives clock and result bits, refreshes the visible
 * views and copies wall-clock time and debug settings into the PLC state. Counters such as
 * plcInstructionsPerSecond and messagesPerSecond are incremented by the worker threads and read
 * and zeroed by the tick.
 */
package nx.em;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Formatter;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * NX controller emulator: a Swing window showing the emulated database and PLC programs,
 * a PLC execution thread and a TCP server on port 4242 that answers the configurator requests.
 */
public class NxEm implements ActionListener, ItemListener {

    /**
     * Optomux protocol handler shared with the emulator; its scheduler is checked by the PLC
     * thread after every logic step, and it is handed to the disk dialog.
     */
    ProtocolOptomux omx;

    String VERSION_ID;
    /**
     * One PrintWriter per accepted client, added in go and removed by tellEveryone when a write
     * reports an error; the copy-on-write list lets handler threads broadcast while the accept
     * loop adds writers.
     */
    CopyOnWriteArrayList clientOutputStreams;
    Emulator emulator;
    NxDb nxDB;
    XeepromEmulator xee;
    NxPLC nxPlc;
    ProtocolBacnetPriorities nxBP;
    JFrame frame;

    JTextArea emulCommLog;
    /**
     * Object picked in the top panel; regionType mirrors the combo index and objNumber is 1-based,
     * so database reads and writes use objNumber - 1.
     */
    SelectedObject selectedObj;
    JComboBox nxDBlist;
    JTextField objNumber;
    JTextField setValue;
    JLabel currentValue;
    /**
     * Tab order set in createTabbedGUI is 0 About, 1 NX-db, 2 to 4 PLC-1 to PLC-3, 5 monitor; the
     * setSelectedIndex calls elsewhere rely on it.
     */
    JTabbedPane tabbedPanel;
    JScrollPane dbViewPanel;
    JScrollPane plcScrView1;
    JScrollPane plcScrView2;
    JScrollPane plcScrView3;
    JScrollPane splashScroll;
    JPanel splashPanel;
    JPanel plc1panel;
    JPanel plc2panel;
    JPanel plc3panel;
    JScrollPane emulatorCommPanel;
    JPanel uiPanel;
    JPanel statusPanel;

    LanguageContent lang;

    /**
     * Translated captions for the four second-line buttons, refilled by translateTexts whenever
     * the language changes.
     */
    String label_defaultPinning;
    String label_disk;
    String label_clearBuffer;
    String label_emulateReset;

    JButton ui_defaultPinningButton;
    JButton ui_diskButton;
    JButton ui_clearBufferButton;
    JButton ui_emulateResetButton;


    /**
     * Folder prefix for all icons; ImageIcon(String) reads a file, so the images come from this
     * path on disk rather than from the classpath.
     */
    String imagePath;
    // images used in the tabs, buttons and status panel
    ImageIcon iconComm;
    ImageIcon iconDb;
    ImageIcon iconPlc;
    ImageIcon iconPin;
    ImageIcon iconDisk;
    ImageIcon iconErase;
    ImageIcon iconStop;
    ImageIcon iconRun;
    ImageIcon iconReset;
    ImageIcon iconInfo;
    ImageIcon iconNXsplash;
    ImageIcon iconWWW;
    ImageIcon iconThink1;
    ImageIcon iconThink2;
    ImageIcon iconThink3;
    ImageIcon iconThink4;
    ImageIcon iconFontDown;
    ImageIcon iconFontUp;
    /**
     * Entries shown in the language selection list
     */
    private LanguageEntry[] languages = {
        new LanguageEntry("Deutsch", "flagDE.gif"),
        new LanguageEntry("English", "flagUK.gif"),
        new LanguageEntry("Español", "flagSP.gif"),
        new LanguageEntry("Français", "flagFR.gif"),
        new LanguageEntry("Italiano", "flagIT.gif"),
        new LanguageEntry("Nederlands", "flagNL.gif"),
        new LanguageEntry("Português", "flagBR.gif")
    };
    /**
     * The list index is passed straight to LanguageContent.setLangIndex, so the order of languages
     * must match the language indexes used there.
     */
    private JList languageList;

    JTable table;
    Font tableFont;
    int tableFontSize;
    /**
     * Model behind the database table; its rows are cleared and refilled by nxDB.updateViewTab on
     * each refresh.
     */
    DefaultTableModel dtm;
    /**
     * View row kept selected across refreshes, -1 when none; the table listener ignores a
     * selection equal to it, so re-selecting it after a refill does not reselect the object.
     */
    int selectedRow = -1;


    JButton setValButton;
    JButton set0button;
    JButton set1button;
    JButton incObjNr;
    JButton decObjNr;
    JCheckBox objectIsPinned;
    Timer timer;
    /**
     * Step of the activity animation in the status panel, advanced by updateStatusPanel.
     */
    int thinkNr = 0;
    /**
     * Incremented by the PLC thread per logic step and read then zeroed by the one-second tick,
     * which turns it into steps per second.
     */
    int plcInstructionsPerSecond;
    /**
     * Seconds elapsed, advanced once per timer tick; it is 0 only before the first tick and 1
     * right after an emulated reset, and it feeds the up time and the switch to the database tab.
     */
    int timerCount = 0;
    /**
     * Counter whose low three bits are mirrored into result bits 36 to 38.
     */
    int timerResBit = 0;
    int timerSeconds1min = 0;
    int timer1minute = 0;
    /**
     * Ticks since start or emulated reset; drives result bits 250 to 252.
     */
    int resetResBit = 0;
    /**
     * Total received lines, and below it the lines received in the current second, which feeds the
     * progress bar and is zeroed each tick.
     */
    int messages = 0;
    int messagesPerSecond = 0;
    JLabel statusLabel;
    JProgressBar progressBar;
    /**
     * Dialog singletons; actionPerformed fetches them again from getInstance before opening them,
     * and the tick polls pinnedDialog.selectionChanged.
     */
    public SelectDefaultPinnedObjects pinnedDialog = SelectDefaultPinnedObjects.getInstance();
    public DiskSaveRestore diskDialog = DiskSaveRestore.getInstance();
    static boolean silent; //! suppresses the error popup when the server port cannot be opened

    /**
     * silent is set from the first argument before go runs, because go may show the port error
     * dialog; any other first argument, or none, keeps the dialog.
     */
    public static void main(String[] args) {
        NxEm nxEmulatorServer = new NxEm();
        silent = false;

        if (args.length > 0) {
            System.out.println("Command line: " + args[0]);
            silent = args[0].equalsIgnoreCase("silent");
        } else {
            System.out.println("No command line");
        }

        nxEmulatorServer.go();
    }

    /**
     * Background thread that cycles the emulated PLC logic.
     */
    public class NxPLCthread implements Runnable {

        /**
         * Loops without end: each pass runs one logic step unless the PLC is disabled, then
         * sleeps. debugResBitStopPLC equal to 0xFF means no stop bit is configured; otherwise the
         * result bit it names is read on every pass and, while it is 1, pantalla is forced to the
         * disabled state, which this loop itself never clears.
         */
        @Override
        public void run() {
            System.out.println("PLC emulator up and running...");

            while (true) {
                if ((nxPlc.debugResBitStopPLC != 0xFF) && (nxPlc.getResultBit(nxPlc.debugResBitStopPLC) == 1)) {
                    nxPlc.pantalla = NxPLC.PA_PLC_DISABLE_PON; // PLC execution stopped while the debug result bit is on
                }

                if (nxPlc.pantalla != NxPLC.PA_PLC_DISABLE_PON) {
                    // virtual PLC execution unit
                    nxPlc.logicProcess();
                    // The schedule check runs in step with the logic, so it pauses whenever the
                    // PLC is disabled.
                    omx.nxSch.horarioCheck();
                    // Index and block counters advance after the step; plcInstructionsPerSecond is
                    // shared with the timer tick, which zeroes it every second.
                    nxPlc.logic.idx++;
                    nxPlc.logic.blockCount++;

                    plcInstructionsPerSecond++;
                }

                // short delay to prevent GUI freezing
                try {
                    // Sleeping yields the CPU to the Swing thread and the client handlers, and
                    // caps the loop at roughly 1000 passes per second since each sleep lasts at
                    // least 1 ms.
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }

            }// fin while true;

        }// fin run que no acaba nunca
    } // fin clase nxPlcThread

    // handles one connected client: every line read is passed to the emulator
    // and the answer is sent to all connected clients
    public class NxClientHandler implements Runnable {

        /**
         * Reader over the socket input; run consumes it line by line.
         */
        BufferedReader reader;
        Socket sock;

        /**
         * Wraps the socket's input stream; if getInputStream fails the trace is printed and reader
         * stays null, so the read in run throws and the handler goes straight to closing the
         * socket.
         */
        public NxClientHandler(Socket clientSocket) {
            try {
                sock = clientSocket;
                InputStreamReader isReader = new InputStreamReader(sock.getInputStream());
                reader = new BufferedReader(isReader);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } // end constructor

        /**
         * Reads lines until end of stream or an error; a null from readLine, when the client
         * closes, ends the loop normally. The reply to each line goes to every connected client
         * through tellEveryone, not only to the sender.
         */
        @Override
        public void run() {
            // Main emulator COM update loop
            // the emulated port depends on the destination coded in each message

            String message = "";
            String acknowledge = "";

            try {
                while ((message = reader.readLine()) != null) {
                    System.out.println("Read: " + message);
                    // Both counters are shared with the timer tick: messages is the running total,
                    // messagesPerSecond is zeroed every second.
                    messages++;
                    messagesPerSecond++;

                    // SPI_NX and PLAIN_OMX share the spiNX handler; destinations not listed get
                    // the fixed reply NotSupportedEmulator, which is still logged and broadcast.
                    switch (emulator.getDestination(message)) {
                        case SPI_NX:
                        case PLAIN_OMX:
                            acknowledge = emulator.spiNX(message);
                            break;
                        case ETH3:
                            acknowledge = emulator.eth3(message);
                            break;
                        case eCOM1:
                            acknowledge = emulator.eCom1(message);
                            break;
                        case eCOM2:
                            acknowledge = emulator.eCom2(message);
                            break;
                        default:
                            acknowledge = "NotSupportedEmulator";
                    } // end switcher
                    // The monitor log only grows until the Clear buffer button empties it.
                    emulCommLog.append(message + "\n ACK: " + acknowledge + "\n\n");
                    System.out.println("Returned: [" + acknowledge + "\n]");
                    tellEveryone(acknowledge);

                    // The pause after each reply limits a single client to about 200 lines per
                    // second, as each sleep lasts at least 5 ms.
                    Thread.sleep(5);
                }// end of receive file
            } // end of try
            catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("");
                System.out.println("*************************************************");
                System.out.println(" Exception on open connection, was client closed?");
                System.out.println("*************************************************");
            }
            // The socket is closed on both the normal and the exception path; the client's writer
            // stays in clientOutputStreams until a later broadcast fails on it.
            try {
                sock.close();
            } catch (IOException ex) {
            }
        }// end NxClientHandler run

    } // end NxClientHandler internal class

    /**
     * Runs the Optomux insertor and extractor self test once, called from go during startup.
     */
    public void testOptomuxFunctionallity() {
        omx.testUnitInsertorsAndExtractors();
    }

    /**
     * The action event generated by the timer goes to the actionPerformed code and
     * updates the views once per second; after 3 seconds it switches to the NX-db tab
     */
    private void addTimer() {
        // The timer fires on the Swing event thread with a null action command, which is how
        // actionPerformed tells ticks from button presses; the first tick comes one second after
        // start.
        timer = new Timer(1000, this);
        timer.setInitialDelay(1000);
        timer.start();
    }

    /**
     * Order matters: the singletons, nxPlc above all, must exist before createTabbedGUI describes
     * PLC instructions, and the GUI must exist before the timer, whose ticks touch its components.
     * The method does not return while the server runs, because the accept loop blocks the calling
     * thread.
     */
    public void go() {
        omx = new ProtocolOptomux();
        emulator = new Emulator(omx);
        xee = XeepromEmulator.getInstance();
        nxPlc = NxPLC.getInstance();
        nxDB = NxDb.getInstance();
        nxBP = ProtocolBacnetPriorities.getInstance();

        // Fills the database view with the default pinning choices before the table is built.
        nxDB.initializeViewTable(pinnedDialog.pinnedOptions);

        // the timer for screen and PLC refresh at 1 second
        createTabbedGUI(); // before we start the timer, which uses tabbedPanel variable
        addTimer();

        testOptomuxFunctionallity();

        clientOutputStreams = new CopyOnWriteArrayList();
        System.out.println("Server up...");

        try {
            // The PLC thread starts before the port is opened, so the logic runs even if no client
            // ever connects.
            Thread plcThread = new Thread(new NxPLCthread());
            plcThread.start();

            // Binding fails when port 4242 is taken; the catch below then shows an error unless
            // silent is set, and exits with status 1.
            ServerSocket ss = new ServerSocket(4242);
            while (true) {
                Socket clientSock = ss.accept();
                PrintWriter writer = new PrintWriter(clientSock.getOutputStream());
                // The writer is registered before the handler starts, so the client receives
                // replies to its own first line as well as replies meant for other clients.
                clientOutputStreams.add(writer);

                Thread t = new Thread(new NxClientHandler(clientSock));
                t.start();
                System.out.println("Connected...");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            if (!silent) {
                JOptionPane.showMessageDialog(frame, "Port 4242 could not be open\nIt might already be in use by some other instance of the NX Emulator or another application.", "Socket error", JOptionPane.ERROR_MESSAGE);
            }
            // System.exit ends the window and the PLC thread along with the server.
            System.exit(1);
        }

    } // end go

    /**
     * Broadcasts one line to every registered client. The iterator of a CopyOnWriteArrayList walks
     * a snapshot, so removing a failed writer inside the loop does not disturb the iteration;
     * PrintWriter hides IO errors, so checkError after flush is how a closed client is detected.
     */
    public void tellEveryone(String message) {
        Iterator it = clientOutputStreams.iterator();
        while (it.hasNext()) {
            try {
                PrintWriter writer = (PrintWriter) it.next();
                writer.println(message);
                writer.flush();
                if (writer.checkError()) {
                    clientOutputStreams.remove(writer); // its client is gone
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } // end loop
    }

    /**
     * This reads the actual DB object value so we can keep always an updated reference
     * of its value and overall state
     */
    private void updateSelectedDBobjectCurrentValue() {
        // The combo index is used directly as the database region type, so the combo entries must
        // stay in NxObjectTypes value order.
        selectedObj.regionType = nxDBlist.getSelectedIndex();

        // BEGIN
        // Check for correct bounds
        if (objNumber.getText().equals("")) {
            // An empty field keeps the previous objNumber and only marks the panel yellow; the
            // read below still uses that earlier number.
            uiPanel.setBackground(Color.yellow);
            statusPanel.repaint();
        } else {
            try {
                // On a parse error the field is reset to 1 while objNumber keeps its old value
                // until the next tick parses the field again.
                selectedObj.objNumber = Integer.parseInt(objNumber.getText());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Wrong object object number range, must be from 1 and up tp 255");
                objNumber.setText("1");
            }

            // Region type 0 is the Null entry: the field is forced to 1 and no range check is
            // made.
            if (selectedObj.regionType == 0) {
                objNumber.setText("1");
            } else if (!nxDB.checkRanges(selectedObj.regionType, selectedObj.objNumber - 1)) {
                objNumber.setText("1");
                uiPanel.setBackground(Color.red);
                statusPanel.repaint();
                JOptionPane.showMessageDialog(null, "Wrong data base object selected");
            } else {
                uiPanel.setBackground(Color.green);
                statusPanel.repaint();
            }
        }
        // END
        selectedObj.currValue = nxDB.read(selectedObj.regionType, selectedObj.objNumber - 1);

        try {
            Thread.sleep(1);
        } catch (InterruptedException ex) {
            //nothing
        }

        // alternating separator shows the display is alive
        String tm = "_";
        // The separator alternates between - on even seconds and _ on odd ones, e.g. AI-5 then
        // AI_5, so a frozen display can be spotted.
        if (timerCount % 2 == 0) {
            tm = "-";
        }

        currentValue.setText("[" + nxDBlist.getSelectedItem().toString() + tm + selectedObj.objNumber + " = " + selectedObj.currValue + "]  ");
        currentValue.setFont(new Font("Monospaced", Font.BOLD, 16));
        currentValue.setForeground(Color.blue);

        // Pinning calls take the 1-based object number, unlike read and write, which take
        // objNumber - 1.
        selectedObj.isPinned = nxDB.isObjectPinned(selectedObj.regionType, selectedObj.objNumber);
        // Setting the checkbox fires itemStateChanged when its state changes, which writes the
        // same pin state back to the database.
        objectIsPinned.setSelected(selectedObj.isPinned);

        // disable setting a value with the set button for BI/BO/reset bit objects
        setValButton.setEnabled(
                !((selectedObj.regionType == NxObjectTypes.OBJECT_TYPE_BI.getValue())
                || (selectedObj.regionType == NxObjectTypes.OBJECT_TYPE_BO.getValue())
                || (selectedObj.regionType == NxObjectTypes.OBJECT_TYPE_RES_BIT.getValue()))
        );
    }

    /**
     * Refreshes only while the database tab is shown. The model is emptied and refilled from nxDB,
     * and a kept selection is restored only if its row still exists, e.g. selectedRow 7 with 5
     * rows falls back to -1.
     */
    private void updateDBviewTab() {
        if (dbViewPanel.isVisible()) {
            dtm.setRowCount(0);
            table.setModel(dtm);
            nxDB.updateViewTable(dtm);
            if (dtm.getRowCount() <= selectedRow) {
                selectedRow = -1;
            }
            if (selectedRow != -1) {
                table.addRowSelectionInterval(selectedRow, selectedRow);
            }
        }
    }

    private void updateStatusPanel() {
        /* --- status information panel ------- */
        progressBar.setValue(messagesPerSecond);

        // thinkNr++ switches on the old value, so values 0 to 5 show icons 1, 2, 3, 4, 3, 2; value
        // 6 hits default, which resets thinkNr to 0 and falls through to case 0, so icon 1 shows
        // on two ticks in a row before the cycle repeats.
        JLabel thinkIcon;
        switch (thinkNr++) {
            default:
                thinkNr = 0;
            case 0:
                thinkIcon = new JLabel(iconThink1);
                break;
            case 1:
            case 5:
                thinkIcon = new JLabel(iconThink2);
                break;
            case 2:
            case 4:
                thinkIcon = new JLabel(iconThink3);
                break;
            case 3:
                thinkIcon = new JLabel(iconThink4);
                break;
        }

        // The run icon shows if at least one line arrived during the last second.
        JLabel statusIcon;
        if (messagesPerSecond > 0) {
            statusIcon = new JLabel(iconRun);
        } else {
            statusIcon = new JLabel(iconStop);
        }

        // up time from timerCount seconds
        int hrs = timerCount / 3600;
        // Splits timerCount seconds into hours, minutes and seconds, e.g. 3725 gives 1 h, 2 min, 5
        // s, shown as 01:02:05.
        int min = (timerCount - hrs * 3600) / 60;
        int sec = (timerCount - hrs * 3600 - min * 60);
        Formatter fmt = new Formatter();
        String tms = fmt.format("%02d:%02d:%02d", hrs, min, sec).toString();

        String plcDebug = "[" + nxPlc.logic.idx + ":" + (nxPlc.logic.gLogicTermValidateIdx + 1) + "] ";
        plcDebug = "";

        LocalDateTime myDateObj = LocalDateTime.now();
        DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        String formattedDate = myDateObj.format(myFormatObj);

        // The loop counter is latched into loopSegundo for display and for the PLC, then
        // restarted; it is a per-second rate because the timer calls this once per second.
        nxPlc.logic.loopSegundo = nxPlc.logic.loopSegundoCtr; // last loop count/second
        nxPlc.logic.loopSegundoCtr = 0; // reset to 0
        statusLabel = new JLabel(formattedDate + "     Up time: " + tms + "     PLC inst." + plcDebug + "/sec.: " + plcInstructionsPerSecond + "  L:" + nxPlc.logic.loopSegundo + "     Packets: " + messages + "     Pk./sec.: ");
        // The step count is copied into the PLC state as a short before both per-second rates are
        // zeroed for the next second.
        nxPlc.logic.plcInstructionsPerSecond = (short) plcInstructionsPerSecond;
        plcInstructionsPerSecond = 0;
        messagesPerSecond = 0;
        // The panel is rebuilt from scratch each tick, so revalidate is needed for the layout to
        // pick up the new components.
        statusPanel.removeAll();
        statusPanel.add(thinkIcon);
        statusPanel.add(statusLabel);
        statusPanel.add(progressBar);
        statusPanel.add(statusIcon);
        statusPanel.setBackground(Color.white);

        statusPanel.revalidate();
        statusPanel.repaint();
        /* --- end status information panel ------ */
    }

    /**
     * The PLC panels are re-written every second: one button per logic address
     * showing the instruction stored there
     */
    private void updatePLCpanels() {
        // update only the viewable ones
        if (plcScrView1.isVisible()) {
            // JTabbedPane makes only the selected tab's component visible, so at most one PLC
            // panel is rebuilt per tick; each rebuild creates 400 buttons for addresses 0 to 399,
            // labelled 1 to 400.
            plc1panel.removeAll();

            for (short i = 1; i <= 400; i++) {
                plc1panel.add(new JButton("PLC1-" + i + " = " + nxPlc.describeInstruction((short) 0, (short) (i - 1), (short) 0)));
            }
            plcScrView1.repaint();
        }
        if (plcScrView2.isVisible()) {
            plc2panel.removeAll();
            for (short i = 1; i <= 400; i++) {
                plc2panel.add(new JButton("PLC2-" + i + " = " + nxPlc.describeInstruction((short) 1, (short) (i - 1), (short) 0)));
            }
            plcScrView2.repaint();
        }
        if (plcScrView3.isVisible()) {
            plc3panel.removeAll();
            for (short i = 1; i <= 400; i++) {
                plc3panel.add(new JButton("PLC3-" + i + " = " + nxPlc.describeInstruction((short) 2, (short) (i - 1), (short) 0)));
            }
            plcScrView3.repaint();
        }
    }

    /**
     * 1 second update of the clock and reset result bits
     */
    private void updateResBits() {
        // 3 bit counter on result bits 36..38
        timerResBit++;
        // Bit n of timerResBit goes to result bit 36 + n; e.g. timerResBit 5, binary 101, writes
        // 1, 0, 1 to bits 36, 37, 38, so bit 36 toggles each second, 37 every 2 s and 38 every 4
        // s.
        nxDB.write(NxObjectTypes.OBJECT_TYPE_RES_BIT.getValue(), 36, (timerResBit & 1) == 0 ? 0f : 1f);
        nxDB.write(NxObjectTypes.OBJECT_TYPE_RES_BIT.getValue(), 37, (timerResBit & 2) == 0 ? 0f : 1f);
        nxDB.write(NxObjectTypes.OBJECT_TYPE_RES_BIT.getValue(), 38, (timerResBit & 4) == 0 ? 0f : 1f);

        // one minute timer
        if (++timerSeconds1min >= 60) {
            // Every 60 ticks timer1minute advances and its low bit is written to result bit 248,
            // so that bit changes once a minute.
            timerSeconds1min = 0;
            timer1minute++;
            nxDB.write(NxObjectTypes.OBJECT_TYPE_RES_BIT.getValue(), 248, (timer1minute & 1) == 0 ? 0f : 1f);
        }
        // reset bits, on right after a start or reset and cleared after some seconds
        nxDB.write(NxObjectTypes.OBJECT_TYPE_RES_BIT.getValue(), 250, resetResBit > 1 ? 0f : 1f);
        // With the line above, these are written before resetResBit is incremented: bit 250 is 1
        // while resetResBit is 0 or 1, the first two ticks after start or reset, bit 251 stays 1
        // for six ticks and bit 252 for eleven.
        nxDB.write(NxObjectTypes.OBJECT_TYPE_RES_BIT.getValue(), 251, resetResBit > 5 ? 0f : 1f);
        nxDB.write(NxObjectTypes.OBJECT_TYPE_RES_BIT.getValue(), 252, resetResBit > 10 ? 0f : 1f);
        resetResBit++;
    }

    /**
     * A null action command marks a timer tick; every other command comes from a button and is
     * matched by its text or its set command. The combo box also reports here with its own default
     * command and reaches the unknown-event branch; the type it selects is read on the next tick.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand() == null) {
            //------------------------------------------------
            // secuencia de actualiacion del display de seleccion de db
            updateSelectedDBobjectCurrentValue();
            // The view table is reloaded when the pinning dialog reports a change, and the table
            // is filled on the first tick even without one.
            if (pinnedDialog.selectionChanged || timerCount == 0) // update when new selection at dialog or at first loop call
            {
                if (pinnedDialog.selectionChanged) // first update at timer count 0 without reloading table model
                {
                    nxDB.initializeViewTable(pinnedDialog.pinnedOptions);
                    pinnedDialog.selectionChanged = false;
                    System.out.println("Table model changed (dialog)");
                }
                updateDBviewTab();
            }
            //------------------------------------------------
            timerCount++; // time origin begins at 0000 = 0 seconds
            // timerCount reaches 3 on the third tick, so the window moves from the About tab to
            // NX-db three seconds after start, and again two ticks after an emulated reset.
            if (timerCount == 3) // 3 seconds into total running session
            {
                tabbedPanel.setSelectedIndex(1);
            }
            //------------------------------------------------
            this.nxPlc.updateTimers();
            // Clock bits, status, PLC panels, database view and selected value are refreshed after
            // the PLC timers update, so the shown values include that update.
            updateResBits();
            updateStatusPanel();
            updatePLCpanels();
            updateDBviewTab();
            updateSelectedDBobjectCurrentValue();

            // These fields feed the PLC clock once per tick: a fixed 20 is added per second, and
            // seconds and minutes come from the local wall clock.
            this.nxPlc.logic.clk_hrTickCtr = 20;
            this.nxPlc.logic.ms50SecCounter += 20;
            this.nxPlc.logic.clk_blogicCOS = 1;
            LocalDateTime clock = LocalDateTime.now();
            this.nxPlc.logic.clk_sec = clock.getSecond();
            this.nxPlc.logic.clk_min = clock.getMinute();
            this.nxPlc.logic.energiaSecFlag = 1;
            // update the result bit that stops the PLC execution (EEPROM address 18)
            this.nxPlc.debugResBitStopPLC = xee.readXEEchar(xee.XEE_SYS_DEBUG_RES_BIT_PLC_STOP);
            // was the pin displaying checkbox changed state?
            boolean currObjectPinned = nxDB.isObjectPinned(selectedObj.regionType, selectedObj.objNumber);
            // Any mismatch between the checkbox and the database pin state is settled in favour of
            // the checkbox, then the view is refreshed.
            boolean selObjectPinned = objectIsPinned.isSelected();
            if ((selObjectPinned && (!currObjectPinned)) || ((!selObjectPinned && (currObjectPinned)))) {
                nxDB.setObjectPinned(selectedObj.regionType, selectedObj.objNumber, objectIsPinned.isSelected());
                updateDBviewTab();
                System.out.println("Table model changed (selected pinned/unpinned) in actionPerformed");
            }
            return;
        }

        // Button commands come from setActionCommand where it was set, otherwise from the button
        // text, as for Set, = 0, = 1, the arrow buttons and the web button.
        if (event.getActionCommand().equals("Clear buffer")) {
            emulCommLog.setText("");
        } else if (event.getActionCommand().equals("Look for updates on the web")) {
            // On Windows the address is opened through the shell URL handler; elsewhere the first
            // browser found by which, in the listed order, is started.
            String osName = System.getProperty("os.name");
            String url = "www.nxemulator.example";
            try {
                if (osName.startsWith("Windows")) {
                    Runtime.getRuntime().exec(
                            "rundll32 url.dll,FileProtocolHandler " + url);
                } else //assume Unix or Linux
                {
                    String[] browsers = {
                        "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape"
                    };
                    String browser = null;
                    // The loop stops at the first browser for which which exits with code 0.
                    for (int count = 0; count < browsers.length && browser == null; count++) {
                        if (Runtime.getRuntime().exec(new String[]{"which", browsers[count]}).waitFor() == 0) {
                            browser = browsers[count];
                        }
                    }
                    Runtime.getRuntime().exec(new String[]{browser, url});
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Error in opening browser:\n" + e.getLocalizedMessage());
            }
        } else if (event.getActionCommand().equals("FontDown")) {
            // Font size moves in steps of 2 within 8 to 24; from the starting 14, three presses
            // down reach 8 and five presses up reach 24.
            if (tableFontSize > 8) {
                tableFontSize -= 2;
            }
            setTableFontAndSize();
            System.out.println("Reduce font");
        } else if (event.getActionCommand().equals("FontUp")) {
            if (tableFontSize < 24) {
                tableFontSize += 2;
            }
            setTableFontAndSize();
            System.out.println("Increase font");
        } else if (event.getActionCommand().equals("Emulate a reset")) {
            System.out.println("Emulate a controller reset");
            // timerCount is set to 1 rather than 0 so the first-tick table fill is not repeated;
            // the other counters restart as after a start, and the About tab is shown until the
            // automatic switch.
            timerCount = 1;
            timerResBit = 0;
            timerSeconds1min = 0;
            timer1minute = 0;
            resetResBit = 0;
            //To be cleared: RES_BIT, RES_FLT, Timers, Remote points,
            nxDB.resetRamVariables();
            nxDB.resetHWioVariables();
            tabbedPanel.setSelectedIndex(0);

            JOptionPane.showMessageDialog(frame, "The emulator virtual controller was reset, the following database variables were reset:"
                    + "\nHardware IO:"
                    + "\n    AI, BI, AO, BO"
                    + "\nRam registers:"
                    + "\n    RES_BIT, RES_FLT, Timers, Remote points");

        } else if (event.getActionCommand().equals(">")) {
            // Numbers above 255 are folded to 1 before asking nxDB for the neighbouring object of
            // the current type; the answer goes into the field and is read back at once.
            if (selectedObj.objNumber > 255) {
                selectedObj.objNumber = 1;
            }
            objNumber.setText("" + (nxDB.nextObject(selectedObj.regionType, selectedObj.objNumber)));
            updateSelectedDBobjectCurrentValue();
        } else if (event.getActionCommand().equals("<")) {
            if (selectedObj.objNumber > 255) {
                selectedObj.objNumber = 1;
            }
            objNumber.setText("" + (nxDB.previousObject(selectedObj.regionType, selectedObj.objNumber)));
            updateSelectedDBobjectCurrentValue();
        } else if (event.getActionCommand().equals("Set")) {
            try {
                // Text that is not a number lands in the catch and resets the field to 0 without
                // writing; a false from write shows the override message instead.
                float fVal = (Float.parseFloat(setValue.getText()));
                selectedObj.currValue = fVal;
                if (!nxDB.write(selectedObj.regionType, selectedObj.objNumber - 1, selectedObj.currValue)) {
                    JOptionPane.showMessageDialog(frame, "Error writing value, must not be overriden.\nRelease or set to auto first.");
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Value is incorrect");
                setValue.setText("0");
            }
            System.out.println("Set value selected");
        } else if (event.getActionCommand().equals("= 0")) {
            // There is no type check here, so unlike Set these buttons also write BI, BO and
            // result-bit objects.
            selectedObj.currValue = 0f;
            System.out.println("Set value to ZERO selected");
            if (!nxDB.write(selectedObj.regionType, selectedObj.objNumber - 1, selectedObj.currValue)) {
                JOptionPane.showMessageDialog(frame, "Error writing value, must not be overriden.\nRelease or set to auto first.");
            }
        } else if (event.getActionCommand().equals("= 1")) {
            selectedObj.currValue = 1f;
            System.out.println("Set value to ONE selected");
            if (!nxDB.write(selectedObj.regionType, selectedObj.objNumber - 1, selectedObj.currValue)) {
                JOptionPane.showMessageDialog(frame, "Error writing value, must not be overriden.\nRelease or set to auto first.");
            }
        } else if (event.getActionCommand().equals("Pin options")) {
            // The dialog singleton is fetched again and opened; its selectionChanged flag is what
            // the next tick polls to rebuild the view table.
            pinnedDialog = SelectDefaultPinnedObjects.getInstance();
            pinnedDialog.initializeDefaultPinnedObjects();
            System.out.println("Pin options dialog selected");
        } else if (event.getActionCommand().equals("Disk")) {
            // The disk dialog receives the database, EEPROM and Optomux instances it works on.
            diskDialog = DiskSaveRestore.getInstance();
            diskDialog.initializeDialog(iconDisk, nxDB, xee, omx);
            System.out.println("Disk dialog selected");
        } else {
            System.out.println("UKNOWN event: " + event.getActionCommand());
        }
        // Every button path ends with a full repaint; tick events returned earlier.
        frame.repaint();
    } // fin actionPerformed()

    /**
     * Pins or unpins the selected object when the "Pin" checkbox changes state
     *
     * @param ie
     */
    @Override
    public void itemStateChanged(ItemEvent ie) {
        // The Null type, index 0, is never pinned; the checkbox state is stored using the 1-based
        // object number.
        JCheckBox cb = (JCheckBox) ie.getItem();
        boolean isSelected = cb.isSelected();
        if (selectedObj.regionType >= 1 && nxDB != null) {
            nxDB.setObjectPinned(selectedObj.regionType, selectedObj.objNumber, isSelected);
            updateDBviewTab();
            System.out.println("Table model changed (selected pinned/unpinned) in itemStateChanged");
        }
        System.out.println("cb.isSelected( " + cb.isSelected() + ")");
    }

    /**
     * Builds the whole window once, from go. Texts are translated before the buttons are made so
     * their constructors get captions, and the tab helpers rely on VERSION_ID, the icons and dtm
     * being set here first.
     */
    public void createTabbedGUI() { // emulator window creation routine
        if (0 == 0) {
            VERSION_ID = "v3.17.0";
        } else {
            VERSION_ID = "v3.17.0 RC-0";
        }

        lang = new LanguageContent(LanguageContent.LANGUAGE_ENGLISH);
        translateTexts();

        frame = new JFrame("NX Emulator " + VERSION_ID + "  Acmetron 2011-2024 - by jdoe");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        dtm = new DefaultTableModel(0, 0);
        String[] header = {"Type", "Object name", "Tag", "Current value", "Overriden"};
        dtm.setColumnIdentifiers(header);
        // A placeholder row giving the column value types, replaced on the first database refresh.
        dtm.addRow(new Object[]{"", "", "", 0f, Boolean.FALSE});

        tabbedPanel = new JTabbedPane();
        imagePath = "/OpenBAS/Emulator/images/";

        iconComm = new ImageIcon(imagePath + "bang.gif");
        iconDb = new ImageIcon(imagePath + "db.gif");
        iconPlc = new ImageIcon(imagePath + "plc.gif");
        iconPin = new ImageIcon(imagePath + "pin.gif");
        iconDisk = new ImageIcon(imagePath + "disk.gif");
        iconErase = new ImageIcon(imagePath + "erase.gif");
        iconStop = new ImageIcon(imagePath + "stop.gif");
        iconRun = new ImageIcon(imagePath + "run.gif");
        iconReset = new ImageIcon(imagePath + "reset.gif");
        iconInfo = new ImageIcon(imagePath + "info.gif");
        iconNXsplash = new ImageIcon(imagePath + "NXs.gif");
        iconWWW = new ImageIcon(imagePath + "www.gif");
        iconThink1 = new ImageIcon(imagePath + "think1.gif");
        iconThink2 = new ImageIcon(imagePath + "think2.gif");
        iconThink3 = new ImageIcon(imagePath + "think3.gif");
        iconThink4 = new ImageIcon(imagePath + "think4.gif");
        iconFontDown = new ImageIcon(imagePath + "fontDown.gif");
        iconFontUp = new ImageIcon(imagePath + "fontUp.gif");

        // panel que contiene breve informacion
        guiTabSplashScreen();

        // panel con una tabla y solo una
        guiTabDatabase();

        // panel con el contenido de las terminaciones del PLC1
        guiTabPLC1();

        // panel con el contenido de las terminaciones del PLC2
        guiTabPLC2();

        // panel con el contenido de las terminaciones del PLC3
        guiTabPLC3();

        // panel con el monitor de comunicaciones
        guiTabEmulatorMonitor();

        // Tab indexes follow this order; actionPerformed selects 0 and 1 by number.
        tabbedPanel.addTab("About", iconInfo, splashScroll, "NX Emulator Acmetron / jdoe");

        tabbedPanel.addTab("NX-db", iconDb, dbViewPanel, "Database viewer and editor");

        tabbedPanel.addTab("PLC-1", iconPlc, plcScrView1, "Emulated PLC-1 is active");
        tabbedPanel.addTab("PLC-2", iconPlc, plcScrView2, "Emulated PLC-2 is active");
        tabbedPanel.addTab("PLC-3", iconPlc, plcScrView3, "Emulated PLC-3 is active");
        tabbedPanel.addTab("Emulator monitor", iconComm, emulatorCommPanel, "Emulator communication screen");

        // emulator interface with a list of languages and a good bunch of buttons
        addUserInterfacePanel();

        // status panel at the bottom
        addStatusPanel();
        // Captions are applied again once the buttons exist, the same call the language list makes
        // on each change.
        updateTranslatedButtons();
        uiPanel.setBackground(Color.green);
        uiPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        frame.getContentPane().add("North", uiPanel);
        frame.getContentPane().add("Center", tabbedPanel);

        frame.getContentPane().add("South", statusPanel);

        frame.setSize(880, 760);
        frame.setVisible(true);
    }

    private void addStatusPanel() {
        statusPanel = new JPanel();
        statusLabel = new JLabel("Server status: Messages = " + messages);
        // The range is 0 to 20 lines per second; higher rates show a full bar because the model
        // clamps values to the maximum.
        progressBar = new JProgressBar(0, 20);

        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        statusPanel.add(statusLabel);
    }

    /**
     * Looks up the four button captions in the current language; updateTranslatedButtons must
     * follow once the buttons exist.
     */
    void translateTexts() {
        // Disk, Default pinning, Clear buffer, Emulate a Reset
        label_disk = lang.translate("KEY_DISK");
        label_defaultPinning = lang.translate("KEY_DEFAULT_PINNING");
        label_clearBuffer = lang.translate("KEY_CLEAR_BUFFER");
        label_emulateReset = lang.translate("KEY_EMULATE_RESET");
    }

    void updateTranslatedButtons() {
        ui_diskButton.setText(label_disk);
        ui_defaultPinningButton.setText(label_defaultPinning);
        ui_clearBufferButton.setText(label_clearBuffer);
        ui_emulateResetButton.setText(label_emulateReset);
    }

    /**
     * Builds the upper panel: language list, database object selection and value editing
     * on the first line, action buttons on the second line
     */
    private void addUserInterfacePanel() {
        // Two rows: object selection and editing on top, dialogs, reset and font buttons below.
        uiPanel = new JPanel(new GridLayout(2, 0));
        JPanel line1 = new JPanel();
        JPanel line2 = new JPanel();
        line1.setBackground(Color.white);
        line2.setBackground(Color.white);
        uiPanel.add(line1);
        uiPanel.add(line2);

        // 1st line
        languages[0] = new LanguageEntry("Deutsch", imagePath + "flagDE.gif");
        // The entries are rebuilt so each flag file name carries the image folder prefix.
        languages[1] = new LanguageEntry("English", imagePath + "flagUK.gif");
        languages[2] = new LanguageEntry("Español", imagePath + "flagSP.gif");
        languages[3] = new LanguageEntry("Français", imagePath + "flagFR.gif");
        languages[4] = new LanguageEntry("Italiano", imagePath + "flagIT.gif");
        languages[5] = new LanguageEntry("Nederlands", imagePath + "flagNL.gif");
        languages[6] = new LanguageEntry("Português", imagePath + "flagBR.gif");
        languageList = new JList(languages);
        languageList.setCellRenderer(new LanguageCellRenderer());
        languageList.setVisibleRowCount(1);
        // The English index of LanguageContent is used as the list index, which relies on both
        // orders matching.
        languageList.setSelectedIndex(LanguageContent.LANGUAGE_ENGLISH);
        languageList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag are ignored so the language switches once per
                // selection.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                if (e.getFirstIndex() != -1) {
                    int selectedLanguageIndex = ((JList) e.getSource()).getSelectedIndex();
                    lang.setLangIndex(selectedLanguageIndex);
                    translateTexts();
                    updateTranslatedButtons();
                    System.out.println("Language index = " + selectedLanguageIndex);
                }
            }
        });

        JScrollPane languagePane = new JScrollPane(languageList);
        line1.add(languagePane);

        // database object type selection
        String[] dbEntries = {"Null",
            "AI", "BI", "AO", "BO", "DF", "DI",
            "DB", "RB", "RF", "TM", "RM"};
        // Index 0 is Null and the rest follow the NxObjectTypes values, since the index serves as
        // the region type; the list shows all 12 entries without scrolling.
        nxDBlist = new JComboBox(dbEntries);
        nxDBlist.setSelectedIndex(1);
        nxDBlist.addActionListener(this);
        nxDBlist.setMaximumRowCount(12);
        line1.add(nxDBlist);
        line1.add(new JLabel(" - "));

        // object number
        objNumber = new JTextField("1");
        objNumber.setColumns(3);
        line1.add(objNumber);

        // buttons that navigate the db by the type in the combobox
        decObjNr = new JButton("<");
        incObjNr = new JButton(">");
        decObjNr.addActionListener(this);
        incObjNr.addActionListener(this);
        line1.add(decObjNr);
        line1.add(incObjNr);

        // objectIsPinned text and checkbox...
        JLabel label = new JLabel();
        label.setIcon(iconPin);
        objectIsPinned = new JCheckBox("Pin");
        objectIsPinned.addItemListener(this);
        line1.add(label);
        line1.add(objectIsPinned);
        line1.add(new JLabel("   "));

        selectedObj = new SelectedObject();
        currentValue = new JLabel("Curr. val. = [0]");
        line1.add(currentValue);
        line1.add(new JLabel("   "));
        setValButton = new JButton("Set");
        set0button = new JButton("= 0");
        set1button = new JButton("= 1");
        setValButton.addActionListener(this);
        set0button.addActionListener(this);
        set1button.addActionListener(this);

        line1.add(setValButton);
        setValue = new JTextField("0");
        setValue.setColumns(6); // 6 characters ;)
        line1.add(setValue);
        line1.add(set0button);
        line1.add(set1button);

        // 2nd line
        // Default pinning button
        ui_defaultPinningButton = new JButton(label_defaultPinning, iconPin);
        // Fixed action commands keep actionPerformed matching after the caption is translated.
        ui_defaultPinningButton.setActionCommand("Pin options");
        ui_defaultPinningButton.addActionListener(this);
        line2.add(ui_defaultPinningButton);

        // Disk button
        ui_diskButton = new JButton(label_disk, iconDisk);
        ui_diskButton.setActionCommand("Disk");
        ui_diskButton.addActionListener(this);
        line2.add(ui_diskButton);

        // clear buffer button
        ui_clearBufferButton = new JButton(label_clearBuffer, iconErase);
        ui_clearBufferButton.setActionCommand("Clear buffer");
        ui_clearBufferButton.addActionListener(this);
        line2.add(ui_clearBufferButton);

        // reset button
        ui_emulateResetButton = new JButton(label_emulateReset, iconReset);
        ui_emulateResetButton.setActionCommand("Emulate a reset");
        ui_emulateResetButton.addActionListener(this);
        line2.add(ui_emulateResetButton);

        // fontDown button
        JButton fontDown = new JButton(iconFontDown);
        // Icon-only buttons need explicit commands because they have no text.
        fontDown.setActionCommand("FontDown");
        fontDown.addActionListener(this);
        line2.add(fontDown);

        // fontup button
        JButton fontUp = new JButton(iconFontUp);
        fontUp.setActionCommand("FontUp");
        fontUp.addActionListener(this);
        line2.add(fontUp);
    } // fin addUserInterfacePanel

    /**
     * Here we create a big central table for visualization of the NX database;
     * selecting a row selects that object for editing
     */
    private void guiTabDatabase() {
        // The table shares dtm, which nxDB refills; the row sorter lets the user sort by column,
        // and the selection indexes used below are view indexes.
        table = new JTable(dtm);
        dbViewPanel = new JScrollPane(table);
        dbViewPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        dbViewPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        table.setFillsViewportHeight(true);
        table.setAutoCreateRowSorter(true);
        tableFontSize = 14;
        setTableFontAndSize();
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent event) {
                // select the object named in the second column of the selected row
                if (!event.getValueIsAdjusting()) {
                    // The row's second column holds the object name, e.g. AI-12; choosing a row
                    // other than the kept one copies that object into the top panel.
                    int tsr = table.getSelectedRow();
                    if (tsr != -1 && tsr != selectedRow) { // the tick selects the kept row again
                        selectedRow = table.getSelectedRow();
                        String name = table.getValueAt(table.getSelectedRow(), 1).toString();
                        System.out.println("Row [" + tsr + "] = " + name);

                        selectDbFromRow(name);
                    }
                }
            }
        });
    } // fin guiTabDatabase

    /**
     * Splits a name such as RES_BIT-5 at the first dash into type RES_BIT and number 5, maps the
     * type to its region, then updates combo and field so the next tick reads that object. Unknown
     * types map to Null; a name without a dash or with a non-numeric number throws.
     */
    private void selectDbFromRow(String name) {
        // object names are "TYPE-number"
        String type = name.substring(0, name.indexOf('-'));
        String objn = name.substring(name.indexOf('-') + 1);
        int objNr = Integer.parseInt(objn);

        selectedObj.objNumber = objNr;

        // Table names use ADF, ADI and ADB where the combo shows DF, DI and DB, and ADI maps to
        // the DW type.
        switch (type) {
            case "AI":
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_AI.getValue();
                break;
            case "BI":
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_BI.getValue();
                break;
            case "AO":
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_AO.getValue();
                break;
            case "BO":
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_BO.getValue();
                break;
            case "ADF":
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_DF.getValue();
                break;
            case "ADI":
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_DW.getValue();
                break;
            case "ADB":
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_DB.getValue();
                break;
            case "RES_BIT":
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_RES_BIT.getValue();
                break;
            case "RES_FLT":
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_RES_FLT.getValue();
                break;
            case "TMR":
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_TMR_STAT.getValue();
                break;
            case "RMT":
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_RMT_PT.getValue();
                break;
            default:
                selectedObj.regionType = NxObjectTypes.OBJECT_TYPE_NULL.getValue();
                break;
        }
        // Setting the combo index also fires the combo's action listener when the selection
        // changes.
        nxDBlist.setSelectedIndex(selectedObj.regionType);
        objNumber.setText(objn);
    }

    /**
     * Fills PLC-1 with its 400 instruction lines at startup; updatePLCpanels rebuilds them while
     * the tab is shown. PLC index 0 here, 1 and 2 for the other two tabs.
     */
    private void guiTabPLC1() {
        plc1panel = new JPanel();
        plc1panel.setLayout(new BoxLayout(plc1panel, BoxLayout.Y_AXIS));
        plc1panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        for (short i = 1; i <= 400; i++) {
            // one button per instruction description
            plc1panel.add(new JButton("PLC1-" + i + " = " + nxPlc.describeInstruction((short) 0, (short) (i - 1), (short) 0)));
        }
        plcScrView1 = new JScrollPane(plc1panel);
        plcScrView1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        plcScrView1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    } // fin guiTabPLCx

    /**
     * Same layout as PLC-1, for PLC index 1.
     */
    private void guiTabPLC2() {
        plc2panel = new JPanel();
        plc2panel.setLayout(new BoxLayout(plc2panel, BoxLayout.Y_AXIS));
        plc2panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        for (short i = 1; i <= 400; i++) {
            // one button per instruction description
            plc2panel.add(new JButton("PLC2-" + i + " = " + nxPlc.describeInstruction((short) 1, (short) (i - 1), (short) 0)));
        }
        plcScrView2 = new JScrollPane(plc2panel);
        plcScrView2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        plcScrView2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    } // fin guiTabPLCx

    /**
     * Same layout as PLC-1, for PLC index 2.
     */
    private void guiTabPLC3() {
        plc3panel = new JPanel();
        plc3panel.setLayout(new BoxLayout(plc3panel, BoxLayout.Y_AXIS));
        plc3panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        for (short i = 1; i <= 400; i++) {
            // one button per instruction description
            plc3panel.add(new JButton("PLC3-" + i + " = " + nxPlc.describeInstruction((short) 2, (short) (i - 1), (short) 0)));
        }
        plcScrView3 = new JScrollPane(plc3panel);
        plcScrView3.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        plcScrView3.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    } // fin guiTabPLCx

    /**
     * Log area for the monitor tab; client handlers append each received line and its reply.
     */
    private void guiTabEmulatorMonitor() {
        emulCommLog = new JTextArea(4, 40);
        emulCommLog.setLineWrap(true);
        emulCommLog.append("Server up at LOCALHOST 127.0.0.1:4242\n");

        emulatorCommPanel = new JScrollPane(emulCommLog);
        emulatorCommPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        emulatorCommPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    /**
     * About tab content; VERSION_ID and iconNXsplash must be set before this runs.
     */
    private void guiTabSplashScreen() {
        splashPanel = new JPanel();
        splashPanel.setLayout(new BoxLayout(splashPanel, BoxLayout.Y_AXIS));
        splashPanel.setAlignmentX(0.5f);
        splashPanel.setBackground(Color.white);
        splashPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 4, 4));

        JLabel t = new JLabel("NX Emulator " + VERSION_ID);
        splashPanel.add(new JLabel(" "));
        t.setFont(new Font("Monospaced", Font.BOLD, 40));
        t.setForeground(Color.orange);
        splashPanel.add(t);
        JLabel l = new JLabel(iconNXsplash);
        splashPanel.add(l);
        splashPanel.add(new JLabel(" "));

        splashPanel.add(new JLabel(" "));
        splashPanel.add(new JLabel("Use in conjunction with configurator software to test your program instead of having to attach with a physical controller."));
        splashPanel.add(new JLabel(" "));
        // No action command is set, so the button text is the command actionPerformed matches.
        JButton webUpdate = new JButton("Look for updates on the web", iconWWW);
        webUpdate.setHorizontalTextPosition(SwingConstants.CENTER);
        webUpdate.setVerticalTextPosition(SwingConstants.TOP);
        webUpdate.setVerticalAlignment(SwingConstants.TOP);
        webUpdate.addActionListener(this);
        splashPanel.add(webUpdate);

        splashScroll = new JScrollPane(splashPanel);
        splashScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        splashScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    /**
     * A new font is made per call and the row height follows at size + 4 so rows fit the text,
     * e.g. 18 px for the default 14.
     */
    private void setTableFontAndSize() {
        tableFont = new Font("TimesRoman", Font.PLAIN, tableFontSize);
        table.setFont(tableFont);
        table.setRowHeight(tableFontSize + 4);
    }
}
