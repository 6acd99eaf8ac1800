/*
 * Applies a general-command message that forces (override) or releases values of database points
 * and relay outputs. The caller must set subCommand on the shared protocol instance first. This
 * code then decodes the region from hex characters 5–6 and the object number from 7–8 into that
 * same instance. For an override, it reads the value from character 9 as a byte, a 16-bit int or
 * an 8-digit float, depending on the point type. The reply is "A\r" when a case accepts the
 * request and "N01\r" otherwise.
 */
package nx.em;

public class ProtocolOptomuxGeneralCommand {
	
ProtocolOptomux omx = null;
	/**
	 * Reply of the last call, reset to "N01\r" at the start of each message.
	 */
	String acknowledge = "N01\r";
	XeepromEmulator xee;
	NxPLC nxPlc;
	NxDb nxDB;
	
	public ProtocolOptomuxGeneralCommand(ProtocolOptomux omx) {
		this.omx = omx;
		xee = XeepromEmulator.getInstance();   		// Application emulator for xeeprom
		nxPlc = NxPLC.getInstance();
		nxDB = NxDb.getInstance();

	}
	
	String function_GENERAL_COMMAND_MESSAGE(String message) {
		
		omx.region = omx.ASCIItoCHAR(message,5);
		omx.objectNumber = omx.ASCIItoCHAR(message,7);

		float fVal = 0;
		int val = 0;
		
		// Singletons are fetched again here in case the constructor got null, before any point is
		// touched.
		if (xee == null) xee = XeepromEmulator.getInstance();   // Application emulator for xeeprom
		if (nxPlc == null) nxPlc = NxPLC.getInstance();
		if (nxDB == null) nxDB = NxDb.getInstance();
		
		acknowledge = "N01\r";

		NxObjectTypes region = NxObjectTypes.valueOf(omx.region);
		
		if (omx.subCommand == NxDef.MSG_Override) { // forcing values
									
			switch (region) {
				case OBJECT_TYPE_AI:
					fVal = omx.ASCIItoFLOAT(message,9); 

					// Object numbers come from two hex digits (0–255). Numbers below 40 address ai
					// directly, and 40–254 map onto rf with an offset of 40, so 0x2A (42) forces
					// rf[2]. 255 matches neither range and is refused.
					if (omx.objectNumber < 40) {
						nxDB.ai[omx.objectNumber].setCurrValue(fVal);
						nxDB.ai[omx.objectNumber].setOverride(true);
						// Bit 0x02 of status marks the point as overridden; the release branch
						// clears it again.
						nxDB.ai[omx.objectNumber].status |= 0x02;
						acknowledge = "A\r";	
						
					} else if ((omx.objectNumber  >= 40) && (omx.objectNumber < 255)) {
							nxDB.rf[omx.objectNumber-40].setCurrValue(fVal);
							nxDB.rf[omx.objectNumber-40].setOverride(true);	
							acknowledge = "A\r";	
					}
					break;
		
				case OBJECT_TYPE_BI:
					if (omx.objectNumber < 40) {
					   val = omx.ASCIItoCHAR(message,9);
					   // Only the low bit of the byte is kept, so "03" forces 1.
					   val &= 0x01;
					   nxDB.bi[omx.objectNumber].setCurrValue(val);
					   nxDB.bi[omx.objectNumber].setOverride(true);
					   nxDB.bi[omx.objectNumber].status |= 0x02;
					   acknowledge = "A\r";
					}	
					break;
					
					case OBJECT_TYPE_AO:
						fVal = omx.ASCIItoFLOAT(message,9);
						// Numbers 10–49 match neither range and are answered "N01\r".
						if (omx.objectNumber < 10) {
							nxDB.ao[omx.objectNumber].setCurrValue(fVal);
							nxDB.ao[omx.objectNumber].setOverride(true);								
							nxDB.ao[omx.objectNumber].status |= 0x02;
							acknowledge = "A\r";
						} else if ((omx.objectNumber  >= 50) && (omx.objectNumber < 255)) {
							nxDB.rm[omx.objectNumber-50].setCurrValue(fVal);
							nxDB.rm[omx.objectNumber-50].setOverride(true);
							nxDB.rm[omx.objectNumber-50].status |= 0x02;
							acknowledge = "A\r";
						}
						break;
		
					case OBJECT_TYPE_BO:
						if (omx.objectNumber < 60) {
							// Any nonzero byte becomes 1, and the value is added to
							// NxPLC.PRIORITY_OVERRIDE_COMM_OFF, so 0 and 1 give two adjacent
							// priority codes.
							val = (omx.ASCIItoCHAR(message,9) == 0) ? 0 : 1;
							nxPlc.setRelay((short)omx.objectNumber, NxPLC.PRIORITY_OVERRIDE_COMM_OFF + val);
							acknowledge = "A\r";
						}		
						break;
					
					// Acknowledged for any object number. Only below 100, 100–139 and 180–229 is
					// anything written, and only the rm range is marked as overridden.
					case OBJECT_TYPE_DF:
						fVal = omx.ASCIItoFLOAT(message,9);
						if (omx.objectNumber < 100) {
							nxDB.write(NxObjectTypes.OBJECT_TYPE_DF.getValue(), omx.objectNumber, fVal); 
						} else if (omx.objectNumber < 140) {
							nxDB.rf[omx.objectNumber-100].setCurrValue(fVal);
						} else if ((omx.objectNumber  >= 180) && (omx.objectNumber < 230)) {
							nxDB.rm[omx.objectNumber-180].setCurrValue(fVal);	
							nxDB.rm[omx.objectNumber-180].setOverride(true);
						}											
						acknowledge = "A\r";
						break;
				
					case OBJECT_TYPE_DW:
						// Four hex digits, giving 0–65535.
						val = omx.ASCIItoINT(message,9);
						if (omx.objectNumber < 100) {
							nxDB.write(NxObjectTypes.OBJECT_TYPE_DW.getValue(), omx.objectNumber, val); 
						}				
						acknowledge = "A\r";
						break;
					
					case OBJECT_TYPE_DB:
						val = omx.ASCIItoCHAR(message,9);
						if (omx.objectNumber < 100) {
							nxDB.write(NxObjectTypes.OBJECT_TYPE_DB.getValue(), omx.objectNumber, val); 
						} else if (omx.objectNumber < 140) {
						}
						acknowledge = "A\r";
						break;
					
					// These types are acknowledged without any action.
					case OBJECT_TYPE_RES_BIT: acknowledge = "A\r";  break;
					case OBJECT_TYPE_RES_FLT: acknowledge = "A\r";  break;
					case OBJECT_TYPE_TMR_STAT:acknowledge = "A\r";  break;
					case OBJECT_TYPE_RMT_PT:  acknowledge = "A\r";  break;
		
					default:
						acknowledge = "N01\r";
						break;
			} // end switch
							
		} else if (omx.subCommand == NxDef.MSG_Release) { // remove overrides
										
			switch (region) {
				case OBJECT_TYPE_AI:
					if (omx.objectNumber < 40) {
						nxDB.ai[omx.objectNumber].setOverride(false);
						nxDB.ai[omx.objectNumber].status &= ~0x02;
						acknowledge = "A\r";
					}
					break;
				case OBJECT_TYPE_BI: 
					if (omx.objectNumber < 40) {
						nxDB.bi[omx.objectNumber].setOverride(false);
						nxDB.bi[omx.objectNumber].status &= ~0x02;
						acknowledge = "A\r";
					}	
					break;	
				case OBJECT_TYPE_AO:
					if (omx.objectNumber < 10) {
						nxDB.ao[omx.objectNumber].status &= ~0x02;
						nxDB.ao[omx.objectNumber].setOverride(false);
						acknowledge = "A\r";
					} else if ((omx.objectNumber  >= 50) && (omx.objectNumber < 255)) {
						nxDB.rm[omx.objectNumber-50].setOverride(false);
						nxDB.rm[omx.objectNumber-50].status &= ~0x02;
						acknowledge = "A\r";
					}
					break;
					
				case OBJECT_TYPE_BO:
					if (omx.objectNumber < 60) {
						// Release passes a separate priority code rather than a value.
						nxPlc.setRelay((short)omx.objectNumber, NxPLC.PRIORITY_RELEASE_COMM_OVR);// remove the override, regardless
						acknowledge = "A\r";
					}
					break;
					
				// Releases for these types change nothing and are still acknowledged.
				case OBJECT_TYPE_DF:  acknowledge = "A\r";  break;
				case OBJECT_TYPE_DW:  acknowledge = "A\r";  break;
				case OBJECT_TYPE_DB:  acknowledge = "A\r";  break;
				case OBJECT_TYPE_RES_BIT: acknowledge = "A\r";  break;
				case OBJECT_TYPE_RES_FLT: acknowledge = "A\r";  break;
				case OBJECT_TYPE_TMR_STAT:acknowledge = "A\r";  break;
				case OBJECT_TYPE_RMT_PT:  acknowledge = "A\r";  break;				
		
				default:
					acknowledge = "N01\r";
					break;	
			}
		
		}
		return acknowledge;
	}
}
