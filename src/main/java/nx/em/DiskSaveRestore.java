/*
 * Saves the emulator's state to a text file and restores it, from a small dialog with two buttons
 * and one checkbox. A save writes the sections of xee, nxDB, nxPlc and omx.nxSch, in that order,
 * to a single writer. A restore first resets RAM and HW io variables. It then checks the
 * "<XEEPROM-64K>" header and loads addresses 0 to 0xFFFF in strict sequence. It can then read
 * pinned state and values for RAM variables, up to "</NX-DB>". Finally it forces a label clean-up
 * and a read of the DF, DW and DB entries. initializeDialog sets frame, omx and the checkbox that
 * both file methods use, so it must run before either of them.
 */
package nx.em;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class DiskSaveRestore {

	/**
	 * Stays null until initializeDialog sets it, and saveFile dereferences omx.nxSch, so a save
	 * needs the dialog set up first.
	 */
	ProtocolOptomux omx = null;
	private JFrame frame;
	/**
	 * These default to the singletons, but initializeDialog replaces xee and nxDB with the
	 * instances passed to it; nxPlc stays the singleton.
	 */
	XeepromEmulator xee = XeepromEmulator.getInstance();
	NxPLC nxPlc = NxPLC.getInstance();
	NxDb nxDB = NxDb.getInstance();
	/**
	 * Created in initializeDialog; openFile reads it to decide whether the lines after the EEPROM
	 * block are parsed or the loop ends at once.
	 */
	JCheckBox objectIsPinned;
	
    /**
     * Holder idiom: INSTANCE is built when DiskSaveRestoreHolder is first loaded, on the first
     * getInstance call, and JVM class loading makes that happen once.
     */
    public static DiskSaveRestore getInstance() {
        return DiskSaveRestoreHolder.INSTANCE;
    }
    
    private static class DiskSaveRestoreHolder {
        private static final DiskSaveRestore INSTANCE = new DiskSaveRestore();
    }

    private DiskSaveRestore() {}
	
	/**
	 * The null checks fall back to the singletons. The write order has to match openFile, which
	 * reads the XEEPROM block first and the database lines after it.
	 */
	private void saveFile(final File file) {
		if (xee == null)
			xee = XeepromEmulator.getInstance();
		if (nxPlc == null)
			nxPlc = NxPLC.getInstance();
		if (nxDB == null)
			nxDB = NxDb.getInstance();
		
		// Try-with-resources closes the writer on both paths; an IOException from any section only
		// shows an error dialog, so a partly written file can remain.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			xee.saveToFile(writer);
			nxDB.saveToFile(writer);
			nxPlc.saveToFile(writer);
			omx.nxSch.saveToFile(writer);
            writer.close();
			System.out.println("File saved to disk");
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(frame, "There was an error saving the file.", "File error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void openFile(final File file) {
		 String line = "Uninitialized";
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			// The reset happens before the header is checked, so even a rejected file leaves the
			// RAM and HW io variables reset.
			nxDB.resetRamVariables();
			nxDB.resetHWioVariables();
			// An empty file skips all parsing and falls through to the label clean-up and the
			// success message.
			if ((line = reader.readLine()) != null) {  // Verify that we read the file with right header
				int readAddress = 0;
				// Any other first line shows an error and returns before xee is touched.
				if (line.equals("<XEEPROM-64K>")) {
					// Factory values go in first, so a load that stops early leaves factory data
					// above the last address written.
					xee.initializeToFactoryResetValues();
					boolean eepromReadDone = false;
					// Counts the lines after the EEPROM block; the first two are skipped by the
					// check further down.
					int	spareLines = 0;
					int ai_bi_count = 0;
					int aiCount = 0;
					int biCount = 0;
					boolean restorePinnedValueError = false;
					// Exits only through a break on "</NX-DB>" or an unchecked box, a return on an
					// error, or an exception caught below.
					while (true) {
						line = reader.readLine();
						if (line == null) {  // unexpected EOF is an error
							JOptionPane.showMessageDialog(frame, "There was an unexpected EOF error reading the file @" + readAddress, "File error", JOptionPane.ERROR_MESSAGE);
							return;
						}
    					if (!eepromReadDone) {     	// parse line
    						// Expected line shape is "XEE@,<address>,<data>". For example
    						// "XEE@,5,200" splits into ["", "5,200"], giving address 5 and data
    						// 200. A line without the marker throws, and the generic read error is
    						// shown.
    						String part1[] = line.split("XEE@,");    						
    						String part2[] = part1[1].split(",");
    						int address = Integer.parseInt(part2[0]);
    						int data = Integer.parseInt(part2[1]);
    						// The post-increment compares first, which is why the message shows
    						// readAddress-1. Addresses must run 0,1,2… with no gap. Data from -128
    						// to 255 accepts a byte written either signed or unsigned.
    						if ((readAddress++ != address) || ((data < -128) || (data > 255))) {
    							JOptionPane.showMessageDialog(frame, "There was an error reading the file's data @" + (readAddress-1), "File error", JOptionPane.ERROR_MESSAGE);
    							return;  // error data is corrupted
    						}
    						xee.write(address, data);
    						// 0xFFFF is 65535, the last address of the 64K block; every following
    						// line belongs to the database section.
    						if (address == 0xFFFF)
    							eepromReadDone = true;
    					}
    					else {
    						// With the box cleared, the first line after the EEPROM block breaks
    						// the loop, so no pinned data is restored.
    						if (objectIsPinned.isSelected() && !line.contentEquals("</NX-DB>")) {
    							if (++spareLines > 2) {
        							// Fields used: [0] type code, [1] 1-based channel, [2] pinned
        							// flag ("true" in any case), [4] value, [5] starting with
        							// "LAB:". A line with fewer than six fields throws into the
        							// generic error.
        							String components[] = line.split(",");
        							String verifyLabel[] = components[5].split(":");
        							if (verifyLabel[0].equals("LAB")) {  	// Correct file type
        								// The value is parsed before the switch, so a non-numeric
        								// value aborts the load even for DF, DI and DB, which only
        								// restore the pinned flag.
        								int channel = Integer.parseInt(components[1]);
                						float value = Float.parseFloat(components[4]);
                						// For example "AI,3,true,x,12.5,LAB:y" sets ai[2] pinned
                						// and its value to 12.5. Channels outside a type's range
                						// and unknown type codes are skipped without notice.
                						switch(components[0]) {
                							case "AI": if (channel >= 1 && channel <= 40) {
                										nxDB.ai[channel-1].pinned = components[2].equalsIgnoreCase("true");
                										nxDB.ai[channel-1].setCurrValue(value);
                										}
                											break;
                							case "BI": if (channel >= 1 && channel <= 40) {
                											nxDB.bi[channel-1].pinned = components[2].equalsIgnoreCase("true");
                											nxDB.bi[channel-1].setCurrValue(value);
                											}
                											break;
                							case "AO": if (channel >= 1 && channel <= 10) {
        											nxDB.ao[channel-1].pinned = components[2].equalsIgnoreCase("true");
        											nxDB.ao[channel-1].setCurrValue(value);
        											}
        											break;
                							case "BO": if (channel >= 1 && channel <= 60) {
        											nxDB.bo[channel-1].pinned = components[2].equalsIgnoreCase("true");
        											nxDB.bo[channel-1].setCurrValue(value);
        											}
        											break;
                							case "DF": if (channel >= 1 && channel <= 100) {
                									nxDB.df[channel-1].pinned = components[2].equalsIgnoreCase("true");
                									}
                   									break;
                							case "DI": if (channel >= 1 && channel <= 100) {
                									nxDB.di[channel-1].pinned = components[2].equalsIgnoreCase("true");
                									}
                									break;
                							case "DB": if (channel >= 1 && channel <= 100) {
                									nxDB.db[channel-1].pinned = components[2].equalsIgnoreCase("true");
                									}
                									break;
                							case "RB": if (channel >= 1 && channel <= 255) {
                									nxDB.rb[channel-1].pinned = components[2].equalsIgnoreCase("true");
                									nxDB.rb[channel-1].setCurrValue(value);
                									}
                									break;
                							case "RF": if (channel >= 1 && channel <= 255) {
                    								nxDB.rf[channel-1].pinned = components[2].equalsIgnoreCase("true");
                    								nxDB.rf[channel-1].setCurrValue(value);
                									}
                									break;
                							case "TM": if (channel >= 1 && channel <= 16) {
                									nxDB.tm[channel-1].pinned = components[2].equalsIgnoreCase("true");
                									nxDB.tm[channel-1].setCurrValue(value);
                									}
                									break;
                							case "RM": if (channel >= 1 && channel <= 255) {
                									nxDB.rm[channel-1].pinned = components[2].equalsIgnoreCase("true");
                									nxDB.rm[channel-1].setCurrValue(value);
                									}
                									break;
                						
                						}
                					}
        							else 
        								restorePinnedValueError = true;
        							}
        						}
    						else
    							break;
    					}
					}
					// This warning comes before, and in addition to, the success message shown
					// below.
					if (restorePinnedValueError)
						JOptionPane.showMessageDialog(frame, 
								"The program was restored correctly but it seems to be an older version file.\n" +
								"Therefore could not restore the pinned state and values of the RAM variables.\n" +
								"Save before restoring to generate an updated file.", 
								"Status restore warning", JOptionPane.ERROR_MESSAGE);
				}
				else {
					JOptionPane.showMessageDialog(frame, "There was an error reading the file's data", "File error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
       		reader.close();
			System.out.println("File loaded into emulator");
			for (short labelIdx = 0; labelIdx < xee.XEE_LABELS__MAX; labelIdx++) {   // Force label clean-up
				xee.getLabel(labelIdx);
				xee.setLabel(labelIdx);
			}
			// idx runs 0 to 99, the same count as the 1 to 100 channels accepted above for DF and
			// DB.
			for (short idx = 0; idx < 100; idx++) {  // Force total read
				nxDB.read(NxObjectTypes.OBJECT_TYPE_DF.getValue(), idx);
				nxDB.read(NxObjectTypes.OBJECT_TYPE_DW.getValue(), idx);
				nxDB.read(NxObjectTypes.OBJECT_TYPE_DB.getValue(), idx);
			}
			if (!objectIsPinned.isSelected()) {
				JOptionPane.showMessageDialog(frame, "Previously saved program restored drom disk to emulator.", 
						"Emulator session restored", JOptionPane.INFORMATION_MESSAGE);
			}
			else {
				JOptionPane.showMessageDialog(frame, "Previously saved program restored drom disk to emulator.\n" + 
						"Including the pinned state and the value of the RAM variables.", 
						"Emulator session restored", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (IOException | RuntimeException ex) {
			JOptionPane.showMessageDialog(frame, "There was an error reading the file.", "File error", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Builds a new frame on each call and replaces nxDB, xee and omx with the arguments. Each
	 * button disposes the frame once its chooser closes, whether approved or cancelled.
	 */
	public void initializeDialog(ImageIcon iconDisk, NxDb nxDB, XeepromEmulator xee, ProtocolOptomux omx) {
		frame = new JFrame("NX database and settings persistance");
		this.nxDB = nxDB;
		this.xee = xee;
		this.omx = omx;
		JButton saveButton = new JButton("Save to disk", iconDisk);
		saveButton.addActionListener(evt -> {
			System.out.println("Save to disk selected");
			JFileChooser fileNew = new JFileChooser();
			// The chooser starts in a fixed directory with NxEmulator.ini preselected; the user
			// can pick any other file.
			fileNew.setCurrentDirectory(new File("C:/OpenBAS/Emulator"));
			fileNew.setSelectedFile(new File("NxEmulator.ini"));
			if (fileNew.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
				saveFile(fileNew.getSelectedFile());
			frame.dispose();
		});
		JButton restoreButton = new JButton("Restore from disk", iconDisk);
		restoreButton.addActionListener(evt -> {
			System.out.println("Restore from disk selected");
			JFileChooser fileNew = new JFileChooser();
			fileNew.setCurrentDirectory(new File("C:/OpenBAS/Emulator"));
			fileNew.setSelectedFile(new File("NxEmulator.ini"));
			if (fileNew.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
				openFile(fileNew.getSelectedFile());
			frame.dispose();
		});
		objectIsPinned = new JCheckBox("Restore pinned state and RAM values");
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(20,10,20,10));
		panel.add(saveButton);
		panel.add(restoreButton);
		// Selected by default, so a restore also brings back pinned state and RAM values unless
		// the user clears it.
		objectIsPinned.setSelected(true);  // Default to true
		panel.add(objectIsPinned);
		frame.add(panel);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setLocationByPlatform(true);
		frame.setSize(400, 150);
		frame.setResizable(false);
		try {
		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} 
		catch (ClassNotFoundException | IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException e) {
			System.err.println("Unsupported look and feel.");
		}
		frame.setVisible(true);
	}

}
