package nx.em;

public class ProtocolOptomuxWriteObject
{
	XeepromEmulator xee;
	NxPLC nxPlc;
	NxDb nxDB;
	ProtocolOptomux omx = null;
	String acknowledge = "N01\r";
	
	ProtocolBacnetPriorities nxBP;

	public ProtocolOptomuxWriteObject(ProtocolOptomux omx)
	{
		this.omx = omx;
		xee = XeepromEmulator.getInstance();
		nxPlc = NxPLC.getInstance();
		nxDB = NxDb.getInstance();	
		
		nxBP = ProtocolBacnetPriorities.getInstance();
	}

	/**
	 * Handles one Optomux write-object frame. The command comes from omx.objectNumber, the
	 * attribute from omx.attribute, and the index from offset 9. Returns "A\r" or a checksummed
	 * frame on success, and an "N..." code otherwise.
	 */
	String function_WRITE_OBJECT(String message)
	{
		int objCommand= -1; // Command number extracted from OPTOMUX message
		int objNr = -1;		// Attribute number extracted from Optomux message
		int objIdx =-1;		// Index number extracted from OPTOMUX message

		objCommand = omx.objectNumber;
		objNr = omx.attribute;
		objIdx = omx.ExtractInt(9, message);

		if( xee == null )
			xee = XeepromEmulator.getInstance();
		if( nxPlc == null )
			nxPlc = NxPLC.getInstance();
		if( nxDB == null )
			nxDB = NxDb.getInstance();	

		// The field survives between calls, so it must be reset here. Any case that breaks without
		// setting it then answers "N01\r" rather than the previous reply.
		acknowledge = "N01\r"; // Default is invalid command
		// Unknown command numbers give null and are answered with "N01\r".
		NxCommObjects command = NxCommObjects.valueOf( objCommand );
		if( command == null )
			return acknowledge;
		switch( command )
		{
		case OBJ_COMMAND_SCHEDULE:
			if(objIdx >= 0 && objIdx < xee.XEE_SCHEDULES__MAX)
			{
				omx.nxSch.TypRegion = (short) omx.ASCIItoCHAR(message,13);
				omx.nxSch.objNr = (short) omx.ASCIItoCHAR(message,15);
				omx.nxSch.hr = omx.ASCIItoCHAR(message,17);
				omx.nxSch.min = omx.ASCIItoCHAR(message,19);
				omx.nxSch.dWday = omx.ASCIItoCHAR(message,21);
				omx.nxSch.month = omx.ASCIItoCHAR(message,23);

				// Type 0x40 carries a float value, all other types a time/edge record
				if( (omx.nxSch.TypRegion & omx.nxSch.SCHD_TYPE_MASK) == omx.nxSch.SCHD_TYPE_VAL_SET )
					omx.nxSch.union_fVal = omx.ASCIItoFLOAT( message, 25 );
				else
				{
					omx.nxSch.union_hr = (short) omx.ASCIItoCHAR(message,25);
					omx.nxSch.union_min = (short) omx.ASCIItoCHAR(message,27);
					omx.nxSch.union_edgePer = (short) omx.ASCIItoCHAR(message,29);
					omx.nxSch.union_y = (short) omx.ASCIItoCHAR(message,31);
				}
				omx.nxSch.scheduleWrite( (short)objIdx );
				omx.nxSch.scheduleRead( (short)objIdx, omx.nxSch.SCHEDULE_READ_FULL_VALIDATE );
				acknowledge = "A\r";	// OK
			}
			break;
		case OBJ_COMMAND_LABEL:
			// The label number is the attribute, not the index read from offset 9.
			if(objNr >= 0 && objNr < xee.XEE_LABELS__MAX)
			{
				xee.label_region = (short) omx.ASCIItoCHAR(message,13);
				xee.label_objNr = (short) omx.ASCIItoCHAR(message,15);
				for(int i = 0; i < xee.XEE_LABELS_TEXT_SIZE; i++)
					xee.label_text[i] = (short) omx.ASCIItoCHAR(message, i*2 + 17);
				// lastLabel keeps the highest label number written so far.
				if(objNr > xee.lastLabel)
					xee.lastLabel = (short) objNr;
				xee.setLabel( (short)objNr );
				acknowledge = "A\r";	// OK
			}
			break;
		case OBJ_COMMAND_LOGIC:
			/** <p>This function writes a logic block from the external master
			 *  <p>Fields:
			 *  <br> account offset 9  1num
			 * <br>Logic number, offset 10   4num 0 to 399
			 * <br>Type nr, offset 13  2hex
			 * <br>region 0-3, offset 15 2hex
			 * <br>nr 0-3, offset 17  Optomux hex byte code
			 * <br>LRR offset 31 2hex
			 */
			int plcNr = 0;
			// Offset 9 holds a single PLC digit. Subtracting 48 (the code of '0') turns '0'..'9'
			// into 0..9. Any other character falls outside 0..9 and is rejected below.
			plcNr = message.charAt(9);		// read the PLCnr
			plcNr -= 48;					// and convert it to a number
			// The PLC digit is overwritten with '0' so that the number read at offset 9 holds only
			// the logic number.
			StringBuilder cleanedUp = new StringBuilder(message);	// replace by  '0'
			cleanedUp.setCharAt(9, '0');
			message = new String(cleanedUp);
			objIdx = omx.ExtractInt(9, message);
			if(objIdx >= 0 && objIdx < NxPLC.XEE_LOGIC__MAX && plcNr >= 0 && plcNr <= 9)
			{
				nxPlc.logicRecW.type = (short) omx.ASCIItoCHAR(message,13);
				short i;
				for(i = 0; i < 4; i++)
				{
					nxPlc.logicRecW.region[i] = (short) omx.ASCIItoCHAR(message,15 + i*4);
					nxPlc.logicRecW.nr[i] = (short) omx.ASCIItoCHAR(message,17 + i*4);
				}
				nxPlc.logicRecW.resultIdx = (short) omx.ASCIItoCHAR(message,31);
				// A write error answers "N1010"; a bad logic or PLC number answers "N1011".
				int error = nxPlc.logicWrite( (short)plcNr, (short)objIdx );
				if(error !=0)
					acknowledge = "N1010\r";
				else
				{
					LogicRecord logicRecParam = new LogicRecord();
					// The stored record is read back, so the feedback shows what was actually
					// kept.
					nxPlc.logicRead((short)plcNr, (short) objIdx, (short)2, logicRecParam);
					// transmit feedback data
					omx.CHARtoASCII( omx.transmittBuffer, logicRecParam.type, 1 );
					omx.CHARtoASCII( omx.transmittBuffer, logicRecParam.region[0], 3 );
					omx.CHARtoASCII( omx.transmittBuffer, logicRecParam.nr[0], 5 );
					omx.CHARtoASCII( omx.transmittBuffer, logicRecParam.region[1], 7 );
					omx.CHARtoASCII( omx.transmittBuffer, logicRecParam.nr[1], 9 );
					omx.CHARtoASCII( omx.transmittBuffer, logicRecParam.region[2], 11 );
					omx.CHARtoASCII( omx.transmittBuffer, logicRecParam.nr[2], 13 );
					omx.CHARtoASCII( omx.transmittBuffer, logicRecParam.region[3], 15 );
					omx.CHARtoASCII( omx.transmittBuffer, logicRecParam.nr[3], 17 );
					omx.CHARtoASCII( omx.transmittBuffer, logicRecParam.resultIdx, 19 );
					omx.INTtoASCII( omx.transmittBuffer, objIdx, 21 );

					acknowledge = omx.AddChecksumSlave( omx.transmittBuffer, 28 );	// Send feedback
				}
			}
			else
				acknowledge = "N1011\r";
			break;

		case OBJ_COMMAND_LOG:
			break;

		case OBJ_COMMAND_TIMER:
		case OBJ_COMMAND_GRAPHS:
		case OBJ_COMMAND_BIT: // read/write bit
			break;			// NOT IMPLEMENTED

		case OBJ_COMMAND_XEEPROM:
			// Only addresses 0..32767 are accepted.
			if(objIdx < 0 || objIdx >= 32768 )
				acknowledge = "N10\r";		// Eeprom write, address parameter error
			else
			{
				int val = omx.ASCIItoCHAR( message, 13 );
				xee.write( objIdx, val );
				acknowledge = "A\r";  // Positive acknowledge for write
			}
			break;

		case OBJ_COMMAND_NX5: // NX applications :  Finally used as "OBJ_NX5_EXT_COMMAND" !

			// An attribute not listed here leaves the default "N01\r".
			switch( objNr )	// operate on attribute, implemented so far attributes 3,4,10,15,17
			{
			case NxDef.NX5_OBJ_RES_BIT: // PLC result bit
				if(objIdx < 0 || objIdx >= 255 )
					acknowledge = "N10\r";		// invalid address
				else
				{
					int val = omx.ASCIItoCHAR( message, 13 );
					nxPlc.setResultBit( (short) objIdx, val );
					acknowledge = "A\r";	// OK
				}
				break;

	/* API add: */
			case NxDef.NX5_OBJ_REMOTE_POINT:
				if( objIdx >= 0 && objIdx < 50 )
				{
					// Each remote point owns one record, starting at the base plus objIdx times
					// the record size. For example, objIdx 2 writes bytes at base+2*size, +1 and
					// +2.
					int add = xee.XEE_SYS_COM2_SLAVE_BASE + objIdx * xee.XEE_SYS_COM2_SLV_REC_SIZE;

					int val = omx.ASCIItoCHAR( message, 13 );
					xee.write( add++, val );

					val = omx.ASCIItoCHAR( message, 15 );
					xee.write( add++, val );

					val = omx.ASCIItoCHAR( message, 17 );
					xee.write( add++, val );
					acknowledge = "A\r";	// OK
				}
				break;
			case NxDef.NX5_OBJ_MODBUS_REMOTE_POINT: // write API data
				if( objIdx >= 0 && objIdx < 50 )
				{
					int add = xee.XEE_SYS_COM1_MODBUS_BASE+objIdx*xee.XEE_SYS_COM1_MODBUS_REC_SIZE;	// NOTE: 4 bytes per API slave record
					int val = omx.ASCIItoCHAR( message, 13 );
					xee.write( add++, val );		// bit 9
					val = omx.ASCIItoCHAR( message, 15 );
					xee.write( add++, val );		// bit 10
					val = omx.ASCIItoCHAR( message, 17 );
					xee.write( add++, val );		// Error code
					val = omx.ASCIItoCHAR( message, 19 );
					xee.write( add++, val );		// Add extra bits
					acknowledge = "A\r";		// OK
				}
				break;
			case NxDef.NX5_OBJ_CLEAR_DB: // clear API data and eeprom
				// This attribute always answers with a checksummed frame: the result of clearAPI
				// at offset 1 and the index at offset 3.
				int add = xee.clearAPI( objIdx );

				omx.CHARtoASCII( omx.transmittBuffer, add, 1 );
				omx.CHARtoASCII( omx.transmittBuffer, objIdx, 3 );
				acknowledge = omx.AddChecksumSlave( omx.transmittBuffer, 6 );
				break;
			/*
			 * Writes a prioritized BACnet command:
			 * offset 9 module index, below 60
			 * offset 13 output 1 to 16
			 * offset 15 value, up to 2
			 */
			case NxDef.NX5_OBJ_BACNET_PRIORITY_ARRAY:
				int moduleIdx = omx.ExtractInt(9, message);
				int	outputIdx = omx.ASCIItoCHAR( message, 13 );
				int priority = omx.ASCIItoCHAR( message, 15 );
				// An out-of-range module, output or priority leaves the default "N01\r".
				if (moduleIdx >= 0 && moduleIdx < 60 && outputIdx >= 1 && outputIdx <= 16)
				{
					if (priority >= 0 && priority <= 2 )
					{
						// The priority is stored before the command is issued.
						nxBP.setBACnetPriority(moduleIdx, outputIdx, priority);	// store new priority
						nxBP.issuePrioritizedBACnetCommand(moduleIdx, outputIdx, priority);	// and send
						acknowledge = "A\r";		// OK 
					}
				}
				break;
			}
			break;

			case OBJ_COMMAND_COM_STAT: // i.e. u-NX
			break;

		case OBJ_COMMAND_ID_COS_RESET:
			break;
		case OBJ_COMMAND_VERSION:
			break;
		case OBJ_COMMAND_PASSWORD:
			break;
		case OBJ_COMMAND_NX_DDX:
			break;

		case OBJ_COMMAND_NX5_DualCORE_RAM:
			break;

		case OBJ_NX5_IP_STRING_READ:
			break;

		case OBJ_NX5_EXTENDED_STATUS:
		{// byte 1 offset 13, byte 2 offset 15, byte 3 offset 17
			// e.g. for NX disconnect bit setting of passwd
			int value = omx.ASCIItoCHAR( message, 13 );
			int disco = omx.ASCIItoCHAR( message, 15 );
			int NXIOerror = omx.ASCIItoCHAR( message, 17 );
	
			// A nonzero first byte zeroes the other two, so neither password branch can run.
			if( value != 0 )	// If any value but zero on byte 1, extended error is overwritten
				disco = NXIOerror = 0;
	
			if( disco == 90 && NXIOerror == 0 )
			{
				nxPlc.pantalla = NxPLC.PA_PLC_DISABLE_PON;  // Disconnect password, block all user access except for "REMOVE PASSWORD"
				value = 100;
			}
	
			if( disco == 0 && NXIOerror == 0xA5 )
			{
				nxPlc.pantalla = NxPLC.PA_INICIO; // Clear disconnect password
				value = 101;
			}
		}
		// Reached only from OBJ_NX5_EXTENDED_STATUS; it acknowledges whatever the three bytes
		// were.
		acknowledge = "A\r"; // OK
		break;
		case OBJ_COMMAND_LCD_SHOW:
			break;
		case OBJ_COMMAND_GRAPHS_8X:
			break;
		case OBJ_COMMAND_XEEPROM_XP: // 64k eeprom write command
		{
			// check for MAX address and size constraints, MAX 64k...
			if( objIdx < 0 || objIdx >= NxDef.XEEPROM_SIZE )
				acknowledge = "N10\r"; // Eeprom write, address parameter error
			else
			{
				int btW = omx.ASCIItoCHAR( message, 13 );
				// The attribute must be 0 and the count 1..16, and the whole range must end within
				// XEEPROM_SIZE. Data byte wd is read at 15 + 2*wd, so a count of 3 reads offsets
				// 15, 17 and 19.
				if(objNr == 0 && btW >= 1 && btW <= 16 && objIdx + btW <= NxDef.XEEPROM_SIZE)
				{
					for(int wd = 0; wd < btW; wd++)
					{
						int val = omx.ASCIItoCHAR( message, 15+wd*2 );
						xee.write( objIdx + wd, val );
					}
					acknowledge = "A\r"; // Positive acknowledge for write
				}
				else
					acknowledge = "N1023\r";	
			}

		}
		break;
		case OBJ_COMMAND_WIRELESS:
			break;
		}

		return acknowledge;
	}


}
