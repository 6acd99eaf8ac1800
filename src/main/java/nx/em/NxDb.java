/*
 * Holds the in-memory table of every emulated controller object as eleven fixed-size groups of
 * NxObject: hardware I/O, EEPROM setpoints and RAM registers, shared through one eagerly created
 * singleton. read and write address an object by a type code and a 0-based index that checkRanges
 * validates. Setpoint groups pass through to XeepromEmulator on every read and write, and binary
 * outputs also drive NxPLC relays. The pin methods take 1-based numbers and mark which objects a
 * view shows: initializeViewTable chooses the pinned set, then updateViewTable appends one row per
 * pinned object to a Swing table model. saveToFile writes every object, pinned or not, as one text
 * line between start and end markers.
 */
package nx.em;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.swing.table.DefaultTableModel;

public class NxDb {
	/**
	 * Created when the class initializes, so every caller of getInstance shares these same arrays.
	 */
	private static NxDb instance = new NxDb();

	/**
	 * Emulated EEPROM backing the df, di and db groups; read and write fetch it again if this
	 * field is null.
	 */
	XeepromEmulator xee = XeepromEmulator.getInstance();
	/**
	 * Group sizes here must match the bounds in checkRanges and every loop in this class; the
	 * constructor fills each element.
	 */
	public  NxObject[]	ai = new NxObject[40];
	public  NxObject[]	ao = new NxObject[10];
	public  NxObject[]	bi = new NxObject[40];
	public  NxObject[]	bo = new NxObject[60];
	public  NxObject[]	df	= new NxObject[100];
	public  NxObject[]	di	= new NxObject[100];
	public  NxObject[]	db	= new NxObject[100];
	public  NxObject[]	rb	= new NxObject[255];
	public  NxObject[]	rf	= new NxObject[255];
	public  NxObject[]	tm	= new NxObject[16];
	public  NxObject[]	rm	= new NxObject[255];

	/**
	 * Gives each object its group's I/O type label, which updateViewTable and saveToFile later
	 * print as the first column; the println calls only report the group sizes.
	 */
	private NxDb(){
		for(int i=0; i<40; i++) {
			ai[i] = new NxObject();
			ai[i].setIoType("Hardware I/O");
		}
		for(int i=0; i<40; i++) {
			bi[i] = new NxObject();
			bi[i].setIoType("Hardware I/O");
		}
		for(int i=0; i<10; i++) {
			ao[i] = new NxObject();
			ao[i].setIoType("Hardware I/O");
		}
		for(int i=0; i<60; i++) {
			bo[i] = new NxObject();
			bo[i].setIoType("Hardware I/O");
		}
		for(int i=0; i<100; i++) {
			df[i] = new NxObject();
			df[i].setIoType("Eeprom setpoint");
		}
		for(int i=0; i<100; i++) {
			di[i] = new NxObject();
			di[i].setIoType("Eeprom setpoint");
		}
		for(int i=0; i<100; i++) {
			db[i] = new NxObject();
			db[i].setIoType("Eeprom setpoint");
		}
		for(int i=0; i<255; i++) {
			rb[i] = new NxObject();
			rb[i].setIoType("RAM register");
		}
		for(int i=0; i<255; i++) {
			rf[i] = new NxObject();
			rf[i].setIoType("RAM register");
		}
		for(int i=0; i<16; i++) {
			tm[i] = new NxObject();
			tm[i].setIoType("RAM register");
		}
		for(int i=0; i<255; i++) {
			rm[i] = new NxObject();
			rm[i].setIoType("RAM register");
		}
		System.out.println("Created " + ai.length + " AIs");
		System.out.println("Created " + bi.length + " BIs");
		System.out.println("Created " + ao.length + " AOs");
		System.out.println("Created " + bo.length + " BOs");
		System.out.println("Created " + df.length + " DFs");
		System.out.println("Created " + di.length + " DIs");
		System.out.println("Created " + db.length + " DBs");
		System.out.println("Created " + rb.length + " RBs");
		System.out.println("Created " + rf.length + " RFs");
		System.out.println("Created " + tm.length + " TMs");
		System.out.println("Created " + rm.length + " RMs");
	}

	/**
	 * Prints a line on every call, so frequent lookups fill the console; the returned instance
	 * never changes.
	 */
	public static NxDb getInstance() {
		System.out.println("NXdb reurned instance");
		return instance;
	}

	/**
	 * Zeroes the current value of each RAM register group (rb, rf, tm, rm); pinned flags, tags and
	 * overrides are left as they are, and hardware and setpoint groups are untouched.
	 */
	public void resetRamVariables() {

		for(int i=0; i<255; i++) {
			rb[i].setCurrValue(0.0f);
		}
		for(int i=0; i<255; i++) {
			rf[i].setCurrValue(0.0f);
		}
		for(int i=0; i<16; i++) {
			tm[i].setCurrValue(0.0f);
		}
		for(int i=0; i<255; i++) {
			rm[i].setCurrValue(0.0f);
		}
	}

	// Reset all hardware IO values and clear their overrides
	public void resetHWioVariables() {
		// Values are set directly on the objects, so unlike write this does not call
		// NxPLC.setRelay for the binary outputs; setpoint groups are not touched.
		for(int i=0; i<40; i++) {
			ai[i].setCurrValue(0.0f);
			ai[i].setOverride(false);
		}
		for(int i=0; i<40; i++) {
			bi[i].setCurrValue(0.0f);
			bi[i].setOverride(false);
		}
		for(int i=0; i<10; i++) {
			ao[i].setCurrValue(0.0f);
			ao[i].setOverride(false);
		}
		for(int i=0; i<60; i++) {
			bo[i].setCurrValue(0.0f);
			bo[i].setOverride(false);
		}
	}


	// objNum is 1-based here
	public void setObjectPinned(int type, int objNum, boolean val) {
		// Rejects 0 and negatives before the shift to a 0-based index; e.g. objNum 1 pins ai[0],
		// which updateViewTable shows as AI-1.
		if (objNum <= 0) return;
		objNum--;

		if(!checkRanges(type, objNum))	return ;

		// checkRanges also accepts OBJECT_TYPE_SCHED below 254, but no array backs it, so that
		// type falls to default and nothing changes; the DW code maps onto the di array.
		NxObjectTypes region = NxObjectTypes.valueOf(type);

		switch(region) {
		case OBJECT_TYPE_AI:
			ai[objNum].pinned = val;
			break;
		case OBJECT_TYPE_BI:
			bi[objNum].pinned = val;
			break;
		case OBJECT_TYPE_AO:
			ao[objNum].pinned = val;
			break;
		case OBJECT_TYPE_BO:
			bo[objNum].pinned = val;
			break;
		case OBJECT_TYPE_DF:
			df[objNum].pinned = val;
			break;
		case OBJECT_TYPE_DW:
			di[objNum].pinned = val;
			break;
		case OBJECT_TYPE_DB:
			db[objNum].pinned = val;
			break;
		case OBJECT_TYPE_RES_BIT:
			rb[objNum].pinned = val;
			break;
		case OBJECT_TYPE_RES_FLT:
			rf[objNum].pinned = val;
			break;
		case OBJECT_TYPE_TMR_STAT:
			tm[objNum].pinned = val;
			break;

		case OBJECT_TYPE_RMT_PT:
			rm[objNum].pinned = val;
			break;
		default:
			break;
		}

	}

	public boolean isObjectPinned(int type, int objNum) {
		// Unlike setObjectPinned there is no early return for 0; objNum 0 becomes -1, which
		// checkRanges rejects, giving false.
		objNum--;

		if(!checkRanges(type, objNum))	return false;

		NxObjectTypes region = NxObjectTypes.valueOf(type);

		switch(region) {
		case OBJECT_TYPE_AI:
			return ai[objNum].pinned;
		case OBJECT_TYPE_BI:
			return bi[objNum].pinned;
		case OBJECT_TYPE_AO:
			return ao[objNum].pinned;
		case OBJECT_TYPE_BO:
			return bo[objNum].pinned;
		case OBJECT_TYPE_DF:
			return df[objNum].pinned;
		case OBJECT_TYPE_DW:
			return di[objNum].pinned;
		case OBJECT_TYPE_DB:
			return db[objNum].pinned;
		case OBJECT_TYPE_RES_BIT:
			return rb[objNum].pinned;
		case OBJECT_TYPE_RES_FLT:
			return rf[objNum].pinned;
		case OBJECT_TYPE_TMR_STAT:
			return tm[objNum].pinned;

		case OBJECT_TYPE_RMT_PT:
			return rm[objNum].pinned;
		default:
			break;
		}

		return false;
	}


	/**
	 * Takes a 0-based index and accepts it only when it is below the size of that type's array,
	 * e.g. AO accepts 0 to 9; types without a case return false.
	 */
	public boolean checkRanges(int type, int objNum) {
		NxObjectTypes region = NxObjectTypes.valueOf(type);
		switch(region) {
		case OBJECT_TYPE_AI:
			if (objNum >= 0 && objNum < 40)	return true;
			break;
		case OBJECT_TYPE_BI:
			if (objNum >= 0 && objNum < 40)	return true;
			break;
		case OBJECT_TYPE_AO:
			if (objNum >= 0 && objNum < 10)	return true;
			break;
		case OBJECT_TYPE_BO:
			if (objNum >= 0 && objNum < 60)	return true;
			break;
		case OBJECT_TYPE_DF:
			if (objNum >= 0 && objNum < 100)	return true;
			break;
		case OBJECT_TYPE_DW:
			if (objNum >= 0 && objNum < 100)	return true;
			break;
		case OBJECT_TYPE_DB:
			if (objNum >= 0 && objNum < 100)	return true;
			break;
		case OBJECT_TYPE_RES_BIT:
			if (objNum >= 0 && objNum < 255)	return true;
			break;
		case OBJECT_TYPE_RES_FLT:
			if (objNum >= 0 && objNum < 255)	return true;
			break;
		case OBJECT_TYPE_TMR_STAT:
			if (objNum >= 0 && objNum < 16)	return true;
			break;
		case OBJECT_TYPE_RMT_PT:
			if (objNum >= 0 && objNum < 255) return true;
			break;
		// This type has no array in this class, so read returns 0.0 and write returns false for it
		// even when this check passes.
		case OBJECT_TYPE_SCHED:
			if (objNum >= 0 && objNum < 254) return true;
			break;
		default:
			break;
		}
		return false;
	}


	/**
	 * Works on 1-based numbers by passing them unchanged to the 0-based checkRanges: with AO's ten
	 * objects, 9 gives 10, while 10 is rejected and stays 10, so stepping stops at the last valid
	 * number; an unknown type also comes back unchanged.
	 */
	public int nextObject(int type, int objNum) {

		// a 1-based objNum that is a valid 0-based index has a successor
		if(checkRanges(type, objNum))	return objNum+1;
		return objNum;
	}


	/**
	 * Steps a 1-based number down and stops at 1 whatever the type, so 1 stays 1 and 0 or
	 * negatives come back unchanged.
	 */
	public int previousObject(int type, int objNum) {
		if(objNum > 1)	return objNum-1;
		return objNum;
	}


	/**
	 * Clears every pinned flag first, so the chosen option fully replaces the previous pinned set
	 * rather than adding to it.
	 */
	public void  initializeViewTable(SelectDefaultPinnedObjects.PinnedOptions pinnedOptions) {
		int i;

		for(i=0; i<40; i++) {
			ai[i].pinned = false;
		}
		for(i=0; i<40; i++) {
			bi[i].pinned = false;
		}
		for(i=0; i<10; i++) {
			ao[i].pinned = false;
		}
		for(i=0; i<60; i++) {
			bo[i].pinned = false;
		}
		for(i=0; i<100; i++) {
			df[i].pinned = false;
		}
		for(i=0; i<100; i++) {
			di[i].pinned = false;
		}
		for(i=0; i<100; i++) {
			db[i].pinned = false;
		}
		for(i=0; i<255; i++) {
			rb[i].pinned = false;
		}
		for(i=0; i<255; i++) {
			rf[i].pinned = false;
		}
		for(i=0; i<16; i++) {
			tm[i].pinned = false;
		}
		for(i=0; i<255; i++) {
			rm[i].pinned = false;
		}

		switch(pinnedOptions) {

		// Pins any object whose tag is not empty, across all eleven groups.
		case TAGGED_OBJECTS:
			for(i=0; i<40; i++) {
				if(!ai[i].getTag().equals("")) ai[i].pinned = true;
			}
			for(i=0; i<40; i++) {
				if(!bi[i].getTag().equals("")) bi[i].pinned = true;
			}
			for(i=0; i<10; i++) {
				if(!ao[i].getTag().equals("")) ao[i].pinned = true;
			}
			for(i=0; i<60; i++) {
				if(!bo[i].getTag().equals("")) bo[i].pinned = true;
			}
			for(i=0; i<100; i++) {
				if(!df[i].getTag().equals("")) df[i].pinned = true;
			}
			for(i=0; i<100; i++) {
				if(!di[i].getTag().equals("")) di[i].pinned = true;
			}
			for(i=0; i<100; i++) {
				if(!db[i].getTag().equals("")) db[i].pinned = true;
			}
			for(i=0; i<255; i++) {
				if(!rb[i].getTag().equals("")) rb[i].pinned = true;
			}
			for(i=0; i<255; i++) {
				if(!rf[i].getTag().equals("")) rf[i].pinned = true;
			}
			for(i=0; i<16; i++) {
				if(!tm[i].getTag().equals("")) tm[i].pinned = true;
			}
			for(i=0; i<255; i++) {
				if(!rm[i].getTag().equals("")) rm[i].pinned = true;
			}
			break;

		// Pins all 150 hardware objects (40 AI, 40 BI, 10 AO, 60 BO) and nothing else.
		case ALL_NX_IO:
			for(i=0; i<40; i++) {
				ai[i].pinned = true;
			}
			for(i=0; i<40; i++) {
				bi[i].pinned = true;
			}
			for(i=0; i<10; i++) {
				ao[i].pinned = true;
			}
			for(i=0; i<60; i++) {
				bo[i].pinned = true;
			}
			break;

		// Any other option pins a fixed starter set: seven RAM bits at 0-based indices 36 to 38,
		// 248 and 250 to 252 (shown as RES_BIT-37 and so on), plus the first 8 AI, 8 BI, 2 AO and
		// 8 BO.
		default:
			rb[36].pinned = true;
			rb[37].pinned = true;
			rb[38].pinned = true;
			// Descriptions are filled in only where the tag is empty, so a user's own tag is kept;
			// these tags stay on the objects and later appear in saveToFile output and in a
			// TAGGED_OBJECTS selection.
			if(rb[36].getTag().equals(""))	rb[36].setTag("One second fixed timer");
			if(rb[37].getTag().equals(""))	rb[37].setTag("Two seconds fixed timer");
			if(rb[38].getTag().equals(""))	rb[38].setTag("Four seconds fixed timer");
			rb[248].pinned = true;
			if(rb[248].getTag().equals(""))	rb[248].setTag("One minute fixed timer");

			rb[250].pinned = true;
			rb[251].pinned = true;
			rb[252].pinned = true;
			if(rb[250].getTag().equals(""))	rb[250].setTag("Power on +1 second");
			if(rb[251].getTag().equals(""))	rb[251].setTag("Power on +5 seconds");
			if(rb[252].getTag().equals(""))	rb[252].setTag("Power on +10 seconds");

			for(i=0; i<8; i++) {
				ai[i].pinned = true;
			}
			for(i=0; i<8; i++) {
				bi[i].pinned = true;
			}
			for(i=0; i<2; i++) {
				ao[i].pinned = true;
			}
			for(i=0; i<8; i++) {
				bo[i].pinned = true;
			}

			break;
		}
	}


	/**
	 * Only appends rows, so the caller must clear the model first or each pinned object is listed
	 * again; rows follow the fixed group order below and, within a group, index order.
	 */
	public void updateViewTable(DefaultTableModel dtm) {

		for(int i=0; i<40; i++) {
			if(ai[i].pinned)	{
				// Hardware rows carry a fifth column with the override flag, while rows for the
				// other groups have four; names use i+1, so ai[0] shows as AI-1.
				dtm.addRow(new Object[] {ai[i].getIoType(), "AI-"+(i+1), ai[i].getTag(), ai[i].getCurrValue(), ai[i].isOverride()});
			}
		}
		for(int i=0; i<40; i++) {
			if(bi[i].pinned)	{
				dtm.addRow(new Object[] {bi[i].getIoType(), "BI-"+(i+1), bi[i].getTag(), bi[i].getCurrValue(), bi[i].isOverride()});
			}
		}
		for(int i=0; i<10; i++) {
			if(ao[i].pinned)	{
				dtm.addRow(new Object[] {ao[i].getIoType(), "AO-"+(i+1), ao[i].getTag(), ao[i].getCurrValue(), ao[i].isOverride()});
			}
		}
		for(int i=0; i<60; i++) {
			if(bo[i].pinned)	{
				dtm.addRow(new Object[] {bo[i].getIoType(), "BO-"+(i+1), bo[i].getTag(), bo[i].getCurrValue(), bo[i].isOverride()});
			}
		}
		for(int i=0; i<100; i++) {
			if(df[i].pinned)	{
				// Setpoint rows show the cached value; this loop does not read the EEPROM, so the
				// value is whatever the last read or write left.
				dtm.addRow(new Object[] {df[i].getIoType(), "ADF-"+(i+1), df[i].getTag(), df[i].getCurrValue()});
			}
		}
		for(int i=0; i<100; i++) {
			if(di[i].pinned)	{
				dtm.addRow(new Object[] {di[i].getIoType(), "ADI-"+(i+1), di[i].getTag(), di[i].getCurrValue()});
			}
		}
		for(int i=0; i<100; i++) {
			if(db[i].pinned)	{
				dtm.addRow(new Object[] {db[i].getIoType(), "ADB-"+(i+1), db[i].getTag(), db[i].getCurrValue()});
			}
		}

		for(int i=0; i<255; i++) {
			if(rb[i].pinned)	{
				dtm.addRow(new Object[] {rb[i].getIoType(), "RES_BIT-"+(i+1), rb[i].getTag(), rb[i].getCurrValue()});
			}
		}
		for(int i=0; i<255; i++) {
			if(rf[i].pinned)	{
				dtm.addRow(new Object[] {rf[i].getIoType(), "RES_FLT-"+(i+1), rf[i].getTag(), rf[i].getCurrValue()});
			}
		}
		for(int i=0; i<16; i++) {
			if(tm[i].pinned)	{
				dtm.addRow(new Object[] {tm[i].getIoType(), "TMR-"+(i+1), tm[i].getTag(), tm[i].getCurrValue()});
			}
		}
		for(int i=0; i<255; i++) {
			if(rm[i].pinned)	{
				dtm.addRow(new Object[] {rm[i].getIoType(), "RMT-"+(i+1), rm[i].getTag(), rm[i].getCurrValue()});
			}
		}
	}

	/**
	 * Writes every object, pinned or not: 1231 object lines between the start and end markers, in
	 * the same group order as updateViewTable. The writer is neither flushed nor closed here, and
	 * an IOException stops the output partway.
	 */
	public void saveToFile(BufferedWriter	writer) throws IOException {
		writer.write("<NX-DB>\n");
		for(int i=0; i<40; i++) {

			// Each line is code, 1-based number, pinned flag, I/O type, value and tag, e.g. ai[0]
			// pinned with tag Pump gives AI,1,true,Hardware I/O,<value>,LAB:[Pump]:; the tag is
			// written as is, so commas or brackets inside it land in the line unchanged, and
			// override state is not saved.
			writer.write("AI," + (i+1)+ "," + ai[i].pinned + "," + ai[i].getIoType() + ","  + ai[i].getCurrValue()
					+ ",LAB:[" + ai[i].getTag() + "]" + ":\n");
		}
		for(int i=0; i<40; i++) {
			writer.write("BI," + (i+1)+ "," + bi[i].pinned + "," + bi[i].getIoType() + ","  + bi[i].getCurrValue()
					+ ",LAB:[" + bi[i].getTag() + "]" + ":\n");
		}
		for(int i=0; i<10; i++) {
			writer.write("AO," + (i+1)+ "," + ao[i].pinned + "," + ao[i].getIoType() + ","  + ao[i].getCurrValue()
					+ ",LAB:[" + ao[i].getTag() + "]" + ":\n");
		}
		for(int i=0; i<60; i++) {
			writer.write("BO," + (i+1)+ "," + bo[i].pinned + "," + bo[i].getIoType() + ","  + bo[i].getCurrValue()
					+ ",LAB:[" + bo[i].getTag() + "]" + ":\n");
		}
		for(int i=0; i<100; i++) {
			writer.write("DF," + (i+1)+ "," + df[i].pinned + "," + df[i].getIoType() + ","  + df[i].getCurrValue()
					+ ",LAB:[" + df[i].getTag() + "]" + ":\n");
		}
		for(int i=0; i<100; i++) {
			writer.write("DI," + (i+1)+ "," + di[i].pinned + "," + di[i].getIoType() + ","  + di[i].getCurrValue()
					+ ",LAB:[" + di[i].getTag() + "]" + ":\n");
		}
		for(int i=0; i<100; i++) {
			writer.write("DB," + (i+1)+ "," + db[i].pinned + "," + db[i].getIoType() + ","  + db[i].getCurrValue()
					+ ",LAB:[" + db[i].getTag() + "]" + ":\n");
		}

		for(int i=0; i<255; i++) {
			writer.write("RB," + (i+1)+ "," + rb[i].pinned + "," + rb[i].getIoType() + ","  + rb[i].getCurrValue()
					+ ",LAB:[" + rb[i].getTag() + "]" + ":\n");
		}
		for(int i=0; i<255; i++) {
			writer.write("RF," + (i+1)+ "," + rf[i].pinned + "," + rf[i].getIoType() + ","  + rf[i].getCurrValue()
					+ ",LAB:[" + rf[i].getTag() + "]" + ":\n");
		}
		for(int i=0; i<16; i++) {
			writer.write("TM," + (i+1)+ "," + tm[i].pinned + "," + tm[i].getIoType() + ","  + tm[i].getCurrValue()
					+ ",LAB:[" + tm[i].getTag() + "]" + ":\n");
		}
		for(int i=0; i<255; i++) {
			writer.write("RM," + (i+1)+ "," + rm[i].pinned + "," + rm[i].getIoType() + ","  + rm[i].getCurrValue()
					+ ",LAB:[" + rm[i].getTag() + "]" + ":\n");
		}
		writer.write("</NX-DB>\n");
	}

	// common read for any object
	public float read(int type, int objNum) {
		// objNum is 0-based here, unlike the pin methods; an invalid index or type reads as 0.0,
		// which a caller cannot tell apart from a real zero.
		if (xee == null) 	xee = XeepromEmulator.getInstance();
		if(!checkRanges(type, objNum))	return 0.0f;

		float fVal = 0.0f;
		NxObjectTypes region = NxObjectTypes.valueOf(type);

		// Hardware and RAM groups return only the cached value last set by write or the reset
		// methods.
		switch(region) {
		case OBJECT_TYPE_AI:
			if (objNum >= 40) {
				break;
			}
			return ai[objNum].getCurrValue();

		case OBJECT_TYPE_BI:
			if (objNum >= 40) {
				break;
			}
			return bi[objNum].getCurrValue();

		case OBJECT_TYPE_AO:
			if (objNum >= 10) {
				break;
			}

			return ao[objNum].getCurrValue();

		case OBJECT_TYPE_BO:
			if (objNum >= 60) {
				break;
			}

			return bo[objNum].getCurrValue();

		case OBJECT_TYPE_DF:
			if (objNum  >= 100) {
				break;
			}

			// Setpoint reads always go to the emulated EEPROM and refresh the cached object value,
			// so updateViewTable and saveToFile see the last value read.
			fVal = xee.readADF(objNum);
			// One-millisecond pauses bracket the cache update; an interrupt during either sleep
			// sets the thread's interrupt flag again and the read still completes.
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			this.df[objNum].setCurrValue(fVal);

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return this.df[objNum].getCurrValue();

		case OBJECT_TYPE_DW:
			if (objNum  >= 100) {
				break;
			}

			fVal = xee.readADI(objNum);
			this.di[objNum].setCurrValue(fVal);
			return this.di[objNum].getCurrValue();

		case OBJECT_TYPE_DB:
			if (objNum >= 100) {
				break;
			}
			fVal = xee.readADB(objNum);
			this.db[objNum].setCurrValue(fVal);
			return this.db[objNum].getCurrValue();

		case OBJECT_TYPE_RES_BIT:
			if (objNum >= 255) {
				break;
			}
			return rb[objNum].getCurrValue();

		case OBJECT_TYPE_RES_FLT:
			if (objNum  >= 255) {
				break;
			}
			return rf[objNum].getCurrValue();

		case OBJECT_TYPE_TMR_STAT:
			if (objNum >= 16) {
				break;
			}
			return tm[objNum].getCurrValue();

		case OBJECT_TYPE_RMT_PT:
			if (objNum  >= 255) {
				break;
			}
			return rm[objNum].getCurrValue();
		default:
			break;
		}
		return 0.0f;

	}
	/**
	 * Returns false for an invalid index or type and for an overridden hardware object, and true
	 * for every accepted write; override is checked only on the four hardware groups, so setpoints
	 * and RAM registers are always written.
	 */
	public boolean write(int type, int objNum, float fVal) {
		if (xee == null) 	xee = XeepromEmulator.getInstance();

		if(!checkRanges(type, objNum))	return false;

		NxObjectTypes region = NxObjectTypes.valueOf(type);

		switch(region) {
		case OBJECT_TYPE_AI:
			if (objNum >= 40) {
				break;
			}
			// An overridden input keeps its value and the call reports false.
			if(ai[objNum].isOverride())	return false;
			ai[objNum].setCurrValue(fVal);

			break;

		case OBJECT_TYPE_BI:
			if (objNum >= 40) {
				break;
			}

			if(bi[objNum].isOverride())	return false;
			// Binary objects store only 0 or 1: any nonzero value, e.g. 0.5 or -3, becomes 1.0.
			if(fVal != 0.0f)	fVal = 1.0f;
			bi[objNum].setCurrValue(fVal);

			break;

		case OBJECT_TYPE_AO:
			if (objNum >= 10) {
				break;
			}

			if(ao[objNum].isOverride())	return false;
			ao[objNum].setCurrValue(fVal);
			break;

		case OBJECT_TYPE_BO:
			if (objNum >= 60) {
				break;
			}
			// Normalization comes before the override check, but an overridden output still
			// returns before anything is stored or sent.
			if(fVal != 0.0f)	fVal = 1.0f;

			// an overridden output keeps its value
			if(bo[objNum].isOverride())	return false;
			bo[objNum].setCurrValue(fVal);
			// After the object is updated, the relay with the same 0-based number is set to 0 or
			// 1, e.g. write(type, 3, 2.5f) stores 1.0 in bo[3] and calls setRelay(3, 1).
			NxPLC nxPlc = NxPLC.getInstance();
			nxPlc.setRelay((short)objNum, (int)fVal);

			break;

		case OBJECT_TYPE_DF:
			if (objNum  >= 100) {
				break;
			}
			// The cache is updated before the EEPROM write, so both hold the same float.
			df[objNum].setCurrValue(fVal);
			xee.writeADF(objNum, fVal);
			break;

		case OBJECT_TYPE_DW:
			if (objNum  >= 100) {
				break;
			}

			// The cache keeps the float while the EEPROM gets it truncated toward zero, e.g. 3.9
			// is kept as 3.9 here but stored as 3, and -2.7 becomes -2; the next read replaces the
			// cache with the EEPROM value.
			di[objNum].setCurrValue(fVal);
			xee.writeADI(objNum, (int)fVal);
			break;

		case OBJECT_TYPE_DB:
			if (objNum >= 100) {
				break;
			}

			// Same as DW: the emulator receives (int)fVal while the cache holds the original float
			// until the next read.
			db[objNum].setCurrValue(fVal);
			xee.writeADB(objNum, (int)fVal);
			break;

		case OBJECT_TYPE_RES_BIT:
			if (objNum >= 255) {
				break;
			}
			// RAM bits are normalized to 0 or 1 like BI, but have no override check.
			if(fVal != 0.0f)	fVal = 1.0f;

			rb[objNum].setCurrValue(fVal);
			break;

		case OBJECT_TYPE_RES_FLT:
			if (objNum >= 255) {
				break;
			}
			rf[objNum].setCurrValue(fVal);
			break;

		case OBJECT_TYPE_TMR_STAT:
			if (objNum >= 16) {
				break;
			}
			tm[objNum].setCurrValue(fVal);
			break;

		case OBJECT_TYPE_RMT_PT:
			if (objNum >= 255) {
				break;
			}
			rm[objNum].setCurrValue(fVal);
			break;

		// Types that checkRanges accepts but that have no case here, such as OBJECT_TYPE_SCHED,
		// end up here and report false.
		default:
			return false;
		}

		return true;
	}
}
