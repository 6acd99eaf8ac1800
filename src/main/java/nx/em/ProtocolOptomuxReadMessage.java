/*
 * Answers an Optomux read request for one object, using the region, attribute and object number
 * already parsed into the shared ProtocolOptomux instance. It fills that instance's transmit
 * buffer with ASCII-encoded status and value fields, and AddChecksumSlave turns the buffer into
 * the reply string. function_READ_MESSAGE takes each value from the NxDb arrays, the PLC relay
 * state or a fixed constant, chosen by region. For the configuration attribute it first copies
 * region and object number into objApi_type and objApi_objNumber, then calls readObjectAPI, which
 * relies on those fields and on checkDBranges for per-type limits. A rejected request gets
 * "N01\r", or "N10\r" on the object API path.
 */
package nx.em;

/**
 * Handles Optomux read messages.
 */



public class ProtocolOptomuxReadMessage
{



	/**
	 * Back reference shared by every read: the request fields come from it and each reply is
	 * encoded into its transmittBuffer.
	 */
	ProtocolOptomux omx ;
	/**
	 * Reply of the last call; each entry point resets it to "N01\r", so any path that builds no
	 * reply answers with the negative acknowledge.
	 */
	String acknowledge ;

	XeepromEmulator xee ;
	NxPLC nxPlc ;
	NxDb nxDB ;

	/**
	 * Object API selector; only function_READ_MESSAGE sets these, so readObjectAPI and
	 * checkDBranges see whatever the last configuration-attribute request stored here.
	 */
	int objApi_type;
	int objApi_objNumber;


	//======================================
	// Constructor
	//======================================
	public ProtocolOptomuxReadMessage(ProtocolOptomux omx)
	{
		acknowledge = "N01\r" ;

		this.omx = omx ; // Own the back reference to get the actual reference of the object called in emulator.
		xee = XeepromEmulator.getInstance() ;
		nxPlc = NxPLC.getInstance() ;
		nxDB = NxDb.getInstance() ;
	}

	/**
	 * Read Message
	 *
	 * @param message
	 * @return
	 */
	//======================================
	// Function for reading from a database object Eg. AI, BI, RB ...
	//======================================
	String function_READ_MESSAGE(String message)
	{

		acknowledge = "N01\r";

		// Resolved before the attribute test, although only the non-configuration path switches on
		// it.
		NxObjectTypes region = NxObjectTypes.valueOf(omx.region);
		int stat = 0;
		int val = 0;
		float fVal = 0;

		// Falls back to the singletons when a reference is null, so the lookups below never run on
		// a missing instance.
		if (xee == null)
			xee = XeepromEmulator.getInstance();
		if (nxPlc == null)
			nxPlc = NxPLC.getInstance();
		if (nxDB == null)
			nxDB = NxDb.getInstance();

		// The configuration attribute skips the region switch entirely and answers with the longer
		// object API layout.
		if (omx.attribute == NxDef.ATTRIBUTE_CONFIGURATION) // NOTES: object API!
		{
			objApi_type = omx.region ; // This the same as ordinary!
			objApi_objNumber = omx.objectNumber ;

			return readObjectAPI(message) ;
		}

		switch (region) {
		case OBJECT_TYPE_AI: // AI form DB

			if (!nxDB.checkRanges(omx.region, omx.objectNumber)) {
				acknowledge = "N01\r";
				break;
			}

			fVal = nxDB.ai[omx.objectNumber].getCurrValue();
			stat = nxDB.ai[omx.objectNumber].status;

			// Every branch writes status at offset 1 and the value at offset 3. The length passed
			// to AddChecksumSlave follows the value width: 14 after a float, 10 after an int, 8
			// after a char value and 6 for status only.
			omx.CHARtoASCII(omx.transmittBuffer, stat, 1) ; // status
			omx.FLOATtoASCII(omx.transmittBuffer, fVal, 3) ;   // value

			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 14);

			break;

		case OBJECT_TYPE_BI: // BI form DB

			if (!nxDB.checkRanges(omx.region, omx.objectNumber)) {
				acknowledge = "N01\r";
				break;
			}

			// Bit 0x40 means on only when the value is exactly 1.0f, and 0x02 is added for an
			// override. For example, an overridden BI reading 1.0 reports 0x42.
			stat = (nxDB.bi[omx.objectNumber].getCurrValue() == 1.0f) ? 0x40 : 0x00; // value AND status

			if (nxDB.bi[omx.objectNumber].isOverride())
				stat += 0x02;

			omx.CHARtoASCII(omx.transmittBuffer, stat, 1) ; // status
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 6);

			break;

		case OBJECT_TYPE_AO: // AO from DB

			if (!nxDB.checkRanges(omx.region, omx.objectNumber))
			{
				acknowledge = "N01\r";
				break;
			}

			stat = nxDB.ao[omx.objectNumber].getStatus();                 // status only
			fVal = nxDB.ao[omx.objectNumber].getCurrValue();              // value

			omx.CHARtoASCII(omx.transmittBuffer, stat, 1) ; // status
			omx.FLOATtoASCII(omx.transmittBuffer, fVal, 3) ;   // value

			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 14);

			break;

		case OBJECT_TYPE_BO: // BO form DB object

			if (!nxDB.checkRanges(omx.region, omx.objectNumber))
			{
				acknowledge = "N01\r";
				break;
			}

			stat = nxDB.bo[omx.objectNumber].getStatus();               // status & val
			// The stored BO status is reduced to just the override flag, and the on bit comes from
			// the PLC relay rather than the database. For example, an overridden relay that reads
			// 1 gives 0x42.
			stat = ((stat & NxPLC.BO_MASK_COMM_OVERRIDE) != 0) ? 0x02 : 0x00;    // overridden, as the object API reports it
			stat += (nxPlc.getRelay((short) omx.objectNumber) == 1) ? 0x40 : 0x00;

			omx.CHARtoASCII(omx.transmittBuffer, stat, 1) ; // status
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 6);     // 6

			break;

		case OBJECT_TYPE_DF: // DF from DB object

			// DF has no checkRanges call, so status stays 0 and the value follows a fixed map.
			// Numbers 0–99 use nxDB.read, 100–139 use rf[n-100], 140–179 give 0 and 180–229 use
			// rm[n-180]; for example 185 reads rm[5]. Numbers of 230 or more leave fVal at 0.
			omx.CHARtoASCII(omx.transmittBuffer, stat, 1) ; // status

			if (omx.objectNumber < 100)
			{
				fVal = nxDB.read(NxObjectTypes.OBJECT_TYPE_DF.getValue(), omx.objectNumber);               // value only read,
			}
			else if (omx.objectNumber < 140)
			{
				fVal = nxDB.rf[omx.objectNumber - 100].getCurrValue(); // user defines containing thresholds
			}
			else if (omx.objectNumber < 180)
			{
				fVal = 0;     // not available, returns 0
			}
			else if (omx.objectNumber < 230)
			{
				// these are unspecified DF registers
				fVal = nxDB.rm[omx.objectNumber - 180].getCurrValue();
			}

			omx.FLOATtoASCII(omx.transmittBuffer, fVal, 3);                             // value only
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 14);

			break;

		case OBJECT_TYPE_DW: // DW form DB

			// Numbers 0–99 come from nxDB.read, and 100–115 map to timers tm[n-100], so 107 reads
			// tm[7]; anything else answers 0.
			if (omx.objectNumber < 100)
			{
				val = (int) nxDB.read(NxObjectTypes.OBJECT_TYPE_DW.getValue(), omx.objectNumber);                  // value only read
			}
			else if (omx.objectNumber < 116)
			{
				val = (int) (nxDB.tm[omx.objectNumber - 100].getCurrValue());// timers and counters
			}
			else
			{
				val = 0;// does not exist otherwise
			}

			omx.CHARtoASCII(omx.transmittBuffer, stat, 1) ; // status
			omx.INTtoASCII(omx.transmittBuffer, val, 3) ;   // value
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 10);          //6+3+1

			break;


		//======================================
		// Read discrete asynchronous db.
		//======================================
		case OBJECT_TYPE_DB: // DB from DB

			// Only 0–99 read the database. Number 141 is a constant 15, and every other number,
			// including 100–139 and 140, answers 0.
			if (omx.objectNumber < 100)
			{
				val = (int) nxDB.read(NxObjectTypes.OBJECT_TYPE_DB.getValue(), omx.objectNumber);
			}
			else if (omx.objectNumber == 140)
			{
				val = 0;       // DBREG1, does not exist, return 0
			}
			else if (omx.objectNumber == 141)
			{
				val = 15;      // DBREG2
			}
			else
			{
				val = 0;    // Other areas reserved: return 0
			}

			omx.CHARtoASCII(omx.transmittBuffer, stat, 1)  ;// status
			omx.CHARtoASCII(omx.transmittBuffer, val, 3)  ; // value
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 8);          // 6+1+1

			break;

		case OBJECT_TYPE_RES_BIT:

			if (!nxDB.checkRanges(omx.region, omx.objectNumber))
			{
				acknowledge = "N01\r";
			}
			else
			{
				// The reserved bit's float value is truncated to an int before encoding.
				val = (int) (nxDB.rb[omx.objectNumber].getCurrValue());

				omx.CHARtoASCII(omx.transmittBuffer, stat, 1) ; // status
				omx.CHARtoASCII(omx.transmittBuffer, val, 3) ;  // value
				acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 8);   // 6+1+1
			}
			break;

		case OBJECT_TYPE_RES_FLT:

			if (!nxDB.checkRanges(omx.region, omx.objectNumber))
			{
				acknowledge = "N01\r";
			}
			else
			{
				// Here rf is indexed by the object number directly, unlike the DF region, which
				// offsets numbers 100–139 by 100.
				fVal = ((nxDB.rf[omx.objectNumber].getCurrValue()));

				omx.CHARtoASCII(omx.transmittBuffer, stat, 1) ; // status
				omx.FLOATtoASCII(omx.transmittBuffer, fVal, 3) ; // value
				acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 14);
			}

			break;

			//======================================
			// Read timers and counters.
			//======================================
		case OBJECT_TYPE_TMR_STAT:

			if (!nxDB.checkRanges(omx.region, omx.objectNumber))
			{
				acknowledge = "N01\r";
			}
			else
			{
				val = (int) (nxDB.tm[omx.objectNumber].getCurrValue());

				omx.CHARtoASCII(omx.transmittBuffer, stat, 1) ;  // status only!
				omx.INTtoASCII(omx.transmittBuffer, val, 3) ;       // value
				acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 10);   // 6+3+1
			}
			break;

		case OBJECT_TYPE_RMT_PT:

			if (!nxDB.checkRanges(omx.region, omx.objectNumber)) {
				acknowledge = "N01\r";
				break;
			}

			// Remote points are the only DB branch besides AO and BO that report a stored status
			// rather than 0.
			stat = nxDB.rm[omx.objectNumber].getStatus();
			fVal = nxDB.rm[omx.objectNumber].getCurrValue();

			omx.CHARtoASCII(omx.transmittBuffer, stat, 1) ;  // status only!
			omx.FLOATtoASCII(omx.transmittBuffer, fVal, 3) ;   // value

			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 14);

			break;

		default:

			acknowledge = "N01\r";

			break;
		}

		return acknowledge;
	}

	/**
	 * Read Message through the object API (attribute 15).
	 * Reports the configuration fields, status and current value of the addressed object.
	 *
	 * @param message
	 * @return
	 */
	public String readObjectAPI(String message )
	{
		acknowledge = "N01\r";
		short status = 0;

		// The region must be stored in logicRec before getSourceValue runs, since that call
		// receives only the object number and an index.
		nxPlc.logicRec.region[0] = (short) objApi_type;
		float currValue = nxPlc.getSourceValue((short) objApi_objNumber, (short) 0);

		// Object numbers past the type's limit are refused with "N10\r" before any field is
		// written.
		if (checkDBranges())
			return "N10\r";

		short i = 0;
		// Offset 2 carries a zero that is common to every layout below; each type then writes its
		// own fields and passes its own checksum length.
		omx.CHARtoASCII(omx.transmittBuffer, i, 2);

		switch (objApi_type)
		{
		case 1: // AI
			i = xee.readXEEchar(xee.XEE_BACNET_UNITS_BASE_AI + objApi_objNumber);
			omx.CHARtoASCII(omx.transmittBuffer, i, 4);

			// The flag at offset 6 is 1 for AI objects 0–7 and 0 for higher numbers.
			i = (objApi_objNumber > 7) ? (short) 0 : (short) 1;
			omx.CHARtoASCII(omx.transmittBuffer, i, 6);

			i = xee.readXEEchar(xee.XEE_AI_TYPE__BASE + objApi_objNumber);
			omx.CHARtoASCII(omx.transmittBuffer, i, 8);

			float fVal = 0;
			omx.FLOATtoASCII(omx.transmittBuffer, fVal, 10);

			i = xee.readXEEchar(0);
			omx.CHARtoASCII(omx.transmittBuffer, i, 18);
			i = xee.readXEEchar(0);
			omx.CHARtoASCII(omx.transmittBuffer, i, 20);

			// Indexes with omx.objectNumber, which holds the same number as objApi_objNumber when
			// reached through function_READ_MESSAGE.
			status = nxDB.ai[omx.objectNumber].isOverride() ? (short) 2 : (short) 0;
			omx.CHARtoASCII(omx.transmittBuffer, status, 22);
			omx.FLOATtoASCII(omx.transmittBuffer, currValue, 24);
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 35);
			break;

		case 2: // BI
			i = 0;
			if (objApi_objNumber < 8)
				i = 0;
			omx.CHARtoASCII(omx.transmittBuffer, i, 6);
			if (objApi_objNumber < 8)
				i = 0;
			omx.CHARtoASCII(omx.transmittBuffer, i, 8);

			status = nxDB.bi[omx.objectNumber].isOverride() ? (short) 2 : (short) 0;
			omx.CHARtoASCII(omx.transmittBuffer, status, 10);
			// The current value is truncated to a short for the two-character field.
			omx.CHARtoASCII(omx.transmittBuffer, (short) currValue, 12);
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 17);
			break;

		case 3: // AO
			i = 0;
			omx.CHARtoASCII(omx.transmittBuffer, i, 4);

			// Only AO 2 and 3 fill offset 6. AO 3 reports the stored byte plus one unless that
			// byte is 255.
			if (objApi_objNumber == 2 || objApi_objNumber == 3)
			{
				i = xee.readXEEchar(0);
				if (objApi_objNumber == 3 && i != 255)
					i++;
				omx.CHARtoASCII(omx.transmittBuffer, i, 6);
			}

			// AO 0 and 1 fill offsets 8 and 10 from stored bytes, while the others get 0 at offset
			// 10 only.
			if (objApi_objNumber < 2)
			{
				i = xee.readXEEchar(0);
				omx.CHARtoASCII(omx.transmittBuffer, i, 8);
				i = xee.readXEEchar(0);
				omx.CHARtoASCII(omx.transmittBuffer, i, 10);
			}
			else
			{
				omx.CHARtoASCII(omx.transmittBuffer, 0, 10);
			}

			status = nxDB.ao[omx.objectNumber].isOverride() ? (short) 2 : (short) 0;
			omx.CHARtoASCII(omx.transmittBuffer, status, 12);
			omx.FLOATtoASCII(omx.transmittBuffer, currValue, 14);
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 25);
			break;

		case 4: // BO, relays
			i = 0;
			if (objApi_objNumber < 8)
				i = 0;
			omx.CHARtoASCII(omx.transmittBuffer, i, 6);
			if (objApi_objNumber < 8)
				i = 0;
			omx.CHARtoASCII(omx.transmittBuffer, i, 8);

			status = 0;
			// Status 64 means the relay is on, and 2 is OR-ed in when the priority query with 64
			// is nonzero. For example, a relay that is on with that bit set reports 66.
			if (nxPlc.getRelay((short) objApi_objNumber) != 0)
				status = 64;
			if (nxPlc.getRelayPriorityBits((short) objApi_objNumber, 64) != 0)
				status |= 2;

			omx.CHARtoASCII(omx.transmittBuffer, status, 10);
			omx.CHARtoASCII(omx.transmittBuffer, (short) currValue, 12);
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 17);
			break;

		case 5:
		case 6:
		case 7:
		case 9:
		case 11:
		{
			i = 255;
			omx.CHARtoASCII(omx.transmittBuffer, i, 4);

			// Types 5–7 stop after status and value (length 19). Types 9 and 11 continue with
			// zeroed protocol, port and reserved fields, and their status lands at 20 (length 33).
			if (objApi_type <= 7)
			{
				omx.CHARtoASCII(omx.transmittBuffer, status, 6);
				omx.FLOATtoASCII(omx.transmittBuffer, currValue, 8);
				acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 19);
				break;
			}

			short commPort = 0;
			short protocol = 0;
			omx.CHARtoASCII(omx.transmittBuffer, protocol, 6);
			omx.CHARtoASCII(omx.transmittBuffer, commPort, 8);
			omx.CHARtoASCII(omx.transmittBuffer, 0, 10);
			omx.CHARtoASCII(omx.transmittBuffer, 0, 12);
			omx.CHARtoASCII(omx.transmittBuffer, 0, 14);
			omx.INTtoASCII(omx.transmittBuffer, 0, 16);
			omx.CHARtoASCII(omx.transmittBuffer, status, 20);
			omx.FLOATtoASCII(omx.transmittBuffer, currValue, 22);
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 33);
			break;
		}

		case 8:
			omx.CHARtoASCII(omx.transmittBuffer, status, 4);
			omx.CHARtoASCII(omx.transmittBuffer, (short) currValue, 6);
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 11);
			break;

		case 10: // timers
			// Timer layout: the stored count goes at 4, result bit number n+20 at 8 and the
			// referenced DW index at 10.
			omx.INTtoASCII(omx.transmittBuffer, (int) nxDB.tm[objApi_objNumber].getCurrValue(), 4);

			i = nxPlc.getResultBit((short) (objApi_objNumber + 20));
			omx.CHARtoASCII(omx.transmittBuffer, i, 8);

			// The stored index also selects a data word. An index of 5 puts DW 5's value at offset
			// 12, and an index outside 0–99 puts 0 there.
			i = xee.readXEEchar(xee.XEE_TMR_ADI_INDEX + objApi_objNumber);
			omx.CHARtoASCII(omx.transmittBuffer, i, 10);

			// value of the referenced DW, if any
			if (i >= 0 && i <= 99)
				i = (short) nxDB.read(NxObjectTypes.OBJECT_TYPE_DW.getValue(), i);
			else
				i = 0;
			omx.INTtoASCII(omx.transmittBuffer, i, 12);

			i = xee.readXEEchar(xee.XEE_TMR_CONFIGURATION + objApi_objNumber);
			omx.CHARtoASCII(omx.transmittBuffer, i, 16);

			omx.CHARtoASCII(omx.transmittBuffer, status, 18);
			omx.INTtoASCII(omx.transmittBuffer, (short) currValue, 20);
			acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 27);
			break;

		default:
			// Types 0 and above 11 pass checkDBranges and are refused here.
			acknowledge = "N10\r";
			break;
		}

		return acknowledge;
	}


	/**
	 * public boolean checkDBranges()
	 * Returns true when the object number is out of range for the object API type.
	 */
	public boolean checkDBranges()
	{

		// The exclusive upper limits are 40 for AI and BI, 10 for AO, 60 for BO, 100 for types
		// 5–7, 255 for types 8, 9 and 11, and 16 for timers.
		switch(objApi_type)
		{
		case 1:
			if (objApi_objNumber >= 40)
				return true ;
			break ;

		case 2:
			if (objApi_objNumber >= 40)
				return true ;
			break ;
		case 3:
			if (objApi_objNumber >= 10)
				return true ;
			break ;

		case 4:
			if (objApi_objNumber >= 60)
				return true ;
			break ;
		case 5:
			if (objApi_objNumber >= 100)
				return true ;
			break ;

		case 6:
			if (objApi_objNumber >= 100)
				return true ;
			break ;

		case 7:
			if (objApi_objNumber >= 100)
				return true ;
			break ;

		case 8:
			if (objApi_objNumber >= 255)
				return true ;
			break ;

		case 9:
			if (objApi_objNumber >= 255)
				return true ;
			break ;
		case 10:
			if (objApi_objNumber >= 16)
				return true ;
			break ;

		case 11:
			if (objApi_objNumber >= 255)
				return true ;
			break ;
		}
		// Types not listed pass the check and are left to readObjectAPI's default branch.
		return false ;
	}
}
