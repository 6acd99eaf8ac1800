package nx.em;

/* Base class for all the inputs and outputs BI, BO, AI, AO */

public class NxObject {

	private boolean override = false;
	private boolean overrideL = false;		// saved false state to determine if it was set true (transition)

	public int status = 0; // bit field of status flags
	public float currValue = 0; // value of the current state

	private String tag = ""; // id/name/tag of the object
	private String ioType = "?"; // type of the object: "AI"

	public boolean pinned = false; // is set true when a user defined property changes its value

	public boolean isOverride() {
		return override;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public boolean isOverrideL() {
		return overrideL;
	}

	public void setOverrideL(boolean overrideL) {
		this.overrideL = overrideL;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	// value of the current state
	public float getCurrValue() {
		return currValue;
	}

	public void setCurrValue(float currValue) {
		this.currValue = currValue;
	}

	// id/name/tag of the object
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	// type of the object: "AI"
	public String getIoType() {
		return ioType;
	}

	public void setIoType(String ioType) {
		this.ioType = ioType;
	}

	// AI status flag bit-positions (offsets)

	static final int AI_Status = 2; // (0) not a bit. 2 bits define the basic status
	/**
	 * AI_Status (2) is a bit count, not a mask, and equals AI_OverrideActive by value. The masks
	 * are bit 0 (reliability) and bit 1 (override).
	 */
	static final int AI_ReliableUnrel = 1;
	static final int AI_OverrideActive = 2;
	static final int AI_OR = 4; // ALARM
	static final int AI_UR = 8; // TROUBLE
	/**
	 * Bits 4-6 hold a 3-bit code, so compare (status & AI_COSStatus) with a code rather than
	 * testing single bits. Example: AI_HW = 20*4 = 0x50, which is 101b in bits 4-6.
	 */
	static final int AI_COSStatus = (0x1C * 4); // (0x70) not a bit. 3 bits define the reason of the current status
	static final int AI_TRB = (4 * 4); // RELIABILITY 001b Input is in trouble (By configuration)
	static final int AI_LW = (12 * 4); // LW 011b Low Warning 0 - 20mA
	static final int AI_LA = (16 * 4); // LA 100b Low Alarm 0 - 20mA
	static final int AI_HW = (20 * 4); // HW 101b High warning 0 - 20mA
	static final int AI_HA = (24 * 4); // HA 110b High Alarm 0 - 20mA

	// BI status flag bit-positions (offsets)

	static final int BI_Status = 2; // (0) not a bit. 2 bits define the basic status
	static final int BI_ReliableUnrel = 1;
	static final int BI_OverrideActive = 2;
	/**
	 * Unlike the AI reason codes, these are independent single-bit flags in bits 4, 5 and 6.
	 */
	static final int BI_NormalAlarm = 16;
	static final int BI_NormalTrouble = 32;
	static final int BI_CurrentState = 64;

	// AO status offset

	static final int AO_Status = 2; // (0) not a bit. 2 bits define the basic status
	static final int AO_ReliableUnrel = 1;
	static final int AO_OverrideActive = 2;
	static final int AO_SaturatedHigh = 4;
	static final int AO_SaturatedLow = 8;

	// BO status offset

	static final int BO_Status = 2; // (0) not a bit. 2 bits define the basic status
	static final int BO_ReliableUnrel = 1;
	static final int BO_OverrideActive = 2;
	/**
	 * Same bit layout as the BI flags.
	 */
	static final int BO_NormalAlarm = 16;
	static final int BO_NormalTrouble = 32;
	static final int BO_CurrentState = 64;

	// Digital status offset

	static final int Dx_Status = 1; // (0) not a bit. 1 bit defines the basic status
	static final int Dx_ReliableUnrel = 1;
	static final int Dx_OverrideActive = 2;

}
