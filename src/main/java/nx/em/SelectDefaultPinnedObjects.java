/*
 * Keeps one shared default-pinning choice and lets the user change it in a small Swing window.
 * Each radio button writes its option into pinnedOptions as soon as it is clicked. The Ok button
 * sets selectionChanged and closes the window. initializeDefaultPinnedObjects returns as soon as
 * the window is shown, so callers must read these fields later.
 */
package nx.em;

import java.awt.ComponentOrientation;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class SelectDefaultPinnedObjects {

	/**
	 * Three choices; the field below starts at NX_MASTER_IO until a button changes it.
	 */
	public static enum PinnedOptions {TAGGED_OBJECTS, NX_MASTER_IO, ALL_NX_IO};
	public PinnedOptions pinnedOptions = PinnedOptions.NX_MASTER_IO;
	/**
	 * Only the Ok button sets this to true, and nothing here sets it back to false. Closing the
	 * window another way leaves it unchanged, even though a clicked option is already stored.
	 */
	public boolean selectionChanged = false;

	/**
	 * The holder class is initialised on first use, so the JVM creates exactly one instance,
	 * lazily.
	 */
	public static SelectDefaultPinnedObjects getInstance() {
		return SelectDefaultPinnedObjectsHolder.INSTANCE;
	}
	
	private static class SelectDefaultPinnedObjectsHolder {
		private static final SelectDefaultPinnedObjects INSTANCE = new SelectDefaultPinnedObjects();
	}
	
	private SelectDefaultPinnedObjects() {
		
	}
	
	public void initializeDefaultPinnedObjects() {
		
		JFrame frame = new JFrame("Default pinned objects");
		
		JRadioButton pinTaggedObjects = new JRadioButton("Pin tagged objects only");
		// Falls back to TAGGED_OBJECTS so that one button always starts selected.
		if (pinnedOptions == null) {
			pinnedOptions = PinnedOptions.TAGGED_OBJECTS;
		}
		if (pinnedOptions == PinnedOptions.TAGGED_OBJECTS) {
			pinTaggedObjects.setSelected(true);
		}
		pinTaggedObjects.addActionListener(evt -> pinnedOptions = PinnedOptions.TAGGED_OBJECTS);
		
		JRadioButton pinMasterNxIO = new JRadioButton("Pin master NX I/O");
		if (pinnedOptions == PinnedOptions.NX_MASTER_IO) {
			pinMasterNxIO.setSelected(true);
		}
		pinMasterNxIO.addActionListener(evt -> pinnedOptions = PinnedOptions.NX_MASTER_IO);

		JRadioButton pinAllIO = new JRadioButton("Pin all I/O");
		if (pinnedOptions == PinnedOptions.ALL_NX_IO) {
			pinAllIO.setSelected(true);
		}
		pinAllIO.addActionListener(evt -> pinnedOptions = PinnedOptions.ALL_NX_IO);

		// Grouping makes the buttons mutually exclusive, so clicking one clears the others.
		ButtonGroup group = new ButtonGroup();
		group.add(pinTaggedObjects);
		group.add(pinMasterNxIO);
		group.add(pinAllIO);
		
		JPanel radioPanel = new JPanel(new GridLayout(0, 1));
		radioPanel.add(pinTaggedObjects);
		radioPanel.add(pinMasterNxIO);
		radioPanel.add(pinAllIO);

		JButton okButton = new JButton("Ok");
		okButton.addActionListener(evt -> {
			selectionChanged = true;
			frame.dispose();
		});
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		
		panel.add(new JLabel("Select default pinned NX-db objects"));
		panel.add(radioPanel);
		panel.add(okButton);
		
		frame.add(panel);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setLocationByPlatform(true);
		frame.setSize(400, 200);
		frame.setResizable(false);
		
		 try {
		        // This changes the look and feel for the whole application, not just this frame.
		        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException e) {
		        System.err.println("Unsupported look and feel.");
		    }
		SwingUtilities.updateComponentTreeUI(frame); // the components were made before the look was set

		// The frame is not modal, so this call returns at once.
		frame.setVisible(true);
	}
}
