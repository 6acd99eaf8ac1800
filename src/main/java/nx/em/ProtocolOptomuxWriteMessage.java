package nx.em;

/**
 * ProtocolOptomuxWriteMessage implements the write message to the PLC.
 * 
 *
 */
public class ProtocolOptomuxWriteMessage
{
	ProtocolOptomux omx = null;
	String acknowledge = "N01\r";
	
	XeepromEmulator xee ;
	NxPLC nxPlc ;
	NxDb nxDB ;
	
	
	public ProtocolOptomuxWriteMessage(ProtocolOptomux omx)
	{
		
		this.omx = omx ; // Own the back reference to get the actual reference of the object called in emulator.
		xee = XeepromEmulator.getInstance() ;
		nxPlc = NxPLC.getInstance() ;
		nxDB = NxDb.getInstance() ;
	}
	


	/** 
	 * WRITE message, WRITE_MESSAGE WM
	 * 
	 * @param message
	 * @return
	 */
	String function_WRITE_MESSAGE(String message)  
	{
		acknowledge = "N01\r";


		NxObjectTypes region = NxObjectTypes.valueOf(omx.region);
		
		int val = 0;
		float fVal = 0;
		
		if (xee == null)
			xee = XeepromEmulator.getInstance() ;
		if (nxPlc == null)
			nxPlc = NxPLC.getInstance() ;
		if (nxDB == null)
			nxDB = NxDb.getInstance() ;

		switch(region)
		{
		case OBJECT_TYPE_BO:

			// Numbers 60 and above fall through with N01. An overridden relay is left as it is but
			// still acknowledged with A.
			if (omx.objectNumber < 60)
			{
				if (!nxDB.bo[omx.objectNumber].isOverride())
				{

					// Any non-zero byte at offset 9 means on, so setRelay receives
					// PRIORITY_OPERATE_OFF plus 0 or 1.
					val = (omx.ASCIItoCHAR(message, 9) == 0 ? 0x00 : 0x01) ;     	// Use to update status and value of BO
					
					nxPlc.setRelay((short)omx.objectNumber, NxPLC.PRIORITY_OPERATE_OFF + val);
				}
				acknowledge = "A\r";
			}
			break;

		case OBJECT_TYPE_DF: // WRITE contents into DF hence only write methods

			// The value is parsed before the range test. Numbers 140-179 and 230 and above are
			// parsed, ignored and still acknowledged.
			fVal = omx.ASCIItoFLOAT(message, 7) ;

			if (omx.objectNumber < 100) // Updates DF registers in database
				nxDB.write(NxObjectTypes.OBJECT_TYPE_DF.getValue(), omx.objectNumber, fVal);
			else if (omx.objectNumber < 140) // user defines containing thresholds
				nxDB.rf[omx.objectNumber-100].setCurrValue(fVal);
			else if (omx.objectNumber >= 180 && omx.objectNumber < 230)
				nxDB.rm[omx.objectNumber-180].setCurrValue(fVal);  // unspecified DF registers

			acknowledge = "A\r";
			break;

		case OBJECT_TYPE_TMR_STAT:

			val = omx.ASCIItoINT(message, 7);     // status and value

			// Timer numbers 16 and above are acknowledged without any write.
			if(omx.objectNumber < 16)
				nxDB.write(NxObjectTypes.OBJECT_TYPE_TMR_STAT.getValue(), omx.objectNumber, val);

			acknowledge = "A\r";
			break;

		case OBJECT_TYPE_DW: // Writes data into DW

				val = omx.ASCIItoINT(message, 7);     // value only

				if (omx.objectNumber < 100)
					nxDB.write(NxObjectTypes.OBJECT_TYPE_DW.getValue(), omx.objectNumber, val);
				else if (omx.objectNumber < 116)
					nxDB.write(NxObjectTypes.OBJECT_TYPE_TMR_STAT.getValue(), omx.objectNumber - 100, val); // timers and counters

				acknowledge = "A\r";
			break;

			//======================================
			// Write discrete asynchronous db.
			//======================================

		case OBJECT_TYPE_DB:


			val = omx.ASCIItoCHAR(message, 7);

			// Numbers 100 and above change nothing but are still acknowledged with A.
			if (omx.objectNumber < 100)
			{
				nxDB.write(NxObjectTypes.OBJECT_TYPE_DB.getValue(), omx.objectNumber, val);
			}
			else if (omx.objectNumber < 140)
			{
				// currently not implemented
			}

			acknowledge = "A\r";
			break;

		// Every other region is refused with N01, including AI, BI, AO and reserved registers.
		default: // All other part of the mem map system areas, BE, RMT, RB, etc

			acknowledge = "N01\r";
		}


		return acknowledge;
	}
}
