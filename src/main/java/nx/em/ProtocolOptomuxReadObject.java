/*
 * Answers an Optomux read-object request by switching on the object kind and attribute that the
 * shared ProtocolOptomux instance has already parsed. For each kind it reads from the EEPROM
 * emulator, PLC, database or BACnet priority singletons. It writes the fields into
 * omx.transmittBuffer and lets AddChecksumSlave build the reply string. DDX requests loop over up
 * to four blocks through processRequestedDDXblock; the instance cursor idxTxBuffer carries across
 * those blocks, and each term is evaluated through the PLC's shared logicRec. Unsupported or
 * out-of-range requests return short negative acknowledges such as "N01\r" or "N10\r".
 */
package nx.em;

import java.time.LocalDate;
import java.time.LocalTime;

public class ProtocolOptomuxReadObject {


    /**
     * The reply is held in this instance field and reset to "N01\r" on every call, so any case
     * that writes nothing returns that default.
     */
    String acknowledge = "N01\r";
    
    ProtocolOptomux omx = null;
    
    XeepromEmulator xee;
    NxPLC nxPlc;
    NxDb nxDB;
    ProtocolBacnetPriorities nxBP;
    
    /**
     * Next free position in transmittBuffer for a DDX reply; function_READ_OBJECT sets it to 1 and
     * processRequestedDDXblock advances it block after block.
     */
    int idxTxBuffer = 0;
    /**
     * Result of the last DDX block, where 0 means success; it decides whether the reply is
     * checksummed or replaced by an error code.
     */
    int ddxVal = -1;
    
    /**
     * Caches the singletons once, so each request reuses the same emulator, PLC, database and
     * BACnet priority objects.
     */
    public ProtocolOptomuxReadObject(ProtocolOptomux omx)
    {
        this.omx = omx;
        xee = XeepromEmulator.getInstance();
        nxPlc = NxPLC.getInstance();
        nxDB = NxDb.getInstance();
        nxBP = ProtocolBacnetPriorities.getInstance();       
    }
    
    /**
     * message is the raw request string; the reply is built by filling transmittBuffer from
     * position 1 in fixed-width fields and returning AddChecksumSlave's result, or returning a
     * short error string.
     */
    String function_READ_OBJECT(String message)
    {
        int objCommand = omx.objectNumber;
        int objNr = omx.attribute;
        int i, objIdx;

        // The object index is parsed from position 9 of the request; the logic case re-parses it,
        // and the DDX case reads the same position as block data instead.
        objIdx = omx.ExtractInt(9, message);
        
        if(xee == null) xee = XeepromEmulator.getInstance();
        if(nxPlc == null) nxPlc = NxPLC.getInstance();
        if(nxDB == null) nxDB = NxDb.getInstance();

        acknowledge = "N01\r";

        // An object code with no enum constant gives null here, and the request is answered with
        // the default "N01\r".
        NxCommObjects command = NxCommObjects.valueOf(objCommand);
        if(command == null)
            return acknowledge;

        switch (command) {

        case OBJ_COMMAND_SCHEDULE:
            // Only attribute 0 with an index below the schedule count is answered; anything else
            // keeps "N01\r".
            if (objIdx < xee.XEE_SCHEDULES__MAX && objNr == 0) {
                omx.nxSch.scheduleRead((short)objIdx, omx.nxSch.SCHEDULE_READ_FULL_VALIDATE);

                // Each character field takes two buffer positions, so the fields start at 1, 3, 5
                // and so on.
                omx.CHARtoASCII(omx.transmittBuffer, omx.nxSch.TypRegion, 1);
                omx.CHARtoASCII(omx.transmittBuffer, omx.nxSch.objNr, 3);
                omx.CHARtoASCII(omx.transmittBuffer, omx.nxSch.hr, 5);
                omx.CHARtoASCII(omx.transmittBuffer, omx.nxSch.min, 7);
                omx.CHARtoASCII(omx.transmittBuffer, omx.nxSch.dWday, 9);
                omx.CHARtoASCII(omx.transmittBuffer, omx.nxSch.month, 11);
                // upper nibble 0x40: the event carries a float value
                if((omx.nxSch.TypRegion & omx.nxSch.SCHD_TYPE_MASK) == omx.nxSch.SCHD_TYPE_VAL_SET) {
                    omx.FLOATtoASCII(omx.transmittBuffer, omx.nxSch.union_fVal, 13);
                }else{
                    omx.CHARtoASCII(omx.transmittBuffer, omx.nxSch.union_hr, 13);
                    omx.CHARtoASCII(omx.transmittBuffer, omx.nxSch.union_min, 15);
                    omx.CHARtoASCII(omx.transmittBuffer, omx.nxSch.union_edgePer, 17);
                    omx.CHARtoASCII(omx.transmittBuffer, omx.nxSch.union_y, 19);
                }
                // AddChecksumSlave gets the index just past the last data character plus three.
                // Here the value fields end at 20, so 21 + 3 = 24, and most fixed replies below
                // follow the same rule.
                acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 24);
            }
            break;
        case OBJ_COMMAND_TIMER:
            break;

        case OBJ_COMMAND_LABEL:
			// A label number at or above the label count is refused with "N10\r" instead of being
			// read.
			if(objNr >= xee.XEE_LABELS__MAX) {
				acknowledge = "N10\r";
			} else {
				// getLabel loads label_region, label_objNr, label_text and lastLabel into emulator
				// fields, which are then copied out.
				xee.getLabel((short)objNr);

				omx.CHARtoASCII(omx.transmittBuffer, xee.label_region, 1);
				omx.CHARtoASCII(omx.transmittBuffer, xee.label_objNr, 3);

				for(i = 0 ; i < xee.XEE_LABELS_TEXT_SIZE; i++) {
					omx.CHARtoASCII(omx.transmittBuffer, xee.label_text[i], (2*i)+5);
				}
				// Label 199 has its first twelve text characters, positions 5 to 27, replaced by a
				// fixed text after the stored text has been written.
				if(objNr == 199) {
					omx.CHARtoASCII(omx.transmittBuffer, 'N', 5);
					omx.CHARtoASCII(omx.transmittBuffer, 'X', 7);
					omx.CHARtoASCII(omx.transmittBuffer, '-', 9);
					omx.CHARtoASCII(omx.transmittBuffer, 'e', 11);
					omx.CHARtoASCII(omx.transmittBuffer, 'm', 13);
					omx.CHARtoASCII(omx.transmittBuffer, 'u', 15);
					omx.CHARtoASCII(omx.transmittBuffer, 'l', 17);
					omx.CHARtoASCII(omx.transmittBuffer, 'a', 19);
					omx.CHARtoASCII(omx.transmittBuffer, 't', 21);
					omx.CHARtoASCII(omx.transmittBuffer, 'o', 23);
					omx.CHARtoASCII(omx.transmittBuffer, 'r', 25);
					omx.CHARtoASCII(omx.transmittBuffer, '.', 27);
				}
				omx.CHARtoASCII(omx.transmittBuffer, xee.lastLabel, 41);

				acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 46);
			}
            break;
        case OBJ_COMMAND_LOGIC:
			int addr = 0;
			// The digit at position 9 selects the PLC; it is replaced by '0' and the index parsed
			// again, so the PLC digit no longer counts toward the object index.
			short plcNr = (short)(message.charAt(9)-0x30);
			StringBuilder cleanedUp = new StringBuilder(message);
			cleanedUp.setCharAt(9, '0');
			message = new String(cleanedUp);
			objIdx = omx.ExtractInt(9, message);

			if(objIdx < NxPLC.XEE_LOGIC__MAX) {
				if(objNr == 0) {
					addr = nxPlc.getPLC_baseAddress(plcNr);
					// A base address of 0 means the selected PLC has no logic area, so the request
					// gets "N10\r" and leaves the switch early.
					if(addr == 0)  {
						acknowledge = "N10\r";
						break;
					}
					// For attribute 0 the raw record bytes are copied from EEPROM at base plus
					// index times record size, one two-character field per byte.
					addr += (objIdx * NxPLC.XEE_LOGIC__SIZE);
					for(i = 0 ; i < NxPLC.XEE_LOGIC__SIZE; i++)
						omx.CHARtoASCII(omx.transmittBuffer, xee.read(addr++), (2*i)+1);
					acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 24);
				} else {
					// These globals are set before logicRead so that the validation it performs
					// applies to this index and PLC; the values it leaves in gLogicTermValidate
					// and gLogicT1 to gLogicT4 are reported below.
					nxPlc.logic.gLogicTermValidateIdx = (short)objIdx;
					nxPlc.logic.g_plcNr = plcNr;
					LogicRecord logicRecParam = new LogicRecord();
					nxPlc.logicRead(plcNr, (short)objIdx, (short)2, logicRecParam);

					omx.CHARtoASCII(omx.transmittBuffer, logicRecParam.type, 1);
					// Attribute 1 sends the four operand region and number pairs; any other
					// nonzero attribute sends the current result bit and result float for the
					// record's result index.
					if(objNr == 1) {
						omx.CHARtoASCII(omx.transmittBuffer, logicRecParam.region[0], 3);
						omx.CHARtoASCII(omx.transmittBuffer, logicRecParam.nr[0], 5);

						omx.CHARtoASCII(omx.transmittBuffer, logicRecParam.region[1], 7);
						omx.CHARtoASCII(omx.transmittBuffer, logicRecParam.nr[1], 9);

						omx.CHARtoASCII(omx.transmittBuffer, logicRecParam.region[2], 11);
						omx.CHARtoASCII(omx.transmittBuffer, logicRecParam.nr[2], 13);

						omx.CHARtoASCII(omx.transmittBuffer, logicRecParam.region[3], 15);
						omx.CHARtoASCII(omx.transmittBuffer, logicRecParam.nr[3], 17);
					}else {
						omx.FLOATtoASCII(omx.transmittBuffer, nxPlc.getResultBit(logicRecParam.resultIdx), 3);
						omx.FLOATtoASCII(omx.transmittBuffer, nxPlc.getResultFloat(logicRecParam.resultIdx), 11);
					}
					omx.CHARtoASCII(omx.transmittBuffer, logicRecParam.resultIdx, 19);
					omx.CHARtoASCII(omx.transmittBuffer, nxPlc.logic.gLogicTermValidate, 21);

					omx.FLOATtoASCII(omx.transmittBuffer, nxPlc.logic.gLogicT1, 23);
					omx.FLOATtoASCII(omx.transmittBuffer, nxPlc.logic.gLogicT2, 31);
					omx.FLOATtoASCII(omx.transmittBuffer, nxPlc.logic.gLogicT3, 39);
					omx.FLOATtoASCII(omx.transmittBuffer, nxPlc.logic.gLogicT4, 47);
					omx.CHARtoASCII(omx.transmittBuffer, nxPlc.logic.gLogicBlockBeingUsed, 55);

					acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 60);
				}
			}
            break;
        case OBJ_COMMAND_GRAPHS:
            break;
        case OBJ_COMMAND_LOG:
            break;

        case OBJ_COMMAND_XEEPROM:
            // Sends 16 consecutive EEPROM bytes starting at the requested address; addresses of
            // 32768 or more are refused with "N10\r".
            if(objIdx < 32768) {
                for(i = 0 ; i < 16 ; i++)
                    omx.CHARtoASCII(omx.transmittBuffer, xee.read(objIdx++), (2*i)+1);
                acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 36);
            }else
                acknowledge = "N10\r";

            break;
        case OBJ_COMMAND_BIT:
            // Sends a zero field followed by the state of the result bit numbered by the
            // attribute.
            short val = nxPlc.getResultBit((short)objNr);
            omx.CHARtoASCII(omx.transmittBuffer, 0, 1);
            omx.CHARtoASCII(omx.transmittBuffer, val, 3);
            acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 8);
            break;

        case OBJ_COMMAND_HOLIDAYS:
            break;

        case OBJ_COMMAND_NX5:
            switch(objNr) {
                case NxDef.NX5_OBJ_BI:
                    // Five packed bytes cover binary inputs 0 to 39; for example, byte i = 2 holds
                    // inputs 16 to 23.
                    for(i = 0 ; i < 5; i++) {
                        val = make8bitByte((short)2, (i*8));
                        omx.CHARtoASCII(omx.transmittBuffer, val, (2*i)+1);
                    }
                    acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 14);
                    break;
                case NxDef.NX5_OBJ_BO:
                    // Eight packed bytes cover relays 0 to 63.
                    for(i = 0 ; i < 8; i++) {
                        val = make8bitByte((short)4, (i*8));
                        omx.CHARtoASCII(omx.transmittBuffer, val, (2*i)+1);
                    }
                    acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 20);
                    break;
                case NxDef.NX5_OBJ_RES_BIT:
                    // Result bits are packed in eight bytes from the requested index upward, so
                    // index 16 covers bits 16 to 79.
                    short x = (short)objIdx;
                    for(i = 0 ; i < 8; i++) {
                        val = make8bitByte((short)8, (i*8)+x);
                        omx.CHARtoASCII(omx.transmittBuffer, val, (2*i)+1);
                    }
                    acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 20);
                    break;
                case NxDef.NX5_OBJ_READ_BACK_CLOCK:
                    LocalTime time = LocalTime.now();
                    LocalDate date = LocalDate.now();
                    omx.INTtoASCII(omx.transmittBuffer, date.getYear(), 1);
                    omx.CHARtoASCII(omx.transmittBuffer, date.getMonthValue(), 5);
                    omx.CHARtoASCII(omx.transmittBuffer, date.getDayOfMonth(), 7);
                    // DayOfWeek runs from Monday = 1 to Sunday = 7, and %7+1 turns it into Sunday
                    // = 1 up to Saturday = 7. For example, Sunday gives 7 % 7 + 1 = 1 and Monday
                    // gives 2.
                    omx.CHARtoASCII(omx.transmittBuffer, date.getDayOfWeek().getValue()%7+1, 9);
                    omx.CHARtoASCII(omx.transmittBuffer, time.getHour(), 11);
                    omx.CHARtoASCII(omx.transmittBuffer, time.getMinute(), 13);
                    omx.CHARtoASCII(omx.transmittBuffer, time.getSecond(), 15);
                    acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 20);
                    break;
                case NxDef.NX5_OBJ_REMOTE_POINT:
                    // Only the first 50 remote points are read; a higher index leaves "N01\r" as
                    // the reply.
                    if(objIdx < 50) {
                        // The three EEPROM bytes sent after the status and value come from this
                        // point's slave record: base plus index times record size.
                        int add = xee.XEE_SYS_COM2_SLAVE_BASE;
                        add += (objIdx * xee.XEE_SYS_COM2_SLV_REC_SIZE);
                        omx.CHARtoASCII(omx.transmittBuffer, nxDB.rm[objIdx].getStatus(), 1);
                        omx.FLOATtoASCII(omx.transmittBuffer, nxDB.rm[objIdx].getCurrValue(), 3);
                        omx.CHARtoASCII(omx.transmittBuffer, xee.read(add++), 11);
                        omx.CHARtoASCII(omx.transmittBuffer, xee.read(add++), 13);
                        omx.CHARtoASCII(omx.transmittBuffer, xee.read(add++), 15);
                        acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 20);
                    }
                    break;
                case NxDef.NX5_OBJ_REMOTE_DEVICE_HW:
                    omx.CHARtoASCII(omx.transmittBuffer, 0, 1);
                    omx.CHARtoASCII(omx.transmittBuffer, 0, 3);
                    omx.INTtoASCII(omx.transmittBuffer, 0, 5);
                    omx.INTtoASCII(omx.transmittBuffer, 0, 9);
                    acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 16);
                    break;
                case NxDef.NX5_OBJ_PRIORITY:
                    if(objIdx < 60) {
                        // Sends the stored output status next to the PLC's relay state for the
                        // same index, below 60.
                        omx.CHARtoASCII(omx.transmittBuffer, nxDB.bo[objIdx].getStatus(), 1);
                        omx.CHARtoASCII(omx.transmittBuffer, nxPlc.getRelay((short)objIdx), 3);
                        acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 8);
                    }
                    break;
                case NxDef.NX5_OBJ_MODBUS_REMOTE_POINT:
                    if(objIdx < 50) {
                        int add = xee.XEE_SYS_COM1_MODBUS_BASE;
                        add += (objIdx * xee.XEE_SYS_COM1_MODBUS_REC_SIZE);
                        omx.CHARtoASCII(omx.transmittBuffer, nxDB.rm[objIdx].getStatus(), 1);
                        omx.FLOATtoASCII(omx.transmittBuffer, nxDB.rm[objIdx].getCurrValue(), 3);
                        omx.CHARtoASCII(omx.transmittBuffer, xee.read(add++), 11);
                        omx.CHARtoASCII(omx.transmittBuffer, xee.read(add++), 13);
                        // 16-bit value stored low byte first
                        int wb = xee.read(add++);
                        // For example, bytes 0x34 then 0x12 give 0x34 + 0x12 * 256 = 0x1234.
                        wb += xee.read(add++) * 256;
                        omx.INTtoASCII(omx.transmittBuffer, wb, 15);
                        acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 22);
                    }
                    break;
                case NxDef.NX5_OBJ_BACNET_PRIORITY_ARRAY:
                    // The priority zone is a two-character field at position 13 and must be 1 to
                    // 16, with the object index below 60; otherwise no reply is built.
                    short zone = (short)omx.ASCIItoCHAR(message,13);
                    if(objIdx < 60 && zone >= 1 && zone <= 16){
                        omx.CHARtoASCII(omx.transmittBuffer, nxBP.getBACnetPriority(objIdx,zone), 1);
                        omx.CHARtoASCII(omx.transmittBuffer, nxBP.getBACnetCurrentPriorityLevel(objIdx), 3);
                        acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 8);
                    }
                    break;
                default:
                    break;
            }
            break;

        case OBJ_COMMAND_ID_COS_RESET:
            break;

        case OBJ_COMMAND_VERSION:
            // Each revision digit is turned into its character by adding '0' before it is encoded.
            omx.CHARtoASCII(omx.transmittBuffer, omx._MAJOR_REVISION+'0', 1);
            omx.CHARtoASCII(omx.transmittBuffer, omx._MINOR_REV_TENS+'0', 3);
            omx.CHARtoASCII(omx.transmittBuffer, omx._MINOR_REV_UNITS+'0', 5);
            omx.CHARtoASCII(omx.transmittBuffer, omx._SUBREVISION+'0', 7);
            acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 12);
            break;

        case OBJ_COMMAND_LCD_SHOW:
        	break;

        case OBJ_COMMAND_NX5_DualCORE_RAM:
          break;
        case OBJ_NX5_IP_STRING_READ:
        {
            // A fixed 15-character address text is sent one character per two-position field, at
            // positions 1 to 29.
            String ipString = "127.  0.  0.  1";
            int x;
            for(i = 0, x=1; i < 15; i++,x+=2)
                omx.CHARtoASCII(omx.transmittBuffer, ipString.charAt(i), x);
            acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 34);
        }
          break;

        case OBJ_NX5_EXTENDED_STATUS:
            omx.FLOATtoASCII(omx.transmittBuffer, 2.5f, 1);
            omx.FLOATtoASCII(omx.transmittBuffer, 1.25f, 9); 
            omx.INTtoASCII(omx.transmittBuffer, 1, 17);
            omx.INTtoASCII(omx.transmittBuffer, 1, 21);
            omx.INTtoASCII(omx.transmittBuffer, 1, 25);
            omx.INTtoASCII(omx.transmittBuffer, nxPlc.logic.loopSegundo, 29);
            omx.INTtoASCII(omx.transmittBuffer, nxPlc.logic.plcInstructionsPerSecond, 33);
      
            // Positions 37 to 41 are single raw characters rather than two-position fields; 37
            // shows whether the PLC display setting is the disabled value.
            omx.transmittBuffer[37] =(nxPlc.pantalla == NxPLC.PA_PLC_DISABLE_PON)?'0':'1';
            omx.transmittBuffer[38] = '0' + 1;
            omx.transmittBuffer[39] = '0' + 0;
            omx.transmittBuffer[40] = '0' + 0;
            omx.transmittBuffer[41] = '0' + 0;
            omx.CHARtoASCII(omx.transmittBuffer, 0, 42);
            omx.CHARtoASCII(omx.transmittBuffer, 0, 44);
            omx.CHARtoASCII(omx.transmittBuffer, nxPlc.debugResBitStopPLC, 46);
            acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 51);
            break;

        case OBJ_COMMAND_WIRELESS:
          break;

        case OBJ_COMMAND_NX_DDX:
            // Position 7 holds the block count, 1 to 4, and position 8 the truncated-float flag, 0
            // or 1. For example, "3" and "1" request three blocks with short floats, while a count
            // of 0 or 5 gives "N11\r".
            short blocksQtty = (short)(message.charAt(7) - 0x30);
            short truncatedFloat = (short)(message.charAt(8) - 0x30);
            if(blocksQtty == 0 || blocksQtty > 4 || truncatedFloat > 1) {
                acknowledge = "N11\r";
                break;
            }
            // 'A' is placed at position 0 and the cursor starts at 1 so that the block data
            // follows it directly.
            omx.transmittBuffer[0] = 'A';
            idxTxBuffer = 1;
            for(i=1; i<=blocksQtty; i++) {
                // The first block that fails stops the loop, and its error code chooses the
                // negative acknowledge; blocks already written are discarded.
                ddxVal = processRequestedDDXblock(message, i, truncatedFloat);
                if(ddxVal != 0) {
                    // map block error codes to negative acknowledges
                    if(ddxVal == omx.ERR_DATA_FIELD)
                        acknowledge = "N05\r";
                    else
                        if(ddxVal == omx.ERR_INVALID_DATA)
                            acknowledge = "N10\r";
                    else
                        if(ddxVal == omx.ERR_OVERRUN)
                            acknowledge = "N03\r";
                    else
                        acknowledge = "N12\r";

                    break;
                }
            }
            if(ddxVal == 0)
                acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, idxTxBuffer+3);
            break;
        case OBJ_COMMAND_GRAPHS_8X:
            break;

        case OBJ_COMMAND_XEEPROM_XP:
            // Same 16-byte dump as the XEEPROM case, but with no check on the start address.
            for(i = 0 ; i < 16 ; i++)
                omx.CHARtoASCII(omx.transmittBuffer, xee.read(objIdx++), (2*i)+1);
            acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 36);
            break;
        case OBJ_COMMAND_COM_STAT:
        
        // The fixed template is copied into transmittBuffer so that AddChecksumSlave can process
        // it like any built reply.
        acknowledge = "A000000000000000000000000000000000000000000cc\r";
        
            char[] x = acknowledge.toCharArray();
            for(i =0;i < x.length;i++) omx.transmittBuffer[i] = x[i];
            
            acknowledge = omx.AddChecksumSlave(omx.transmittBuffer, 46);
            break;
        case OBJ_COMMAND_PASSWORD:
                acknowledge = "N01\r";
          break;

        default:
            acknowledge = "N01\r";
            break;
        }
        return acknowledge;
    }
    
    // returns 0 on success, else the error code: buffer overflow, unknown region, invalid quantity/object
    private int processRequestedDDXblock(String message, int blockNr, short truncatedFloat) {
        
        // Each block is four characters starting at position 9: region, quantity and a
        // two-character object number. For example, block 2 starts at 9 + 4 = 13.
        char [] receiveBuffer = message.toCharArray();
        short blkInfo = (short)(9 + ((blockNr-1)*4));
        int region, qtty, objNr, i;
        
        // Region and quantity are single characters: '0' to '9' give 0 to 9, and letters count
        // from 'A' = 10, so 'B' gives 11.
        if(Character.isDigit(receiveBuffer[blkInfo]))
            region = (receiveBuffer[blkInfo] - 0x30);
        else
            region = (receiveBuffer[blkInfo]+10) - 'A';
        
        if(Character.isDigit(receiveBuffer[(blkInfo+1)]))
            qtty = (receiveBuffer[(blkInfo+1)] - 0x30);
        else
            qtty = (receiveBuffer[(blkInfo+1)]+10) - 'A';
        
        objNr = omx.ASCIItoCHAR(message, blkInfo+2);        
        
        // Region must be 1 to 11; 0 or anything higher gives ERR_DATA_FIELD.
        if(region == 0 || region > 11) {
            return omx.ERR_DATA_FIELD;
        }
        // Quantity must be 1 to 15, and object number 255 is refused.
        if(qtty == 0 || qtty > 15 || objNr == 255) { 
            return omx.ERR_INVALID_DATA;
        }
        
        float fVal;
        // Reads quantity consecutive objects starting at objNr, and the field width depends on the
        // region.
        for(i=0; i<qtty; i++) {
            fVal = validateTermBlock((short)region, (short)(objNr+i));
            switch(region) {
                case 1:
                case 3:
                case 5:
                case 9:
                case 11:
                    // Truncated floats advance the cursor by 6 and full floats by 8. The check
                    // stops a field from ending past position 60; for example, a full float at
                    // cursor 55 would end at 62 and returns ERR_OVERRUN.
                    if(truncatedFloat == 1) {
						if(idxTxBuffer + 5 > 60)  
							return omx.ERR_OVERRUN;
						omx.FLOATtoASCII(omx.transmittBuffer, fVal, idxTxBuffer);
						idxTxBuffer += 6;
                        }else{
						if(idxTxBuffer + 7 > 60)
							return omx.ERR_OVERRUN;
						omx.FLOATtoASCII(omx.transmittBuffer, fVal, idxTxBuffer);
						idxTxBuffer += 8;
                    }
                    break;
                case 2:
                case 4:
                case 8:
                    if(idxTxBuffer > 60)
                        return omx.ERR_OVERRUN;
                    // Regions 2, 4 and 8 take one raw character: '0' for a zero value and '1'
                    // otherwise.
                    omx.transmittBuffer[idxTxBuffer] = (fVal == 0.0f) ? '0' : '1';
                    idxTxBuffer++;
                    break;
                case 6:
                case 10:
                    if(idxTxBuffer + 3 > 60)
                        return omx.ERR_OVERRUN;
                    // Regions 6 and 10 are sent as 4-character integers and region 7 as a
                    // 2-character field, after the float is cut to a short.
                    omx.INTtoASCII(omx.transmittBuffer, (short)fVal, idxTxBuffer);
                    idxTxBuffer += 4;
                    break;
                case 7:
                    if(idxTxBuffer + 1 > 60)
                        return omx.ERR_OVERRUN;
                    omx.CHARtoASCII(omx.transmittBuffer, (short)fVal, idxTxBuffer);
                    idxTxBuffer += 2;
                    break;
                default:
                    return omx.ERR_DATA_FIELD;

            }
        }
            return 0;	
    }
    
    /**
     * Puts region and number into slot 0 of the PLC's shared logicRec and returns validateTerm's
     * value for it. Because that record is shared, this call overwrites whatever slot 0 held
     * before.
     */
    private float validateTermBlock(short region,short objNr){

        short idx = 0;
        final boolean VALIDATE_ONLY = true;

        // The flag is set to false, the negation of VALIDATE_ONLY, before the term is evaluated.
        nxPlc.logic.term_bits_validT1 = !VALIDATE_ONLY;

        nxPlc.logicRec.region[idx]  = region;
        nxPlc.logicRec.nr[idx]      = objNr;

        return nxPlc.validateTerm(idx);
    }
    
    // packs 8 consecutive states into one byte: region 2 binary inputs, 4 relays, 8 result bits
    short make8bitByte(short region, int idx) {
        // Bit i of the result is set when state idx + i is nonzero. For example, with region 2 and
        // idx 8, inputs 8 and 10 on give masks 1 and 4, which is 5.
        short val = 0, mask = 1, x;
        for(short i = 0; i < 8; i++) {
            switch(region) {
            case 2:
                x = nxPlc.binInpStatus((short)(idx+i));
                break;
            case 4:
                x = nxPlc.getRelay((short)(idx+i));
                break;
            case 8:
                x = nxPlc.getResultBit((short)(idx+i));
                break;
            // An unsupported region counts every state as off, so the byte is 0.
            default:
                x = 0;
                break;
            }
            if(x != 0) val |= mask;
            // The mask doubles from 1 up to 128, one bit for each of the eight states.
            mask *= 2;
        }
        return val;
    }

}
