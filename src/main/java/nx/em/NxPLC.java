/*
 * Runs three stored logic programs, one instruction per call to logicProcess, against the shared
 * point tables of NxDb. Each instruction is a 10-byte record in the emulated EEPROM. logicRead
 * decodes it into the shared logicRec and loads its operand values and validity flags into the
 * shared LogicData. The switch in logicProcess then combines those values and writes the result
 * through setResultBit, setResultFloat, setRelay, analogOutputWrite or logicAssignOutput. Relay
 * writes go through a priority check against the BACnet priority level before setPrioritizedRelay
 * updates the relay's status byte. The single instance is built when the class loads, but the
 * EEPROM handle xee is assigned only in getInstance, so getInstance must run before any
 * instruction is read, written, described or saved.
 */
package nx.em;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Random;

/**
 * Single shared controller: the constructor is private and the only instance is created by the
 * static initializer below. logicRec and logic carry state from one call to the next, so the block
 * handlers must run in the order logicProcess gives them.
 */
public class NxPLC {
	
	/**
	 * Record filled by logicRead in LOGIC_READ_FULL_VALIDATE mode. validateTerm and every block
	 * handler take their operands from it. Some handlers step its nr entries to walk consecutive
	 * registers, which is harmless because the next logicRead overwrites the record.
	 */
	LogicRecord logicRec;
	/**
	 * Source record for logicWrite; a caller fills type, the four region/nr pairs and resultIdx
	 * before calling it.
	 */
	LogicRecord logicRecW;
	/**
	 * Run state shared across calls: program counter idx, active program, the one-level subroutine
	 * return slot, scan flags, the loaded term values t1..t4 with their bit and validity flags,
	 * and the per-timer tables.
	 */
	LogicData logic;
	NxDb nxDB;
	ProtocolBacnetPriorities nxBP;
	/**
	 * Bitmask of analog outputs in override, bit n for output n, set and cleared by
	 * analogOutputOvrdSetRst and tested by analogOutputOvrdState.
	 */
	short aoOverrideActFlg;
	
	final public static short PA_PLC_DISABLE_PON = 0xFF ;
	final public static short PA_INICIO = 0x01;
	short debugResBitStopPLC = 0xff;
	short pantalla = PA_INICIO;
	
	public static final short  PLC_1_IDX       = 0;
	public static final short  PLC_2_IDX       = 1;
	public static final short  PLC_3_IDX       = 2;
	
	public static final int BIT_0      = 0x0001;
	public static final int BIT_1      = 0x0002;
	public static final int BIT_2      = 0x0004;
	public static final int BIT_3      = 0x0008;
	public static final int BIT_4      = 0x0010;
	public static final int BIT_5      = 0x0020;
	public static final int BIT_6      = 0x0040;
	public static final int BIT_7      = 0x0080;
	
	/**
	 * activePLC wraps to PLC_1_IDX when it reaches this count, which closes one full scan of all
	 * programs.
	 */
	public static final int PLC_COUNT  = 3;
	
	/**
	 * Bytes per instruction: one type byte, four region/nr byte pairs, then resultIdx. logicRead
	 * and logicWrite use this same order. For example, instruction 3 of a program starts 30 bytes
	 * past that program's base.
	 */
	public static final int XEE_LOGIC__SIZE   = 10;
	/**
	 * Instructions per program. An idx at or above this value ends the pass of the current program
	 * on the next call.
	 */
	public static final int XEE_LOGIC__MAX       = 400;
	/**
	 * Value idx takes when END is reached with no subroutine pending. Being above XEE_LOGIC__MAX,
	 * it moves control to the next program. When the scan wraps, it also lets clk_blogicCOS be
	 * cleared.
	 */
	public static final int XEE_LOGIC__END_FLAG  = 4000;
	
	/**
	 * Modes for logicRead. TYPE_ONLY fills just the caller's type. FULL_NO_VALIDATE fills the
	 * caller's whole record. FULL_VALIDATE fills the shared logicRec and loads operand values, and
	 * may report NULL when operands fail.
	 */
	public static final short LOGIC_READ_TYPE_ONLY              = 0;
	public static final short LOGIC_READ_FULL_VALIDATE          = 1;
	public static final short LOGIC_READ_FULL_NO_VALIDATE       = 2;
	
	/**
	 * Operand region codes. validateTerm switches on the same numbers 1..12 taken from the low
	 * nibble of a region byte, while getSourceValue and logicAssignOutput compare against these
	 * constants.
	 */
	public static final int AI             = 1;  
	public static final int BI             = 2 ;
	public static final int AO             = 3;
	public static final int BO             = 4;
	public static final int DF             = 5;
	public static final int DI             = 6;
	public static final int DB             = 7;
	public static final int RES_BIT        = 8;
	public static final int RES_FLT        = 9;
	public static final int TMR_STAT       = 10;
	public static final int RMT_PT         = 11;
	/**
	 * In an operand, region 12 makes the nr byte itself the value. For example, region 12 with nr
	 * 45 yields 45.0.
	 */
	public static final int LOGIC_RGN_K_BYTE = 12;
	
	/**
	 * SCHED has the same value as LOGIC_RGN_K_BYTE, so a region byte of 12 is always read as a
	 * constant by validateTerm and getSourceValue.
	 */
	public static final int SCHED          = 12 ;
	public static final int GRAPH          = 13 ;
	public static final int DO             = 14;
	public static final int RGN_RESERVED   = 15;
	
	/**
	 * logicProcess skips type 0 and every type from 128 upward; type 255 ends the program or
	 * returns from a subroutine.
	 */
	public static final short LOGIC_TYPE_NULL              =  0;
	public static final short LOGIC_TYPE_CLEARED           =  128;
	public static final short LOGIC_TYPE_END               =  255;
	
	public static final short LOGIC_TYPE_LIGHT_GROUP       =  1;
	public static final short LOGIC_TYPE_AND               =  2;
	public static final short LOGIC_TYPE_NAND              =  3;
	public static final short LOGIC_TYPE_OR                =  4;
	public static final short LOGIC_TYPE_NOR               =  5;
	public static final short LOGIC_TYPE_XOR               =  6;
	public static final short LOGIC_TYPE_XNOR              =  7;
	public static final short LOGIC_TYPE_INVERT            =  8;
	public static final short LOGIC_TYPE_MATH_ADD          =  9;
	public static final short LOGIC_TYPE_MATH_SUB          = 10;
	public static final short LOGIC_TYPE_MATH_MULT         = 11;
	public static final short LOGIC_TYPE_MATH_DIV          = 12;
	public static final short LOGIC_TYPE_GREATER           = 13;
	public static final short LOGIC_TYPE_GREATER_EQ        = 14;
	public static final short LOGIC_TYPE_LESS              = 15;
	public static final short LOGIC_TYPE_LESS_EQ           = 16;
	public static final short LOGIC_TYPE_EQUAL             = 17;
	public static final short LOGIC_TYPE_NOT_EQ            = 18;
	public static final short LOGIC_TYPE_TIMER             = 19;
	public static final short LOGIC_TYPE_JUMP              = 20;
	public static final short LOGIC_TYPE_OUT_ASGN          = 21;
	public static final short LOGIC_TYPE_PROPORTIONAL_CONTROL  = 22;
	public static final short LOGIC_TYPE_TOTALIZER         = 23;
	public static final short LOGIC_TYPE_MIN               = 24;
	public static final short LOGIC_TYPE_MAX               = 25;
	public static final short LOGIC_TYPE_AVG               = 26;
	public static final short LOGIC_TYPE_ALTERN_PARALLEL   = 27;
	public static final short LOGIC_TYPE_HR_COUNTER        = 28;
	public static final short LOGIC_TYPE_SECTION_LABEL     = 29;
	public static final short LOGIC_TYPE_CALL_SUB          = 30;
	public static final short LOGIC_TYPE_AHU_RTU           = 31;
	public static final short LOGIC_HYSTERESYS_InRANGE                = 32;
	public static final short LOGIC_START_STOP                     = 33;
	public static final short LOGIC_AND_OR                = 34;
	public static final short LOGIC_AND_OR_INV             = 35;
	public static final short LOGIC_PID_STAGER               = 36;
	public static final short LOGIC_PROP_STAGER             = 37;
	public static final short LOGIC_LEADER_CALCULATOR       = 38;
	public static final short LOGIC_LIMITS                = 39;
	public static final short LOGIC_STAGGERED_START        = 40;
	public static final short LOGIC_MULTI_TRANSFER        = 41;
	public static final short LOGIC_RMT_ONLINE_DETECT        = 42;
	
	/**
	 * A long comment spread over several records; multipleBlockLinked skips the records that
	 * follow the first one.
	 */
	public static final short LOGIC_MULTIPLE_BLOCK_LINKED	= 99;
	
	/**
	 * Types 100..126 are routed to buildEspecialBlockCallFromPLC rather than the main switch, and
	 * logicRead leaves their operands to that method.
	 */
	public static final short LOGIC_SPECIAL_100             = 100;
	
	public static final short LOGIC_SPECIAL_123_RANDOM              = 123;
	public static final short LOGIC_SPECIAL_124_MODULUS             = 124;
	public static final short LOGIC_SPECIAL_125_SQUARE_ROOT         = 125;
	public static final short LOGIC_SPECIAL_126_SUPER_HEAT         = 126;
	
	/**
	 * Modes of analogOutputWrite. logicAssignOutput passes its WrOvrAuto value straight through as
	 * this priority, so WRITE (0) acts as PROCESS, OVERRIDE (1) as OVERRIDE and AUTO (2) as
	 * OVR_RELEASE.
	 */
	public static final short AO_PRIORITY_PROCESS        = 0;
	public static final short AO_PRIORITY_OVERRIDE       = 1;
	public static final short AO_PRIORITY_OVR_RELEASE    = 2;
	public static final short AO_PRIORITY_LAST_PRIORITY  = 3;
	public static final short AO_PRIORITY_POWER_DOWN     = 4;
	public static final short AO_PRIORITY_POWER_ON       = 5;
	
	public static final short WrOvrAuto_WRITE     = 0;    
	public static final short WrOvrAuto_OVERRIDE  = 1;
	public static final short WrOvrAuto_AUTO      = 2;
	
	/**
	 * Layout of a relay status byte. Bits 0-2 hold the low three bits of the last normal action.
	 * Bits 3-5 keep the on/off state saved when an override began. Bits 6-7 flag an active
	 * communication or local override.
	 */
	public static final int BO_MASK_ACTION                 = 0x01;
	public static final int BO_MASK_PRIORITY_L             = 0x02;
	public static final int BO_MASK_PRIORITY_H             = 0x04; 
	public static final int BO_MASK_PRIORITY               = 0x06;
	public static final int BO_MASK_PRIORITY_ACTION        = 0x07;
	public static final int BO_MASK_LAST_STATE_COMM_OVR    = 0x08;
	public static final int BO_MASK_LAST_STATE_LOC_OVR     = 0x10;
	public static final int BO_MASK_LAST_STATE_PD          = 0x20;
	public static final int BO_MASK_COMM_OVERRIDE          = 0x40;
	public static final int BO_MASK_LOCAL_OVERRIDE         = 0x80;	
	
	/**
	 * Codes from PRIORITY_AUTO upward are commands rather than levels. setRelay treats them apart
	 * from the 0..15 levels.
	 */
	public static final short PRIORITY_RELEASE_POWER_DOWN   = 0xFF;
	public static final short PRIORITY_RELEASE_LOCAL_OVR    = 0xFE;
	public static final short PRIORITY_RELEASE_COMM_OVR     = 0xFD;
	public static final short PRIORITY_POWER_DOWN           = 0xFC;
	public static final short PRIORITY_AUTO                 = 0xFB;
	
	/**
	 * Action codes 0..15: bit 0 selects on or off, and a larger code is a weaker level. setRelay
	 * refuses a code above the normalized current BACnet level; for example, PRIORITY_LOGIC_ON (9)
	 * is 8 with bit 0 set.
	 */
	public static final short PRIORITY_UNDEFINED_OFF        = 0x00;
	public static final short PRIORITY_UNDEFINED_ON         = 0x01;
	public static final short PRIORITY_UNDEFINED_2          = 0x02;
	public static final short PRIORITY_UNDEFINED_3          = 0x03;
	public static final short PRIORITY_OVERRIDE_LOCAL_OFF   = 0x04;
	public static final short PRIORITY_OVERRIDE_LOCAL_ON    = 0x05;
	public static final short PRIORITY_OVERRIDE_COMM_OFF    = 0x06;
	public static final short PRIORITY_OVERRIDE_COMM_ON     = 0x07;
	public static final short PRIORITY_LOGIC_OFF            = 0x08;
	public static final short PRIORITY_LOGIC_ON             = 0x09;
	public static final short PRIORITY_SCHEDULE_OFF         = 0x0A;
	public static final short PRIORITY_SCHEDULE_ON          = 0x0B;
	public static final short PRIORITY_COMM_OFF             = 0x0C;
	public static final short PRIORITY_COMM_ON              = 0x0D;
	public static final short PRIORITY_OPERATE_OFF          = 0x0E;
	public static final short PRIORITY_OPERATE_ON           = 0x0F;
	
	/**
	 * Slot offsets for OUT_ASGN. Slots 0 and 1 are the first source and destination; adding an
	 * offset of 2 gives slots 2 and 3 for the second pair.
	 */
	public static final short ASGN_SRC              = 0;
	public static final short ASGN_DEST             = 1;
	
	/**
	 * Flag bits in nr[3] of the hysteresis block. INVERT flips the in-range result, GLT_GLET
	 * switches the comparisons to inclusive, and TYPE selects latching hysteresis instead of an
	 * in-range test.
	 */
	public static final short HYST_FLAGS_INVERT     = 0x01;
	public static final short HYST_FLAGS_GLT_GLET   = 0x02;
	public static final short HYST_FLAGS_TYPE       = 0x04;
	
	/**
	 * Timer modes, stored per timer in timerResolution from region[0] of a TIMER block.
	 */
	public static final short TIMER_RESOLUTION_DISABLED      = 0;
	public static final short TIMER_RESOLUTION_SECOND        = 1;
	public static final short TIMER_RESOLUTION_100msec       = 2;
	public static final short TIMER_OSCILATOR_100msec        = 3;
	public static final short TIMER_VALUE_FREQ_100msec       = 4;
	/**
	 * Offset from a timer number to its keep-alive result bit; timer 3 uses result bit 23. The
	 * same value seeds tmrOsc_keepAlive for oscillator timers.
	 */
	public static final short K_TIMER_KEEP_ALIVE             = 20;
	
	/**
	 * Return codes of loadSpecialOperands and loadSpecialOperandONE, numbered in the order the
	 * operands are loaded, so operand 4's code also means all earlier operands loaded.
	 */
	public static final short SPECIAL_ERR_OPERAND_1          		= 1;
	public static final short SPECIAL_ERR_OPERAND_2          		= 2;
	public static final short SPECIAL_ERR_OPERAND_2_NO_WRITTEABLE 	= 3;
	public static final short SPECIAL_ERR_OPERAND_3_IDX_SIZE 		= 4;
	public static final short SPECIAL_ERR_OPERAND_3 				= 5;
	public static final short SPECIAL_ERR_OPERAND_4        			= 6;
	
	public static final short MAX_LEADER_CALC_STAGES                     = 8;
	public static final short LOGIC_MBL_LONG_COMMENT 					= 1;
	
	
	/**
	 * gStackPtrPLC at 0xFF means no cross-program subroutine call is pending; the END handling in
	 * logicProcess switches program back only when it differs from 0xFF.
	 */
	private NxPLC()
	{
		logicRec = new LogicRecord();
		logicRecW = new LogicRecord();
		logic = new LogicData();
		logic.gStackPtrPLC = 0xFF;
		nxDB = NxDb.getInstance();
		nxBP = ProtocolBacnetPriorities.getInstance();
		System.out.println("Created three PLCs with "+XEE_LOGIC__MAX+" instructions each");
	}
	
	
	/**
	 * Static and assigned on every getInstance call; until then every EEPROM read or write in this
	 * class has no handle to use.
	 */
	static XeepromEmulator xee;
	private static NxPLC instance = new NxPLC();

	public static NxPLC getInstance() {
		xee = XeepromEmulator.getInstance();
		System.out.println("NxPLC returned instance");
		return instance;
	}
	
		
	/**
	 * Executes one instruction of the active program per call. The pass ends when idx passes the
	 * program or END is reached. The next call then moves to the next program, and after the third
	 * program it advances the once-per-scan flags and starts again at program 1, instruction 0.
	 */
	public void logicProcess()
	{
		short logType = 0;
		// All three flags are true here, so the skip branches below never run and each program
		// gets its pass in turn.
		boolean plc1act = true, plc2act = true, plc3act = true;
		
		if ( plc1act == false )
			if ( logic.idx == PLC_1_IDX )
				if(logic.activePLC == PLC_1_IDX)
					logic.idx = XEE_LOGIC__MAX;
		
		// Entered when idx reaches 400, or 4000 after END. loopSegundoCtr counts the passes that
		// leave program 1.
		if ( logic.idx >= XEE_LOGIC__MAX )
		{
			if(logic.activePLC == PLC_1_IDX)
				logic.loopSegundoCtr++; 
			logic.activePLC++;
			if(logic.activePLC == PLC_2_IDX )
				if ( plc2act == false )
					logic.activePLC++;
			if(logic.activePLC == PLC_3_IDX )
				if ( plc3act == false )
					logic.activePLC++;
			// Wrapping back to program 1 ends a full scan. The flags below change only here, so
			// each value they pass through lasts exactly one scan.
			if(logic.activePLC >= PLC_COUNT)
			{
				logic.activePLC = PLC_1_IDX;
				// clk_blogicCOS is cleared after the scan in which it was 2, but only when program
				// 3 finished through END. It is raised from 1 to 2 further down.
				if (logic.idx >= XEE_LOGIC__END_FLAG)
				{
					if ( logic.clk_blogicCOS >= 2 )
						logic.clk_blogicCOS = 0;
				}
				// Once energiaSecFlag becomes 1, it moves to 2 for exactly one scan and then back
				// to 0. TOTALIZER blocks act only in that scan.
				if (logic.energiaSecFlag >= 2)
					logic.energiaSecFlag = 0;
				else if ( logic.energiaSecFlag == 1 )
					logic.energiaSecFlag = 2;
				// Resetting is checked before incrementing. The first scan with clk_sec at 30 or
				// more moves the flag from 0 to 1, the next moves it to 2, and it returns to 0
				// once clk_sec drops below 30. TOTALIZER storage therefore fires once a minute, in
				// the scan where the flag is 1.
				if(logic.clk_b30secFlag > 1)
					if(logic.clk_sec < 30)
						logic.clk_b30secFlag = 0;
				if(logic.clk_b30secFlag < 2)
					if(logic.clk_sec >= 30 )
						logic.clk_b30secFlag++;
			}
			logic.idx = 0;
			// At the start of program 1, a pending clk_blogicCOS of 1 latches the tick count into
			// clk_hrTickCtrFreeze and restarts the counter. The value 2 tells HR_COUNTER blocks
			// that the frozen count is ready for this scan.
			if ( logic.clk_blogicCOS == 1)
				if(logic.activePLC == PLC_1_IDX )
				{
					logic.clk_blogicCOS = 2;
					logic.clk_hrTickCtrFreeze = logic.clk_hrTickCtr;
					logic.clk_hrTickCtr = 0;
				}
		}
		
		// In validate mode logicRead fills the shared logicRec; this fresh record is left
		// untouched.
		LogicRecord logicRecParam = new LogicRecord();
		logType = logicRead(logic.activePLC, logic.idx, LOGIC_READ_FULL_VALIDATE, logicRecParam);
		
		// END with no pending call finishes the program. Otherwise idx goes back to the CALL_SUB
		// instruction's index, with the 1000 marker standing for index 0 because 0 means the
		// return slot is empty. A cross-program call also restores the caller's program.
		if (logType == LOGIC_TYPE_END)
		{			
			if (logic.gStackPtr == 0)
				logic.idx = XEE_LOGIC__END_FLAG;
			else
			{
				// 1000 marks a subroutine called from instruction 0
				logic.idx = logic.gStackPtr == 1000 ? 0 : logic.gStackPtr;
				logic.gStackPtr = 0;
				if(logic.gStackPtrPLC != 0xFF)
				{
					logic.activePLC = logic.gStackPtrPLC;
					logic.gStackPtrPLC = 0;
				}
			}
			return;
		}
		
		// Only types 1..127 run. A NULL from logicRead, meaning failed operands, skips the
		// instruction. blockBeingExecuted feeds the debug snapshot at the end.
		if (logType != LOGIC_TYPE_NULL && logType < LOGIC_TYPE_CLEARED)
		{					
			logic.blockBeingExecuted = logic.idx;
			// The special block runs first. t1..t4 are loaded afterwards only so the debug
			// snapshot below shows its operands.
			if ( logType >= LOGIC_SPECIAL_100 && logType <= LOGIC_SPECIAL_126_SUPER_HEAT )
			{
				buildEspecialBlockCallFromPLC(logType);
				logic.t1 = validateTerm(0);
				logic.t2 = validateTerm(1);
				logic.t3 = validateTerm(2);
				logic.t4 = validateTerm(3);
			}
			else
			{
				switch (logType)
				{
					// A lighting group copies one state to up to eight relays. The source is a
					// result bit for resultIdx 0..19 or a relay for 40..59; other indexes do
					// nothing.
					case LOGIC_TYPE_LIGHT_GROUP:
					{
						if ( ((logicRec.resultIdx >= 20 ) && (logicRec.resultIdx < 40))|| (logicRec.resultIdx >= 60) )
							break;
						
						short val;
						// A result bit plus 8 gives PRIORITY_LOGIC_OFF or PRIORITY_LOGIC_ON. A
						// relay source gives 0 or 1, which are the undefined OFF/ON levels.
						if (logicRec.resultIdx < 20)
							val = (short)(getResultBit(logicRec.resultIdx) + 8);
						else
							val = (short)(getRelay(logicRec.resultIdx)&7);
						
						// Every nonzero byte among the four region/nr pairs is a 1-based relay
						// number. For example, region[0] = 5 drives relay 4.
						if (( logicRec.region[0] != 0 ) )
							setRelay((short)(logicRec.region[0] - 1), val);
						if ( logicRec.nr[0] != 0 )
							setRelay((short)(logicRec.nr[0] - 1), val);
						if ( logicRec.region[1] != 0 )
							setRelay((short)(logicRec.region[1] - 1), val);
						if ( logicRec.nr[1] != 0 )
							setRelay((short)(logicRec.nr[1] - 1), val);
						if ( logicRec.region[2] != 0 )
							setRelay((short)(logicRec.region[2] - 1), val);
						if ( logicRec.nr[2] != 0 )
							setRelay((short)(logicRec.nr[2] - 1), val);
						if ( logicRec.region[3] != 0 )
							setRelay((short)(logicRec.region[3] - 1), val);
						if ( logicRec.nr[3] != 0 )
							setRelay((short)(logicRec.nr[3] - 1), val);
						break;
					}
					// Two operand layouts are recognized first. The region pattern {0, RES_FLT,
					// DI, 0} sets the result bit when operands 2 and 3 are both nonzero. The
					// pattern {0, RES_FLT, DI, RES_BIT} edits bits of a float register.
					case LOGIC_TYPE_AND:
					case LOGIC_TYPE_NAND:
						if ((logicRec.region[0] == 0 ) && (logicRec.region[1] == RES_FLT ) && ( logicRec.region[2] == DI ) &&(logicRec.region[3] == 0 ) )
						{
							if ( ( logic.term_bits_validT2 ) && (logic.term_bits_validT3 == true) )
							{
								short iVal = (short)validateTerm(1);
								short iVal2 = (short)validateTerm(2);
								if ( ( iVal != 0 ) & ( iVal2 != 0 ) )
									setResultBit(logicRec.resultIdx, 1);
								else
									setResultBit( logicRec.resultIdx, 0 );
							}
							break;
						}
						
						// Mask mode: when operand 4 is on, the bits of operand 3 are set in
						// operand 2's value; otherwise they are cleared, and the result goes back
						// to result float nr[1]. Example: value 0b0101 and mask 0b0011 give 0b0111
						// when set and 0b0100 when cleared.
						if ((logicRec.region[0] == 0 ) && (logicRec.region[1] == RES_FLT ) && ( logicRec.region[2] == DI ) &&(logicRec.region[3] == RES_BIT ) )
						{
							if ( ( logic.term_bits_validT2 ) &&   ( logic.term_bits_validT3 ) && (logic.term_bits_validT4 == true) )
							{
								short iVal = (short)validateTerm(1);
								short iVal2 = (short)validateTerm(2);
								validateTerm(3);
								
								if ( logic.term_bits_t4 == true )
								{
									setResultBit(logicRec.resultIdx, 1);
									iVal = (short)(iVal | iVal2);
									setResultFloat(logicRec.nr[1], iVal );
								}
								else
								{
									setResultBit(logicRec.resultIdx, 0);
									iVal2 = iVal2 ^= 0xFFFF;
									iVal = (short)(iVal & iVal2);
									setResultFloat(logicRec.nr[1], iVal );
								}
							}
							break;
						}
						
						// Unconfigured operands count as true so they do not pull the AND down.
						// With only operands 1 and 2 configured and both on, AND gives 1 and NAND
						// gives 0.
						if ( logic.term_bits_validT1 == false )
							logic.term_bits_t1 = true;
						if ( logic.term_bits_validT2 == false )
							logic.term_bits_t2 = true;
						if ( logic.term_bits_validT3 == false )
							logic.term_bits_t3 = true;
						if ( logic.term_bits_validT4 == false )
							logic.term_bits_t4 = true;
						
						if ( ( logic.term_bits_t1 == true ) && (logic.term_bits_t2 == true ) && ( logic.term_bits_t3 == true ) && ( logic.term_bits_t4 == true ) )
						{
							if ( logType == LOGIC_TYPE_AND)
								setResultBit( logicRec.resultIdx, 1 );
							else
								setResultBit( logicRec.resultIdx, 0 );
						}
						else
						{
							if ( logType == LOGIC_TYPE_AND)
								setResultBit( logicRec.resultIdx, 0 );
							else
								setResultBit( logicRec.resultIdx, 1 );
						}
						break;
						
					// When the result is bit 239 or 244 and operands 2-4 are empty, the bit is
					// forced to 1. For RMT_ONLINE_DETECT this is the only effect.
					case LOGIC_TYPE_OR:
					case LOGIC_RMT_ONLINE_DETECT:
						if ( ( (logicRec.resultIdx == 239) || (logicRec.resultIdx == 244) ) && ( logicRec.region[1] == 0 ) && ( logicRec.region[2] == 0 ) && ( logicRec.region[3] == 0 ) )
						{
							setResultBit(logicRec.resultIdx, 1);
							break;
						}
						if ( logType == LOGIC_RMT_ONLINE_DETECT )
							break;
						// OR shares the NOR evaluation below with the result inverted
					case LOGIC_TYPE_NOR:
						// Unconfigured operands count as false so they do not raise the OR.
						if ( logic.term_bits_validT1 == false )
							logic.term_bits_t1 = false;
						if ( logic.term_bits_validT2 == false )
							logic.term_bits_t2 = false;
						if ( logic.term_bits_validT3 == false )
							logic.term_bits_t3 = false;
						if ( logic.term_bits_validT4 == false )
							logic.term_bits_t4 = false;
						
						if ( ( logic.term_bits_t1 == false) && (logic.term_bits_t2 == false ) && (logic.term_bits_t3 == false) && (logic.term_bits_t4 == false) )
						{
							if ( logType == LOGIC_TYPE_OR )
								setResultBit(logicRec.resultIdx, 0);
							else
								setResultBit(logicRec.resultIdx, 1);
						}
						else
						{
							if ( logType == LOGIC_TYPE_OR )
								setResultBit(logicRec.resultIdx, 1);
							else
								setResultBit(logicRec.resultIdx, 0);
						}
						break;
						
					// Only operands 1 and 2 take part; the bit flags were set in logicRead from
					// values of at least 1.
					case LOGIC_TYPE_XOR:
					case LOGIC_TYPE_XNOR:                                
						if ( logic.term_bits_t1 == logic.term_bits_t2 )
						{
							if ( logType == LOGIC_TYPE_XOR)
								setResultBit( logicRec.resultIdx, 0 );
							else
								setResultBit( logicRec.resultIdx, 1 );
						}
						else 
						{
							if (logType == LOGIC_TYPE_XOR)
								setResultBit( logicRec.resultIdx, 1 );
							else
								setResultBit( logicRec.resultIdx, 0 );
						}
						break;
						
						case LOGIC_TYPE_INVERT:
							if ( logic.term_bits_t1)
								setResultBit( logicRec.resultIdx, 0 );
							else
								setResultBit( logicRec.resultIdx, 1 );
							break;   
							
							// An unconfigured operand returns 0 from validateTerm, so it adds
							// nothing here and subtracts nothing below.
							case LOGIC_TYPE_MATH_ADD:
								float fVal = logic.t1 + logic.t2 + logic.t3 + logic.t4;
								setResultFloat(logicRec.resultIdx, fVal );
								break;
								
								case  LOGIC_TYPE_MATH_SUB:
									fVal = logic.t1 - logic.t2 - logic.t3 - logic.t4;
									setResultFloat(logicRec.resultIdx, fVal);
									break;
									
									case LOGIC_TYPE_MATH_MULT:
										fVal = logic.t1 * logic.t2;
										setResultFloat(logicRec.resultIdx, fVal);
										break;
										
										// Division by zero writes 0 instead of an infinite value;
										// logicRead has already required both operands to be
										// valid.
										case LOGIC_TYPE_MATH_DIV:
											if (logic.t2 == 0 )
												fVal = 0;
											else
												fVal = logic.t1 / logic.t2;
											setResultFloat(logicRec.resultIdx, fVal);
											break;
											
											// logicRead returns NULL unless both operands are
											// valid, so every comparison here works on two real
											// values.
											case LOGIC_TYPE_GREATER:
												setResultBit(logicRec.resultIdx, ((logic.t1 > logic.t2 ) ? 1 : 0));
												break;
												
												case LOGIC_TYPE_GREATER_EQ:
													setResultBit(logicRec.resultIdx, (logic.t1 >= logic.t2 ) ? 1 : 0);
													break;
													
													case LOGIC_TYPE_LESS:
														setResultBit(logicRec.resultIdx, (logic.t1 < logic.t2) ? 1 : 0 );
														break;
														
														case LOGIC_TYPE_LESS_EQ:
															setResultBit(logicRec.resultIdx, ( logic.t1 <= logic.t2) ? 1 : 0 );
															break;
															
															case LOGIC_TYPE_EQUAL:
																setResultBit(logicRec.resultIdx, (logic.t1 == logic.t2) ? 1 : 0 );
																break;
																
																case LOGIC_TYPE_NOT_EQ:
																	setResultBit(logicRec.resultIdx, ( logic.t1 != logic.t2 ) ? 1 : 0 );
																	break;
																	
																	
																	case LOGIC_TYPE_TIMER:
																		// logicRead already rejected timers from 16 upward
																		// and DI indexes from 100 upward; this guard repeats
																		// the first check.
																		if ( logicRec.resultIdx >= 16 )
																			break;
																		// In second and 100 ms modes the reload value comes
																		// from DI register nr[0]. The running timer is
																		// reloaded with it only while the keep-alive bit
																		// (timer + 20) is set, which the stager blocks raise
																		// after a stage change.
																		if ( ( logic.timerResolution[logicRec.resultIdx] == TIMER_RESOLUTION_SECOND) ||
																			 ( logic.timerResolution[logicRec.resultIdx] == TIMER_RESOLUTION_100msec ) )
																		{
																			logic.tmrOsc_reload[logicRec.resultIdx] = (short)xee.readADI(logicRec.nr[0]);
																			short s = (short)(logicRec.resultIdx + K_TIMER_KEEP_ALIVE);
																			if ( getResultBit( s ) != 0 )
																				nxDB.write(TMR_STAT, logicRec.resultIdx, logic.tmrOsc_reload[logicRec.resultIdx]);
																		}
																		// timer configuration and resolution tables in EEPROM
																		xee.writeXEEchar(xee.XEE_TMR_ADI_INDEX + logicRec.resultIdx, logicRec.nr[0]);
																		// Each execution rewrites the DI index and the mode
																		// into the EEPROM timer tables.
																		xee.writeXEEchar(xee.XEE_TMR_CONFIGURATION + logicRec.resultIdx, logic.timerResolution[logicRec.resultIdx]);
																		break;
			
			
				// region[0] = 0 branches always. region[0] = 1 branches on operand 2: when
				// region[3] is 0 it needs a value of at least 1, and otherwise it needs exactly 0.
				// Any other region[0] never branches.
				case LOGIC_TYPE_JUMP:
				case LOGIC_TYPE_CALL_SUB:  
					if ( (logicRec.region[0] == 0) || ( (logicRec.region[0] == 1) && ( ((logic.t2 >= 1) && (logicRec.region[3] == 0)) || ((logic.t2 == 0) && (logicRec.region[3] != 0)) ) ) )
					{
						// A jump adds nr[0]+1 to idx; from instruction 10 with nr[0] = 4, idx
						// becomes 15.
						if ( logType == LOGIC_TYPE_JUMP )
						{
							short iVal = (short)(logicRec.nr[0] + 1);
							logic.idx = (short)(logic.idx+iVal);
						}
						else
						{
							// Only one call level exists: a CALL_SUB met while a return is pending
							// is ignored.
							if ( logic.gStackPtr == 0)
							{
								logic.gStackPtr  = logic.idx == 0 ? (short)1000 : logic.idx;
								
								// The target is built from two bytes and made 0-based. For
								// example, region[2] = 1 and nr[2] = 10 give 266, so idx becomes
								// 265.
								int w = (logicRec.region[2] * 256) + logicRec.nr[2];
								short iVal = (short)(w - 1);
								logic.idx = iVal ;
								// nr[3] from 1 to 3 picks the program that holds the subroutine,
								// and the caller's program is saved for END. Any other value keeps
								// the current program.
								short i = logicRec.nr[3];
								if ( i >= 1 && i <= 3)
								{
									logic.gStackPtrPLC = logic.activePLC;
									logic.activePLC = (short)(i-1);
								}
								else
									logic.gStackPtrPLC = 0xFF;
							}
						}
					}
					break;
					
					
					// resultIdx 127 allows a second assignment from slots 2/3. That pass runs only
					// when operands 3 and 4 are both valid; otherwise the loop stops after the
					// first pass.
					case LOGIC_TYPE_OUT_ASGN:
						short outAsgnCnt = logicRec.resultIdx == 127 ? (short)0 : (short)1;
						short outAsgnOff = 0;
						while (outAsgnCnt < 2 )
						{
							short sNr = logicRec.nr[ASGN_SRC + outAsgnOff];
							short dRgn = logicRec.region[ASGN_DEST + outAsgnOff];
							short dNr = logicRec.nr[ASGN_DEST + outAsgnOff];
							// The source is read afresh by region rather than from t1..t4. For DF,
							// DI and DB that means a read from the EEPROM emulator.
							fVal = getSourceValue(sNr, outAsgnOff);
							
							// The first pair writes only when operands 1 and 2 are valid, and the
							// second only when operands 3 and 4 are.
							if ( ( outAsgnOff != 0 || ( logic.term_bits_validT1 == true && logic.term_bits_validT2 == true ) )
								 && ( outAsgnOff != 2 || ( logic.term_bits_validT3 == true && logic.term_bits_validT4 == true ) ) )
								logicAssignOutput(dRgn, dNr, fVal, WrOvrAuto_WRITE );
							
							outAsgnOff = 2;
							outAsgnCnt++;
							
							if ( ( logic.term_bits_validT3 == false ) || ( logic.term_bits_validT4 == false ) )
								break;
						}
						break;
						
						
						// The previous output is taken from the destination itself, an AO or a
						// result float. The band output is then smoothed toward it, clamped to
						// min/max and written back. An AO is also clamped to 0..100 and written at
						// process priority, which an override blocks.
						case LOGIC_TYPE_PROPORTIONAL_CONTROL:
							short dRgn = logicRec.region[3];
							short dNr = logicRec.nr[3];
							
							if ( dRgn == AO )
								logic.previousValue = nxDB.ao[dNr].getCurrValue();
							else
								logic.previousValue = getResultFloat(dNr);
							
							// Example: process value 75, set point 70 and band 10 give +50 % in
							// controlSpBp. With minimum 0 and maximum 100 the target is 50.
							fVal = propControl(logic.processVariable, logic.setPoint, logic.propBand, logic.minimum, logic.maximum );
							logic.previousValue = integratePLC(logic.previousValue, fVal, logic.integration);

							logic.previousValue = limitValue(logic.previousValue, logic.minimum, logic.maximum);

							if ( dRgn == AO )
							{
								logic.previousValue = limit_0_10V(logic.previousValue );
								analogOutputWrite(dNr, logic.previousValue, AO_PRIORITY_PROCESS );
							}
							else
								setResultFloat(dNr, logic.previousValue);
							break;
							
							
							// Totals live in result floats, so resultIdx must be below 40. There
							// are three counting modes: a high-speed counter for BI 0 or 1, edge
							// counting for other BI, BO or result-bit sources, and an averaging
							// mode when region[1] is 254.
							case LOGIC_TYPE_TOTALIZER:
								if ( logicRec.resultIdx >= 40 )
									break;
								
								dRgn = logicRec.region[0];
								dNr = logicRec.nr[0];
								
								if ( ( dRgn != RES_FLT ) || ( dNr >= 40 ) || ( logicRec.region[1] != 254 ) )
								{
									// For BI 0 and 1 the hardware pulse counter clk_hsCtr is added
									// and then cleared; it is halved unless nr[1] is 2 or more.
									if ( ( dRgn == BI ) && ( dNr <= 1) )
									{
										if ( ( logicRec.resultIdx >= 0 ) && (logicRec.resultIdx <= 40 ) )
										{
											if ( logicRec.nr[1] >= 2 )
												nxDB.rf[logicRec.resultIdx].currValue += logic.clk_hsCtr[dNr];
											else
												nxDB.rf[logicRec.resultIdx].currValue += ( logic.clk_hsCtr[dNr] / 2.0f );
										}
										logic.clk_hsCtr[dNr] = 0;
									}
									else
									{
										// Any other source region returns from logicProcess at
										// once, which also skips the debug snapshot.
										short val;
										if ( ( dRgn == BI ) && ( dNr < 40 ) )
											val = binInpStatus(dNr);
										else if ( ( dRgn == BO ) && ( dNr < 60 ) )
											val = getRelay(dNr);
										else if ( dRgn  == RES_BIT )
											val = getResultBit(dNr);
										else
											return;
										
										// Counts a change of the source only in the direction
										// nr[1] asks for. nr[1] = 0 counts changes to 0, 1 counts
										// changes to nonzero, and 2 or more counts both.
										if ( ( logicRec.resultIdx  <= 40 ) && ( logic.totalizerBits[logicRec.resultIdx] != val ) )
										{
											if ( ( ( ( logicRec.nr[1] == 0 ) && ( val == 0 ) ) || ( ( logicRec.nr[1] == 1 ) && ( val != 0 ) ) ) || ( logicRec.nr[1] >= 2 ) )
												nxDB.rf[logicRec.resultIdx].currValue += 1;
											logic.totalizerBits[logicRec.resultIdx] = val;
										}
									}
								}
								
								
								// region[1] from 1 to 60 is a storage period in minutes. Once a
								// minute, when the current minute is a boundary for that period,
								// the total is copied to result float nr[2] and restarted from 0.
								// For example, a period of 15 stores at minutes 0, 15, 30 and 45.
								if ( ( logicRec.region[1] >= 1 ) && ( logicRec.region[1] <= 60 ) )
								{
									if ( logic.clk_b30secFlag == 1 )
									{
										logic.resolMin = logicRec.region[1];
										if ( resolutionOkToStore() != 0 )
										{
											if ( ( logicRec.region[2] == RES_FLT ) && ( logicRec.nr[2] < 40 ))
											{
												setResultFloat(logicRec.nr[2], getResultFloat(logicRec.resultIdx) );
												setResultFloat(logicRec.resultIdx, 0);
											}
										}
									}
								}
								else
								{
									// Without a period, DF nr[3] is the stored copy of the total.
									// In mode 0 the total is raised to the stored value when below
									// it. Otherwise it is written to DF near the start of every
									// fifth minute, in the scan where energiaSecFlag is 2.
									if ( ( logicRec.region[3] == DF ) && ( logicRec.nr[3] < 100 ) )
									{
										if ( logicRec.region[1] == 0 )
										{
											fVal = xee.readADF(logicRec.nr[3]);
											if ( nxDB.rf[logicRec.resultIdx].currValue < fVal )
												nxDB.rf[logicRec.resultIdx].currValue = fVal;
											else
												if ( ( (logic.clk_sec <= 1 ) && ( (logic.clk_min %  5) == 0 ) ) && ( logic.energiaSecFlag == 2 ) )
													xee.writeADF(logicRec.nr[3], nxDB.rf[logicRec.resultIdx].currValue);
										}
										else if ( logicRec.region[1] == 254 )
										{
											// Averaging mode. Each energiaSecFlag scan adds result
											// float nr[0] to the sum and counts one sample in
											// nr[2]. Every tenth minute with more than 60 samples,
											// sum/count/6 is added to DF nr[3] and both are
											// restarted. Example: 3000 over 120 samples adds 4.17.
											if ( (logic.clk_sec <= 1 ) &&  ((logic.clk_min % 10) == 0 ) && ( nxDB.rf[logicRec.nr[2]].currValue > 60 ) )
											{
												fVal = getResultFloat(logicRec.resultIdx) / getResultFloat(logicRec.nr[2]);
												fVal /= 6;
												fVal += xee.readADF(logicRec.nr[3]);
												xee.writeADF(logicRec.nr[3], fVal);
												setResultFloat(logicRec.resultIdx, 0);
												setResultFloat(logicRec.nr[2], 0);
											}
											else
											{
												if ( logic.energiaSecFlag == 2 )
												{
													fVal = getResultFloat(logicRec.resultIdx) + getResultFloat(logicRec.nr[0]);
													setResultFloat(logicRec.resultIdx, fVal);
													short iVal = (short)(getResultFloat(logicRec.nr[2]));
													iVal++;
													setResultFloat(logicRec.nr[2], iVal);
												}
											}
										}
									}
								}
								break;
								
								
								
						case LOGIC_TYPE_MIN:
							// MIN starts from t1, so an invalid t1 still enters as 0; operands 1
							// and 2 are compared only when both are valid.
							fVal = logic.t1;
							if ( ( logic.term_bits_validT1 ) && ( logic.term_bits_validT2 == true ) )
								fVal = (logic.t1 < logic.t2) ? logic.t1 : logic.t2;
							if ( ( logic.term_bits_validT3 == true ) )
								fVal = (logic.t3 < fVal) ? logic.t3 : fVal;
							if ( ( logic.term_bits_validT4 == true ) )
								fVal = (logic.t4 < fVal) ? logic.t4 : fVal;
							setResultFloat(logicRec.resultIdx, fVal);
							break;
							
						case LOGIC_TYPE_MAX:
							// MAX starts from 0. Unless operands 1 and 2 are both valid, the
							// result cannot fall below 0.
							fVal = 0;
							if ( ( logic.term_bits_validT1 ) && ( logic.term_bits_validT2 == true ) )
								fVal = (logic.t1 > logic.t2) ? logic.t1 : logic.t2;
							if ( ( logic.term_bits_validT3 == true ) )
								fVal = (logic.t3 > fVal) ? logic.t3 : fVal;
							if ( ( logic.term_bits_validT4 == true ) )
								fVal = (logic.t4 > fVal) ? logic.t4 : fVal;
							setResultFloat(logicRec.resultIdx, fVal);
							break;
							
						// Averages only valid operands: with t1 = 10 and t3 = 20 valid, the result
						// is 15. With none valid, 0 is written.
						case LOGIC_TYPE_AVG:
						{
							fVal = 0;
							short val = 0;
							if ( logic.term_bits_validT1 == true )
							{
								fVal += logic.t1;
								val++;
							}
							if ( logic.term_bits_validT2 == true )
							{
								fVal += logic.t2;
								val++;
							}
							if ( logic.term_bits_validT3 == true )
							{
								fVal += logic.t3;
								val++;
							}
							if ( logic.term_bits_validT4 == true )
							{
								fVal += logic.t4;
								val++;
							}

							if ( val != 0 )
								fVal /= val;
							setResultFloat(logicRec.resultIdx, fVal);
							break;
						}
							
						case LOGIC_TYPE_ALTERN_PARALLEL:
							alternateAndParallel();
							break;
							
						// In the scan where clk_blogicCOS is 2 and operand 1 is on, the frozen
						// tick count is added to the running hours in the result float.
						case LOGIC_TYPE_HR_COUNTER:
							fVal = getResultFloat(logicRec.resultIdx);
							if ( logic.clk_blogicCOS > 1 )
							{
								if ( logic.t1 >= 1 )
								{
									// hours per 50 ms tick
									float fVal2 = 1.3888889e-05f * logic.clk_hrTickCtrFreeze;
									fVal += fVal2;
									setResultFloat(logicRec.resultIdx, fVal);
								}
							}
							// store once 5 minutes (in hours) have accumulated
							if ( fVal >= 0.083333336f )
							{
								// Operand 2 holds the DF total loaded in logicRead. The partial
								// hours are added to it, written to DF nr[1], and the result float
								// starts again from 0.
								xee.writeADF(logicRec.nr[1], (float)(logic.t2 + fVal));
								setResultFloat(logicRec.resultIdx, 0);
							}
							logic.t2 += fVal;
							break;
							
						case LOGIC_TYPE_AHU_RTU:
							airHandlerUnit_roofTopUnit_stage();
							break;
							
						// The in-range test needs operands 1-3 valid, with t1 as the low limit, t2
						// as the high limit and t3 as the value. Latching mode keeps the current
						// bit between the limits.
						case LOGIC_HYSTERESYS_InRANGE:
							if ( ( logic.term_bits_validT1 == true ) && ( logic.term_bits_validT2 == true ) && ( logic.term_bits_validT3 == true ) )
							{
								if ( ( logicRec.nr[3] & HYST_FLAGS_TYPE ) == 0 )
								{
									short i = logicRec.nr[3];
									short val;
									// Exclusive compare unless GLT_GLET is set. With limits 20 and
									// 25, the value 20 is in range only in inclusive mode.
									if ( ( i & HYST_FLAGS_GLT_GLET ) == 0 )
									{
										if ( (logic.t1 < logic.t3) && (logic.t3 < logic.t2) )
											val = 1;
										else
											val = 0;
									}
									else
									{
										if ( (logic.t1 <= logic.t3) && (logic.t3 <= logic.t2) )
											val = 1;
										else
											val = 0;
									}
									if ( ( i & HYST_FLAGS_INVERT ) != 0 )
									{
										if ( val != 0 )
											val = 0;
										else
											val = 1;
									}
									setResultBit(logicRec.resultIdx, val);
								}
								else
								{
									// Latching: an on bit turns off only below t1, and an off bit
									// turns on only above t2. With 20/25, rising to 26 turns on
									// and the bit stays on until the value drops under 20.
									short i = getResultBit(logicRec.resultIdx);
									if ( (logicRec.nr[3] & HYST_FLAGS_GLT_GLET) == 0 )
									{
										if ( i != 0 )
										{
											if ( logic.t3 < logic.t1 )
												setResultBit(logicRec.resultIdx, 0);
										}
										else
										{
											if ( logic.t3 > logic.t2 )
												setResultBit(logicRec.resultIdx, 1);
										}
									}
									else
									{
										if ( i != 0 )
										{
											if ( logic.t3 <= logic.t1 )
												setResultBit(logicRec.resultIdx, 0);
										}
										else
										{
											if ( logic.t3 >= logic.t2 )
												setResultBit(logicRec.resultIdx, 1);
										}
									}
								}
							}
							break;
							
						case LOGIC_START_STOP:
							// Seal-in: the bit is on while operand 1 is on and operand 3 is off,
							// once started by operand 2; the current bit keeps it running after
							// operand 2 drops.
							if ( ( logic.term_bits_validT1 ) && ( logic.term_bits_validT2 == true ) && ( logic.term_bits_validT3 == true ) )
							{
								short i = getResultBit(logicRec.resultIdx);
								if ( (logic.term_bits_t1) && ( logic.term_bits_t2 ||  (i != 0) ) && (logic.term_bits_t3 == false ) )
									setResultBit(logicRec.resultIdx, 1);
								else
									setResultBit(logicRec.resultIdx, 0);
							}
							break;
							
							
						// Computes (t1 AND t2) OR (t3 AND t4). A pair with neither operand
						// configured is false; within a configured pair a missing operand counts
						// as true, so t1 alone decides the first pair.
						case LOGIC_AND_OR:
						case LOGIC_AND_OR_INV:
							if ( (logic.term_bits_validT1 == false) && (logic.term_bits_validT2 == false ) )
							{
								logic.term_bits_t1 = false;
								logic.term_bits_t2 = false;
							}
							else
							{
								if ( logic.term_bits_validT1 == false )
									logic.term_bits_t1 = true;
								if ( logic.term_bits_validT2 == false )
									logic.term_bits_t2 = true;
							}
							
							if ( (logic.term_bits_validT3 == false) && (logic.term_bits_validT4 == false ) )
							{
								logic.term_bits_t3 = false;
								logic.term_bits_t4 = false;
							}
							else
							{
								if ( logic.term_bits_validT3 == false )
									logic.term_bits_t3 = true;
								if ( logic.term_bits_validT4 == false )
									logic.term_bits_t4 = true;
							}
							
							if ( ( ( logic.term_bits_t1 && logic.term_bits_t2) ) ||  ( ( logic.term_bits_t3 && logic.term_bits_t4 )) )
							{
								if ( logType == LOGIC_AND_OR)
									setResultBit(logicRec.resultIdx, 1);
								else
									setResultBit(logicRec.resultIdx, 0);
							}
							else
							{
								if ( logType == LOGIC_AND_OR )
									setResultBit(logicRec.resultIdx, 0);
								else
									setResultBit(logicRec.resultIdx, 1);
							}
							break;
							
							
							case LOGIC_PID_STAGER:
								PIDControlWithStages();
								break;

							case LOGIC_PROP_STAGER:
								proportionalStager();
								break;
								
							case LOGIC_LEADER_CALCULATOR:
								calculateLeaderWithEnables();
								break;
							
							case LOGIC_LIMITS:
								// Clamps t1 between t2 and t3; limitValue swaps the limits when
								// given in reverse order.
								if ( ( logic.term_bits_validT1 ) && ( logic.term_bits_validT2 ) && ( logic.term_bits_validT3 ) )
								{
									fVal = limitValue(logic.t1, logic.t2, logic.t3);
									setResultFloat(logicRec.resultIdx, fVal);
								}
								break;
								
								
			                case LOGIC_STAGGERED_START:
			                	staggeredStartStop();
			                	break;

							
							// Transfers resultIdx+1 consecutive values, from 1 to 40. Each pass
							// rereads operand 1 at the stepped nr[0] and checks that destination
							// slot 2 is valid. For example, resultIdx 3 copies sources nr..nr+3 to
							// dNr..dNr+3.
							case LOGIC_MULTI_TRANSFER:
								outAsgnCnt = (short)(logicRec.resultIdx + 1);
								if ( ( outAsgnCnt != 0 ) && ( outAsgnCnt <= 40 ) )
								{
									dRgn = logicRec.region[1];
									dNr = logicRec.nr[1];
									for ( int i = 0; i < outAsgnCnt; i++ )
									{
										logic.termValidateClear();
										fVal = validateTerm(0);
										validateTerm(1);
										if ( ( logic.term_bits_validT1 == true ) && ( logic.term_bits_validT2 == true ) )
											logicAssignOutput(dRgn, dNr, fVal, WrOvrAuto_WRITE );
										logicRec.nr[0]++;
										dNr++;
									}
								}
								break;
								
							case LOGIC_MULTIPLE_BLOCK_LINKED:
								multipleBlockLinked();
								break;
								
							default:
								break;
				}
			}
			
			// When a tool has selected this block and program, the term flags are packed into
			// gLogicTermValidate: bits 0-3 hold t1..t4 and bits 4-7 their validity. For example,
			// t1 on with operands 1 and 2 valid gives 1+16+32 = 49. The counter tells the reader a
			// fresh snapshot exists.
			if ( ( logic.gLogicTermValidateIdx == logic.blockBeingExecuted ) && ( logic.g_plcNr == logic.activePLC) )
			{
				short validatedBits = 0;
				if ( logic.term_bits_t1 )
					validatedBits++;
				if ( logic.term_bits_t2 )
					validatedBits += 2;
				if ( logic.term_bits_t3 )
					validatedBits += 4;
				if ( logic.term_bits_t4 )
					validatedBits += 8;
				if ( logic.term_bits_validT1 )
					validatedBits += 16;
				if ( logic.term_bits_validT2 )
					validatedBits += 32;
				if ( logic.term_bits_validT3 )
					validatedBits += 64;
				if ( logic.term_bits_validT4 )
					validatedBits += 128;
				logic.gLogicTermValidate = validatedBits;
				
				logic.gLogicT1 = logic.t1;
				logic.gLogicT2 = logic.t2;
				logic.gLogicT3 = logic.t3;
				logic.gLogicT4 = logic.t4;
				logic.gLogicBlockBeingUsed++;
			}
			
		}
		return;
	}
	
	
	/**
	 * Writes one value to any writable region. Binary destinations take 1 for values of at least
	 * 1.0, so 0.99 writes 0. Relays go through setRelay with the priority matching the write mode.
	 */
	public void logicAssignOutput( short dRgn, short dNr, float fVal, short writeOverrideAuto )
	{
		// Indexes outside NxDb's range for the region make the call do nothing.
		if ( nxDB.checkRanges(dRgn, dNr) == false)
			return;
		
		int val = (fVal >= 1.0) ? 1 : 0;
		
		switch ( dRgn )
		{
		case BO:
			switch ( writeOverrideAuto )
			{
			case WrOvrAuto_WRITE:
				if ( val == 0 )
					setRelay(dNr, PRIORITY_LOGIC_OFF);
				else
					setRelay(dNr, PRIORITY_LOGIC_ON);
				break;
			case WrOvrAuto_OVERRIDE:
				if ( val == 0 )
					setRelay(dNr, PRIORITY_OVERRIDE_COMM_OFF);
				else
					setRelay(dNr, PRIORITY_OVERRIDE_COMM_ON);
				break;
			case WrOvrAuto_AUTO:
				setRelay(dNr, PRIORITY_RELEASE_COMM_OVR);
				break;
			}
			break;
			
		case AO:
			// The write mode is passed unchanged as the AO priority (see AO_PRIORITY_*).
			analogOutputWrite(dNr, fVal, writeOverrideAuto );
			break;
		case DF:
			nxDB.write(NxObjectTypes.OBJECT_TYPE_DF.getValue(), dNr, fVal);
			break;
		// DI registers are written with the DW object type.
		case DI:
			nxDB.write(NxObjectTypes.OBJECT_TYPE_DW.getValue(), dNr, fVal);
			break;
		case DB:
			nxDB.write(NxObjectTypes.OBJECT_TYPE_DB.getValue(), dNr, fVal);
			break;
		case RES_BIT:
			setResultBit(dNr, val);
			break;
		case RES_FLT:
			setResultFloat(dNr, fVal);
			break;
		case TMR_STAT:
			nxDB.tm[dNr].setCurrValue(fVal);
			break;
		case RMT_PT:
			nxDB.rm[dNr].setCurrValue(fVal);
			break;
		default:
			return;
		}
		
		return;
	}
	
	
	/**
	 * Returns the type byte or LOGIC_TYPE_NULL. NULL comes back for an index past the program, a
	 * program without a base address, or, in validate mode, operands that fail the block's checks.
	 */
	public short logicRead( short activePLC, short idx, short flag, LogicRecord logicRecParam  )
	{
		int xAddr;
		
		if ( idx >= XEE_LOGIC__MAX )
			return( LOGIC_TYPE_NULL );
		
		// Example: program 2, instruction 3 starts at XEE_LOGIC__64KEE_PLC2 + 30.
		if ( ( xAddr = getPLC_baseAddress( activePLC ) ) == 0 )
			return( LOGIC_TYPE_NULL );
		else
			xAddr += (XEE_LOGIC__SIZE * idx);
		
		short type = xee.readXEEchar(xAddr++);
		
		if ( flag == LOGIC_READ_TYPE_ONLY )
		{
			logicRecParam.type = type;
			return( logicRecParam.type );
		}
		else if ( flag == LOGIC_READ_FULL_NO_VALIDATE )
		{
			logicRecParam.type = type;
			for ( short i = 0; i < 4; i++ )
			{
				logicRecParam.region[i] = xee.readXEEchar(xAddr++);
				logicRecParam.nr[i] = xee.readXEEchar(xAddr++);
			}
			logicRecParam.resultIdx = xee.readXEEchar(xAddr++);
			
			return( logicRecParam.type );
		}
		
		// Validate mode fills the shared logicRec, not the caller's record.
		int addr = xAddr;
		logicRec.type = type;
		
		for ( short i = 0; i < 4; i++ )
		{
			logicRec.region[i] = xee.readXEEchar(addr++);
			logicRec.nr[i] = xee.readXEEchar(addr++);
		}
		logicRec.resultIdx = xee.readXEEchar(addr++);
		
		// Light groups, totalizers, section labels, the stagers, long comments, special blocks and
		// types from 128 load their own operands or none, so they return here without term
		// loading.
		if ( (  logicRec.type > LOGIC_TYPE_LIGHT_GROUP ) && ( logicRec.type < LOGIC_TYPE_CLEARED )
				&& ( logicRec.type != LOGIC_TYPE_TOTALIZER ) && ( logicRec.type != LOGIC_TYPE_SECTION_LABEL )
				&& ( logicRec.type != LOGIC_PID_STAGER ) && ( logicRec.type != LOGIC_STAGGERED_START )
				&& ( logicRec.type != LOGIC_MULTIPLE_BLOCK_LINKED ) && ( logicRec.type != LOGIC_PROP_STAGER )
				&& ( ( logicRec.type < LOGIC_SPECIAL_100 ) || ( logicRec.type > LOGIC_SPECIAL_126_SUPER_HEAT ) ) )
		{
			if ( ( logicRec.type >= LOGIC_TYPE_GREATER ) && ( logicRec.type <= LOGIC_TYPE_NOT_EQ ) )
			{
				// Comparisons need both operands valid or the instruction is skipped.
				logic.termValidateClear();
				logic.t1 = validateTerm(0);
				logic.t2 = validateTerm(1);
				if ( ( logic.term_bits_validT1 != true ) || ( logic.term_bits_validT2 != true ) )
					return(LOGIC_TYPE_NULL);
			}
			else if ( ((logicRec.type >= LOGIC_TYPE_AND) && (logicRec.type <= LOGIC_TYPE_INVERT)) ||
					  (logicRec.type >= LOGIC_HYSTERESYS_InRANGE && logicRec.type <= LOGIC_AND_OR_INV) ||
					  LOGIC_RMT_ONLINE_DETECT == logicRec.type)
			{
				// Boolean blocks turn each operand into a flag that is on for values of at least
				// 1, so 0.5 reads as off. Hysteresis also keeps the raw values.
				logic.termValidateClear();
				if ( validateTerm(0) >= 1 )
					logic.term_bits_t1 = true;
				if ( validateTerm(1) >= 1 )
					logic.term_bits_t2 = true;
				if ( validateTerm(2) >= 1 )
					logic.term_bits_t3 = true;
				if ( validateTerm(3) >= 1 )
					logic.term_bits_t4 = true;
				if ( logicRec.type == LOGIC_HYSTERESYS_InRANGE )
				{
					logic.t1 = validateTerm(0);
					logic.t2 = validateTerm(1);
					logic.t3 = validateTerm(2);
					logic.t4 = validateTerm(3);
				}
			}
				else if ( ( logicRec.type == LOGIC_TYPE_MATH_ADD ) || ( logicRec.type == LOGIC_TYPE_MATH_SUB ) || ( logicRec.type == LOGIC_TYPE_MIN ) ||
	                  ( logicRec.type == LOGIC_TYPE_MAX  ) || ( logicRec.type == LOGIC_LIMITS )  || ( logicRec.type == LOGIC_MULTI_TRANSFER ) ||
					  (logicRec.type == LOGIC_TYPE_AVG) || (logicRec.type == LOGIC_LEADER_CALCULATOR) )
				{
					// Arithmetic and selection blocks write a result float, so resultIdx must be
					// below 40.
					if ( logicRec.resultIdx >= 40 )
						return(LOGIC_TYPE_NULL);
					logic.termValidateClear();
					logic.t1 = validateTerm(0);
					logic.t2 = validateTerm(1);
					logic.t3 = validateTerm(2);
					logic.t4 = validateTerm(3);
				}
				else if ( ( logicRec.type == LOGIC_TYPE_MATH_MULT ) || ( logicRec.type == LOGIC_TYPE_MATH_DIV ) )
				{
					if ( logicRec.resultIdx >= 40 )
						return(LOGIC_TYPE_NULL);
					logic.termValidateClear();
					logic.t1 = validateTerm(0);
					logic.t2 = validateTerm(1);
					if ( ( logic.term_bits_validT1 != true ) || ( logic.term_bits_validT2 != true ) )
						return(LOGIC_TYPE_NULL);
				}
				else if ( logicRec.type == LOGIC_TYPE_TIMER )
				{
					// Rejects timers above 15 and DI reload registers above 99. The mode is taken
					// from region[0], and the disabled, second and 100 ms modes need nothing more.
					if ( logicRec.resultIdx >= 16 )
						return(LOGIC_TYPE_NULL);
					if ( logicRec.nr[0] >= 100 )
						return( LOGIC_TYPE_NULL );
					
					logic.timerResolution[logicRec.resultIdx] = logicRec.region[0];
					if ( logicRec.region[0] < TIMER_OSCILATOR_100msec )
						return ( logicRec.type );
					
					short us = (short)validateTerm(1);
					if ( logicRec.region[0] == TIMER_OSCILATOR_100msec )
					{
						// Oscillator mode takes its reload directly from operand 2, capped at
						// 1000.
						logic.tmrOsc_keepAlive[logicRec.resultIdx] = K_TIMER_KEEP_ALIVE;
						logic.tmrOsc_reload[logicRec.resultIdx] = us;
						if ( logic.tmrOsc_reload[logicRec.resultIdx] > 1000)
							logic.tmrOsc_reload[logicRec.resultIdx] = 1000;
					}
					else if ( logicRec.region[0] == TIMER_VALUE_FREQ_100msec )
					{
						logic.tmrOsc_keepAlive[logicRec.resultIdx] = K_TIMER_KEEP_ALIVE;
						// Frequency mode converts operand 2 to a period: 50 gives 1/(50/100) = 2.
						// A value of 0 divides to infinity, and Math.min turns that into 1000.
						logic.tmrOsc_reload[logicRec.resultIdx] = (short)Math.min(1000.0f, 1.0f/(validateTerm(1)/100.0f));
							
							if ( logic.tmrOsc_reload[logicRec.resultIdx] > 1000)
							logic.tmrOsc_reload[logicRec.resultIdx] = 1000;
					}
					
					// Slot 2 names where the oscillator output goes.
					logic.tmrOsc_dRegion[logicRec.resultIdx] = logicRec.region[2];
					logic.tmrOsc_dNr[logicRec.resultIdx] = logicRec.nr[2];
				}
					else if ( (logicRec.type == LOGIC_TYPE_JUMP) || ( logicRec.type == LOGIC_TYPE_CALL_SUB ) )
					{
						// Only operand 2 is needed, for the branch condition.
						logic.t2 = validateTerm(1);
					}
					else if ( logicRec.type == LOGIC_TYPE_OUT_ASGN )
					{
						logic.termValidateClear();
						logic.t1 = validateTerm(0);
						logic.t2 = validateTerm(1);
						logic.t3 = validateTerm(2);
						logic.t4 = validateTerm(3);
					
					// Flags are nonzero tests here, unlike the at-least-1 tests of the boolean
					// blocks.
					logic.term_bits_t1 = ( logic.t1 != 0 );
					logic.term_bits_t2 = ( logic.t2 != 0 );
					logic.term_bits_t3 = ( logic.t3 != 0 );
					logic.term_bits_t4 = ( logic.t4 != 0 );
					}
					else if ( logicRec.type == LOGIC_TYPE_PROPORTIONAL_CONTROL )
					{
						logic.termValidateClear();
						
						logic.processVariable = validateTerm(0);
						logic.setPoint = validateTerm(1);
						// Operands 2 and 3 address runs of registers: set point and band at nr[1]
						// and nr[1]+1, and minimum, maximum and integration at nr[2]..nr[2]+2. The
						// nr values are restored afterwards.
						logicRec.nr[1]++;
						logic.propBand = validateTerm(1);
						logicRec.nr[1]--;
						logic.minimum = validateTerm(2);
						logicRec.nr[2]++;
						logic.maximum = validateTerm(2);
						logicRec.nr[2]++;
						logic.integration = validateTerm(2);
						logicRec.nr[2] -= 2;
						logic.previousValue = validateTerm(3);
						
						if ( (logic.term_bits_validT1 != true) || (logic.term_bits_validT2 != true) || (logic.term_bits_validT3 != true) || (logic.term_bits_validT4 != true) )
							return(LOGIC_TYPE_NULL);
					}
					else if ( logicRec.type == LOGIC_TYPE_HR_COUNTER)
					{
						// The hour counter keeps its total in DF slot 1, and its running hours in
						// a result float below 40.
						if ( ( logicRec.resultIdx >= 40 ) || (logicRec.region[1] != DF ) )
							return(LOGIC_TYPE_NULL);
						logic.termValidateClear();
						logic.t1 = validateTerm(0);
						logic.t2 = validateTerm(1);
						if ( (logic.term_bits_validT1 != true) || (logic.term_bits_validT2 != true) )
							return(LOGIC_TYPE_NULL);
					}
					else if ( logicRec.type != LOGIC_TYPE_ALTERN_PARALLEL && logicRec.type != LOGIC_TYPE_AHU_RTU )
						return(LOGIC_TYPE_NULL);
		}

		// Any other type in 2..127 without a branch above has already returned NULL and is
		// skipped.
		return( logicRec.type );
}

	/**
	 * Writes logicRecW in the byte order logicRead expects. Returns 1 when the index or program is
	 * invalid and 0 after writing.
	 */
	public short logicWrite(short activePLC, short idx)
	{
		int addr;
		
		if (idx >= XEE_LOGIC__MAX)
			return(1);
		
		if ((addr = getPLC_baseAddress(activePLC)) == 0)
			return(1);
		else
			addr += (XEE_LOGIC__SIZE * idx);

		xee.writeXEEchar(addr++, logicRecW.type);

		for(int i=0; i<4; ++i)
		{
			xee.writeXEEchar(addr++, logicRecW.region[i]);
			xee.writeXEEchar(addr++, logicRecW.nr[i]);
		}

		xee.writeXEEchar(addr++, logicRecW.resultIdx);
		
		return( 0 );
	}
	
	
	
	/**
	 * Loads operand idx (0..3) from logicRec. Only the low nibble of its region counts;
	 * multipleBlockLinked uses the high one. An index within the region's bound marks the operand
	 * valid and returns its value. Region 0, an unknown region or an index beyond the bound
	 * returns 0 and leaves the validity flag unset.
	 */
	public float validateTerm(int idx)
	{
		short localIndex = logicRec.nr[idx];
		
		if(idx > 3)
			return(0);
		
		
		short region = (short)(logicRec.region[idx] & 0x0F);

		switch( region )
		{
			case 0: return(0);
			case 1:if ( localIndex >= 40 ) break; validTermBit(idx); return ( nxDB.ai[localIndex].getCurrValue() );
			case 2:if ( localIndex >= 40 ) break; validTermBit(idx); return ( nxDB.bi[localIndex].getCurrValue() );
			case 3:if ( localIndex >= 10 ) break; validTermBit(idx); return ( nxDB.ao[localIndex].getCurrValue() );
			case 4:if ( localIndex >= 60 ) break; validTermBit(idx); return ( nxDB.bo[localIndex].getCurrValue() );
			case 5:if ( localIndex >= 100 ) break; validTermBit(idx); return ( nxDB.df[localIndex].getCurrValue() );
			case 6:if ( localIndex >= 100 ) break; validTermBit(idx); return ( nxDB.di[localIndex].getCurrValue() );
			case 7:if ( localIndex >= 100 ) break; validTermBit(idx); return ( nxDB.db[localIndex].getCurrValue() );
			// Result-bit and result-float indexes run to 254, matching the guards in getResultBit
			// and getResultFloat.
			case 8:if ( localIndex >= 255 ) break; validTermBit(idx); return ( getResultBit(localIndex) );
			case 9:if ( localIndex >= 255 ) break;  validTermBit(idx); return ( getResultFloat(localIndex) );
			case 10:if ( localIndex >= 16 ) break; validTermBit(idx);  return ( nxDB.tm[localIndex].getCurrValue() );
			case 11:if ( localIndex >= 255 ) break; validTermBit(idx);  return ( nxDB.rm[localIndex].getCurrValue() );
			// A constant is always valid, with no bound check.
			case 12: validTermBit(idx); return(logicRec.nr[idx]);
			default: break;
		}
		return( 0 );
	}
	
	
	/**
	 * Maps operand index 0..3 to the flag validT1..validT4; other indexes are ignored.
	 */
	public void validTermBit( int idx )
	{
		switch (idx)
		{
		case 0:
			logic.term_bits_validT1 = true;
			break;
		case 1:
			logic.term_bits_validT2 = true;
			break;
		case 2:
			logic.term_bits_validT3 = true;
			break;
		case 3:
			logic.term_bits_validT4 = true;
			break;
		default:
			break;
		}
		return;
	}
	
	
	/**
	 * Result bits 0..254 exist; any other index reads 0, and writes to it are ignored.
	 */
	public short getResultBit( short idx )
	{
		if ( idx >= 0 && idx < 255 )
			return ( (short) nxDB.rb[idx].getCurrValue() );
		return( 0 );
	}
	
	public void setResultBit( short idx, int val )
	{
		if ( idx >= 0 && idx < 255 )
			nxDB.rb[idx].setCurrValue( val );
		return;
	}
	
	
	
	public float getResultFloat( short idx )
	{
		if ( idx >= 0 && idx < 255 )
			return( nxDB.rf[idx].getCurrValue() );
		return( 0.0f );
	}
	
	public void setResultFloat( short idx, float val )
	{
		if ( idx >= 0 && idx < 255 )
			nxDB.rf[idx].setCurrValue( val );
		return;
	}
	
	
	/**
	 * Values are clamped to 0..100 before any mode is applied, so 130 becomes 100. Process writes
	 * give way to an override. Release clears the mask bit but keeps the value. Power-on and
	 * power-down force 0.
	 */
	public void analogOutputWrite(short anOutNr, float val, short priority )
	{
		if ( anOutNr < 0 || anOutNr >= 10 )
			return;

		if ( val < 0 )
			val = 0;
		if ( val > 100 )
			val = 100;

		switch ( priority )
		{
		case AO_PRIORITY_PROCESS:
			if ( !nxDB.ao[anOutNr].isOverride() )
				nxDB.ao[anOutNr].setCurrValue(val);
			break;
		case AO_PRIORITY_OVERRIDE:
			nxDB.ao[anOutNr].setCurrValue(val);
			analogOutputOvrdSetRst(anOutNr, 1);
			break;
		case AO_PRIORITY_OVR_RELEASE:
			analogOutputOvrdSetRst (anOutNr, 0);
			break;
		case AO_PRIORITY_POWER_ON:
		case AO_PRIORITY_POWER_DOWN:
				nxDB.ao[anOutNr].setCurrValue(0);
			break;
		case AO_PRIORITY_LAST_PRIORITY:
			nxDB.ao[anOutNr].setCurrValue(val);
			break;
		default:
			break;
		}
		return;
	}
	
	public void analogOutputOvrdSetRst(short anOutNr, int flag )
	{
	    int ovrdMask = 1;
	    // Output n uses bit n; outputs stop at 9, so the mask fits in the short.
	    ovrdMask = ovrdMask << anOutNr;
	    if ( flag == 0 )
	        aoOverrideActFlg &= ~ovrdMask;
	    else
	    	aoOverrideActFlg |= ovrdMask;
	    return;
	}
	
	public short analogOutputOvrdState(short anOutNr )
	{
	    int ovrdMask = 1;
	    ovrdMask = ovrdMask << anOutNr;
	    if ( (aoOverrideActFlg & ovrdMask) != 0 )
	      return( 1 );
	    else
	    	return( 0 );
	}


	/**
	 * Reduces a relay's value to 0 or 1; a relay outside 0..59 reads 0.
	 */
	public short getRelay(short relayNr)
	{
		if ((relayNr < 0) || (relayNr >= 60))
			return 0;
		else
			if (nxDB.bo[relayNr].getCurrValue() == 0)
				return(0);
		else
			return(1);
	}

	public short getRelayPriorityBits(short relayNr, int flag)
	{
		if ((relayNr < 0) || (relayNr >= 60))
			return 0;

		// Returns only the status bits selected by flag, such as BO_MASK_PRIORITY for bits 1-2.
		return((short)(nxDB.bo[relayNr].getStatus() & flag));
	}

	/**
	 * Gates a relay action by the BACnet priority array, records the action in the BACnet slot
	 * that matches it, and then applies it through setPrioritizedRelay. Returns -1 when refused,
	 * otherwise that method's result.
	 */
	public short setRelay(short relayNr, int action)
	{
		int BACnetPriorityLevel;
		int NXpriorityLevel;
		short idx = relayNr;

		if ( idx >= 60)
			return -1;


		// Power-down commands bypass the BACnet check entirely.
		if ( action == PRIORITY_RELEASE_POWER_DOWN )
		{
			return( setPrioritizedRelay( idx, action));
		}
		else if ( action == PRIORITY_POWER_DOWN)
		{
			return( setPrioritizedRelay( idx, action));
		}
		else
		{
			BACnetPriorityLevel = nxBP.getBACnetCurrentPriorityLevel( idx );

			// AUTO is always refused. A communication release is refused while BACnet level 1-4 is
			// active. A local release always passes.
			if ( action >= PRIORITY_AUTO )
			{
				if ( action == PRIORITY_AUTO )
					return( -1 );
				else if ( action == PRIORITY_RELEASE_COMM_OVR )
					if (  BACnetPriorityLevel <= 4 )
						return( -1 );
			}
			else
			{
				// For levels 0..15 the current BACnet level is mapped to the 0..15 scale; a weaker
				// action, one with a higher code, is refused.
				NXpriorityLevel = nxBP.normalizePriorities( BACnetPriorityLevel );
				if ( action > NXpriorityLevel )
					return ( -1 );
			}

			// The BACnet value is 1 for off and 2 for on.
			int value = (action & 1) + 1;


			if ( action == PRIORITY_RELEASE_LOCAL_OVR)
			{
				nxBP.setBACnetPriority(idx, 0x1, 0);
			}
			else if ( action == PRIORITY_RELEASE_COMM_OVR)
			{
				if ( BACnetPriorityLevel > 4 )
					nxBP.setBACnetPriority( idx, 0x5, 0 );
			}
			else if ( ( action >= PRIORITY_OVERRIDE_LOCAL_OFF ) && ( action <= PRIORITY_OVERRIDE_LOCAL_ON ) )
			{
				nxBP.setBACnetPriority( idx,  0x1, value);
			}
			else if ( action <= PRIORITY_OVERRIDE_COMM_ON )
			{
				// Codes 0-3 as well as 6-7 reach this branch and write BACnet slot 5, and only
				// while the current level is above 4.
				if ( BACnetPriorityLevel > 4 )
					nxBP.setBACnetPriority( idx, 0x5, value );
			}
			else if ( action <= PRIORITY_LOGIC_ON )
			{
				if ( BACnetPriorityLevel > 8 )
				{
					nxBP.setBACnetPriority( idx, 0x9, value);
				}
			}
			else
			{
				// Schedule, communication and operate codes (10..15) share BACnet slot 11.
				if ( BACnetPriorityLevel > 10 )
					nxBP.setBACnetPriority( idx, 0xB, value );
			}
			return( setPrioritizedRelay( idx, action) );
		}
	}



	/**
	 * Applies an action to a relay's value and status byte. Returns -1 when refused and otherwise
	 * the resulting on/off state.
	 */
	public short setPrioritizedRelay(short relayNr, int action)
	{
		short retVal = 0;

		if ( ( relayNr < 0 ) || ( relayNr >= 60))
			return( -1 );

		float fVal = 0.0f;
		if ( ( action & 1) != 0 )
			fVal = 1.f;

		switch ( action )
		{
		// Ends a local override and returns the state saved when it began; the relay value is left
		// as the override set it.
		case PRIORITY_RELEASE_LOCAL_OVR:
			nxDB.bo[relayNr].setOverrideL(false);
			if ( (nxDB.bo[relayNr].status & BO_MASK_LOCAL_OVERRIDE ) != 0 )
			{
				nxDB.bo[relayNr].status &= ~BO_MASK_LOCAL_OVERRIDE;
				if ( ( nxDB.bo[relayNr].status & BO_MASK_LAST_STATE_LOC_OVR ) != 0 )
					retVal = 1;
				else
					retVal = 0;
			}
			else
				retVal = -1;
			break;

		// Ends a communication override only when no local override is active, and restores the
		// relay to the state saved when the override began.
		case PRIORITY_RELEASE_COMM_OVR:
			if ((( nxDB.bo[relayNr].status & BO_MASK_LOCAL_OVERRIDE ) == 0 ) && ( (nxDB.bo[relayNr].status & BO_MASK_COMM_OVERRIDE) != 0 ))
			{
				nxDB.bo[relayNr].setOverride(false);
				nxDB.bo[relayNr].status &= ~BO_MASK_COMM_OVERRIDE;
				if ( ( nxDB.bo[relayNr].status &  BO_MASK_LAST_STATE_COMM_OVR ) != 0 )
				{
					nxDB.bo[relayNr].setCurrValue(1.f);
					retVal = 1;
				}
				else
				{
					nxDB.bo[relayNr].setCurrValue(0.f);
					retVal = 0;
				}
			}
			else
				retVal = -1;
			break;

		// Power-down clears the whole status byte, including override flags, and switches the
		// relay off.
		case PRIORITY_POWER_DOWN:
		case PRIORITY_RELEASE_POWER_DOWN:
			nxDB.bo[relayNr].setStatus(0);
			nxDB.bo[relayNr].setCurrValue(0.f);
			break;

		case PRIORITY_UNDEFINED_OFF:
		case PRIORITY_UNDEFINED_ON:
		case PRIORITY_LOGIC_OFF:
		case PRIORITY_LOGIC_ON:
		case PRIORITY_SCHEDULE_OFF:
		case PRIORITY_SCHEDULE_ON:
		case PRIORITY_COMM_OFF:
		case PRIORITY_COMM_ON:
		case PRIORITY_OPERATE_OFF:
		case PRIORITY_OPERATE_ON:
			// Normal levels are refused while either override is active.
			if ( (nxDB.bo[relayNr].status & (BO_MASK_COMM_OVERRIDE | BO_MASK_LOCAL_OVERRIDE))!= 0 )
				retVal = -1;
			else
			{
				nxDB.bo[relayNr].setCurrValue(fVal);
				// The low three status bits take the action's low three bits. For example,
				// SCHEDULE_ON (11) stores 3: the action bit on and priority bits 01.
				nxDB.bo[relayNr].status &= 0xF8;
				action &= 7;
				nxDB.bo[relayNr].status |= action;
				retVal =  (short)(action & 1);
			}
			break;

		// Refused under a local override. Only the first entry saves the prior action bit, so a
		// later override does not replace the state to return to.
		case PRIORITY_OVERRIDE_COMM_OFF:
		case PRIORITY_OVERRIDE_COMM_ON:
			if ( ( nxDB.bo[relayNr].status & BO_MASK_LOCAL_OVERRIDE ) != 0 )
				retVal = -1;
			else
			{
				nxDB.bo[relayNr].setOverride(true);
				nxDB.bo[relayNr].setCurrValue(fVal);
				if ( ( nxDB.bo[relayNr].status & BO_MASK_COMM_OVERRIDE ) == 0 )
				{
					if ( (nxDB.bo[relayNr].status & BO_MASK_ACTION) != 0  )
						nxDB.bo[relayNr].status |= BO_MASK_LAST_STATE_COMM_OVR;
					else
						nxDB.bo[relayNr].status &= ~BO_MASK_LAST_STATE_COMM_OVR;
					nxDB.bo[relayNr].status |= BO_MASK_COMM_OVERRIDE;
				}
				retVal = (short)(action & BO_MASK_ACTION);
			}
			break;

		// A local override is always accepted and saves the prior state only on entry.
		case PRIORITY_OVERRIDE_LOCAL_OFF:
		case PRIORITY_OVERRIDE_LOCAL_ON:
			nxDB.bo[relayNr].setOverrideL(true);
			nxDB.bo[relayNr].setCurrValue(fVal);

			if ( ( nxDB.bo[relayNr].status & BO_MASK_LOCAL_OVERRIDE ) == 0 )
			{
				if ( ( nxDB.bo[relayNr].status & BO_MASK_ACTION ) != 0 )
					nxDB.bo[relayNr].status |= BO_MASK_LAST_STATE_LOC_OVR;
				else
					nxDB.bo[relayNr].status &= ~BO_MASK_LAST_STATE_LOC_OVR;
				nxDB.bo[relayNr].status |= BO_MASK_LOCAL_OVERRIDE;
			}
			retVal = (short)(action & BO_MASK_ACTION);
			break;

		default:
			retVal = -1;
		}

		return( retVal );
	}


	/**
	 * Reduces a binary input to 0 or 1; inputs outside 0..39 read 0.
	 */
	short binInpStatus( int binInpNr)
	{
	    if (binInpNr < 0 || binInpNr >= 40)
	        return(0);
	    else
	    {
	    	if (nxDB.bi[binInpNr].getCurrValue() == 0)
	    		return(0);
	    	else
	    		return(1);
	    }
	}

	
	
	/**
	 * Reads the source of an OUT_ASGN pair by the region in slot outAsgnOff. DF, DI and DB come
	 * from the EEPROM emulator. A constant region returns sNr itself. Out-of-range or unknown
	 * sources give 0.
	 */
	public float getSourceValue( short sNr, short outAsgnOff)
	{
		float local_float;

		if ( sNr < 0 || sNr >= 255 )
			return( 0 );


		if ( nxDB.checkRanges(logicRec.region[ASGN_SRC + outAsgnOff], sNr) == false )
			return( 0 );

		switch (logicRec.region[ASGN_SRC + outAsgnOff])
		{
		case AI:      local_float = nxDB.ai[sNr].getCurrValue();          break;
		case BI:      local_float = binInpStatus(sNr);                    break;
		case AO:      local_float = nxDB.ao[sNr].getCurrValue();          break;
		case BO:      local_float = getRelay(sNr);                 break;
		case DF:      local_float = xee.readADF(sNr);           			  break;
		case DI:      local_float = xee.readADI(sNr);           			  break;
		case DB:      local_float = xee.readADB(sNr);				          break;
		case RES_BIT: local_float = getResultBit(sNr);                    break;
		case RES_FLT: local_float = getResultFloat(sNr);                  break;
		case TMR_STAT: local_float = nxDB.tm[sNr].getCurrValue();                 break;
		case RMT_PT:  local_float = nxDB.rm[sNr].getCurrValue();                  break;
		case LOGIC_RGN_K_BYTE:  local_float = sNr;                          break;
		default:    local_float = 0;                             break;
		}

		return( local_float );
	}

	/**
	 * Scales the deviation to a percent of the band, then maps that percent into the
	 * minimum..maximum range.
	 */
	public float propControl(float processVariable, float setPoint, float propBand, float minimo, float maximo )
	{
	    float ftemp;

	    ftemp = controlSpBp(setPoint, propBand, processVariable);
	    return ( ratiometricConvert(minimo, maximo, ftemp) );

	}

	/**
	 * A zero band returns 0. Otherwise the deviation is a percent of the band: 75 against 70 with
	 * band 10 gives 50.
	 */
	public float controlSpBp(float setPoint, float BandaProp, float processVariable )
	{
		if ( BandaProp == 0 ) return( 0 );

		processVariable -= setPoint;
		processVariable /= BandaProp;
		processVariable *= 100;
		return( processVariable );
	}

	/**
	 * Values under 0.001 become 0 and values over 100 become 100.
	 */
	public float limit_0_10V(float val)
	{
		if ( val < 0.001f)
			return 0;
		else if ( val > 100)
			return 100;
		else
			return val;
	}
	/**
	 * Maps a percent onto a range: minimum 0, maximum 10 and 50 % give 5. With the limits reversed
	 * the output falls as the percent rises: minimum 100, maximum 0 and 20 % give 80.
	 */
	public float ratiometricConvert(float minimo, float maximo, float val )
	{
		float ratioBand;
		if ( maximo > minimo )
		{
			ratioBand = ( maximo - minimo ) / 100;
			val *= ratioBand;
			val += minimo;
		}
		else
		{
			ratioBand = ( minimo - maximo ) / 100;
			val *= ratioBand;
			val = minimo - val;
		}
		return( val );
	}

	/**
	 * First-order smoothing: the output moves 1/N of the way from lastValue toward newValue, where
	 * N is the integration seconds, scaled by logic.loopSegundo when that is nonzero. For example,
	 * 40 toward 60 with N = 4 gives 45. Integration below 1 truncates to 0 and returns newValue
	 * unchanged.
	 */
	public float integratePLC(float lastValue, float newValue, float integrateValueSeconds )
	{
		if ( (short)integrateValueSeconds != 0 )
		{
			if ( logic.loopSegundo != 0 )
				integrateValueSeconds = integrateValueSeconds  * logic.loopSegundo;
			newValue = ( 1.f / integrateValueSeconds ) * ( newValue - lastValue );
			newValue += lastValue;
		}

		return( newValue );
	}


	/**
	 * Same smoothing with N = seconds × 0.2, used only from 3 seconds up. With 10 s, N is 2, so 0
	 * toward 10 gives 5.
	 */
	public float integrateADC(float lastValue, float newValue, float integrateValueSeconds )
	{
		if ( integrateValueSeconds >= 3 )
		{
			integrateValueSeconds = (float) (integrateValueSeconds * 0.2 );
			newValue = ( 1 / integrateValueSeconds ) * ( newValue - lastValue );
			newValue += lastValue;
			return( newValue );
		}
		return( newValue );
	}


	/**
	 * Clamps to [min, max], swapping the limits first when given reversed.
	 */
	public float limitValue( float  fVal, float  min, float  max )
	{
		if ( min > max )
		{
			float swap = min;
			min = max;
			max = swap;
		}

		if ( fVal < min ) return( min );
			else if ( fVal > max ) return( max );

		return( fVal );
	}
	
	/**
	 * Clamps without swapping; with min above max, any value below min returns min.
	 */
	public short limitValueByte(short val, short min, short max)
	{
		if ( val < min ) return( min );
			else if ( val > max ) return( max );

		return( val );
	}
	

	// EEPROM base address of each PLC program
	public int getPLC_baseAddress(short plcNr )
	{
		// 0 marks an unknown program; logicRead and logicWrite treat a zero base as invalid.
		switch( plcNr )
		{
		case 0:
			return( xee.XEE_LOGIC__BASE );
		case 1:
			return( xee.XEE_LOGIC__64KEE_PLC2 );
		case 2:
			return( xee.XEE_LOGIC__64KEE_PLC3 );
		default:
			return( 0 );
		}
	}
	
	
		/**
		 * Returns 1 when the current minute is a storage boundary for a period of resolMin
		 * minutes. Periods up to 5 store on minutes ending in 0 or 5; up to 10 on minutes ending
		 * in 0; up to 15 on quarter hours; up to 20 at 0/20/40; up to 30 at 0/30. Longer periods
		 * store on the hour, and every period above 1 also stores at minute 0.
		 */
		public short resolutionOkToStore(  )
		{
			// 0 and 255 never store, and 1 stores every minute.
			if ( ( logic.resolMin == 0 ) || (logic.resolMin == 255 ) )
				return( 0 );

			if ( logic.resolMin == 1 )
				return( 1 );

			short min10 = (short)(logic.clk_min / 10);
			short min1 = (short) (logic.clk_min - (min10 * 10) );

			if ( logic.resolMin <= 5 )
				if ( ( min1 == 0 ) || ( min1 == 5 ) )
					return( 1 );

			if ( ( logic.resolMin > 5 ) && ( logic.resolMin <= 10 ) )
				if ( min1 == 0 )
					return( 1 );

			if ( ( logic.resolMin>  10 ) && ( logic.resolMin <= 15 ) )
				if ( ( logic.clk_min == 0 ) || ( logic.clk_min == 15 ) || ( logic.clk_min == 30 ) || ( logic.clk_min == 45 ) )
					return( 1 );

			if ( ( logic.resolMin > 15 ) && ( logic.resolMin <= 20 ) )
				if ( (logic.clk_min == 0) || (logic.clk_min == 20) || (logic.clk_min == 40) )
					return( 1 );

			if ( ( logic.resolMin > 20 ) && ( logic.resolMin <= 30 ) )
				if ( ( logic.clk_min == 0 ) || ( logic.clk_min == 30 ) )
					return( 1 );

			if ( (logic.clk_min == 0) )
				return( 1 );

		    return( 0 );
		}

	/**
	 * Does nothing; ALTERN_PARALLEL blocks dispatch here.
	 */
	public void alternateAndParallel()
	{
			return;
	}

	/**
	 * Does nothing; AHU_RTU blocks dispatch here.
	 */
	public void airHandlerUnit_roofTopUnit_stage( )
	{
			return;
	}


	/**
	 * PID step run from a result float clock. Slot 0 keeps the 50 ms tick of the last run, and a
	 * step runs once at least five ticks have passed. Ten set points give gains, limits, a 1-based
	 * result-float base, scale, stage count, offset and fixed set point. The output, times the
	 * stage count, goes to slot 1.
	 */
	public void PIDControlWithStages( )
	{
		if ( logicRec.region[0] != RES_FLT ) return;

		short last50msCount;
		short tickDiff;

		if ( loadSpecialOperandONE() != 0 ) return;
		last50msCount = logic.special_operand1;

		if ( last50msCount == logic.ms50SecCounter ) return;
		else if ( logic.ms50SecCounter > last50msCount )
		{
			if ( ( logic.ms50SecCounter -  last50msCount ) < 5 ) return;
			else tickDiff = (short)(logic.ms50SecCounter - last50msCount);
		}
		else
		{
			// The tick counter wraps at 256. A last value of 250 and a current value of 3 give 9
			// ticks, so dt is 0.45 s.
			short msL = (short)(logic.ms50SecCounter + 256 - last50msCount);
			if ( msL < 5 ) return;
			else tickDiff = msL;
		}

		// Stored before the remaining operands are checked, so a step that fails them still
		// restarts the interval.
		setResultFloat(logicRec.nr[0], logic.ms50SecCounter);

		if ( loadSpecialOperands() != 0 ) return;

		// Needs 9 or 10 set points, a result-float destination, and set points in DF no higher
		// than 91.
		if ( ( logicRec.region[1] != RES_FLT ) || ( logic.special_setPtNr < 9 )  || ( logic.special_setPtNr > 10 )
			|| ( logicRec.region[2] != DF ) || ( logicRec.nr[2] > 91 ) ) return;

		logic.PID_Kp = logic.special_setPoints[0];
		logic.PID_Ki = logic.special_setPoints[1];
		logic.PID_Kd = logic.special_setPoints[2];
		logic.PID_min = logic.special_setPoints[3];
		logic.PID_max = logic.special_setPoints[4];
		logic.PID_ptrIdxResFlts = (short)logic.special_setPoints[5];
		logic.PID_scale = logic.special_setPoints[6];
		logic.PID_numberOfStages = logic.special_setPoints[7];
		logic.PID_offset = logic.special_setPoints[8];
		logic.PID_fixedSP = logic.special_setPoints[9];

		if ( ( logic.PID_ptrIdxResFlts < 1 ) || ( logic.PID_ptrIdxResFlts > 250 ) ) return;

		// State sits at the 1-based base: integral at base-1, previous error at base, the set
		// point used with 9 set points at base+1, and the scaled output at base+2. A base of 100
		// uses result floats 99 to 102.
		short pIdx = (short)(logic.PID_ptrIdxResFlts - 1);

		float  integral = getResultFloat(pIdx);


		float  previous_error = getResultFloat((short)(pIdx + 1));
		float setpoint;
		// With 9 set points the set point comes from a result float; with 10 it is the fixed one
		// in set point 9.
		if ( logic.special_setPtNr == 9 )
			setpoint = getResultFloat((short)(pIdx + 2));
		else
			setpoint = logic.PID_fixedSP;

		setpoint += logic.PID_offset;

		float measured_value = logic.special_pv;
		float  dt = tickDiff * 0.05f;
		// A positive error, with the measured value below the set point, raises the output.
		float  error = setpoint - measured_value;

		float  proportional = logic.special_setPoints[0] * error;
		float  integral_val = logic.special_setPoints[1] * integral;
		float  derivative = ( error - previous_error ) / dt;

		float  derivative_val = logic.special_setPoints[2] * derivative;
		float  output = proportional + integral_val + derivative_val;

		output = limitValue(output, logic.special_setPoints[3], logic.special_setPoints[4]);
		// anti-windup: integrate only while not saturated in the error's direction
		if ( ( output < logic.special_setPoints[4] ) || ( error < 0) )
			if ( ( output > logic.special_setPoints[3] ) || ( error > 0 ) )
				integral += error * dt;

		// Integral and error are saved for the next step, which uses them for the integral and
		// derivative terms.
		setResultFloat(pIdx, integral);
		setResultFloat((short)(pIdx + 1), error);

		// Set point 6 of zero skips the scaled copy.
		if ( logic.special_setPoints[6] != 0 )
			setResultFloat( ( short )(pIdx  + 3 ), output * logic.special_setPoints[6] );


		especialWriteResult( output * logic.special_setPoints[7] );

		return;
	}

	/**
	 * Stages equipment up or down by one step per interstage timer period. Slot 0 is run/stop,
	 * slot 1 receives the stage count, and slot 3 gives the required stages. Ten set points
	 * describe the timer, equipment counts, enables, leader, the result-bit bases for outputs,
	 * hour counters, feedback and alarms, and the flags. Outputs are switched in rotation starting
	 * at the leader.
	 */
	public void proportionalStager( )
	{
		short currentStages, j, i;
		float numberOfRequiredStages;
		short emergencyStopRun, timerInterstages;
		short nrMainEqs;
		short currentLeaderStage;
		short enableIndexP;
		short indexToOutputResBits, indexToHrCntrStartBits;
		short indexToAlarmResBits, indexToFeedbackResBits, nrSubEqs = 0, totalEqs, stageEnabled = 0, startingAstage = 0;
		short operated = 0;
		int flags=0;

		if ( loadSpecialOperands() != 0 ) return;
		if ( ( logic.special_setPtNr != 10 )  || ( logicRec.region[1] != RES_FLT ) ) return;

		currentStages = (short)logic.special_result;
		numberOfRequiredStages = logic.special_pv;
		emergencyStopRun = (short)logic.special_operand1;

		{
			// Timer and result-bit bases are given 1-based. Flags: bit 0 drives hour-counter bits,
			// bit 1 enables alarm checks, and bit 2 checks alarms per sub-equipment rather than
			// per main equipment.
			timerInterstages = (short)(logic.special_setPoints[0] - 1);
			nrMainEqs = (short)logic.special_setPoints[1];
			nrSubEqs = (short)logic.special_setPoints[2];
			enableIndexP = (short)logic.special_setPoints[3];
			currentLeaderStage = (short)logic.special_setPoints[4];
			indexToOutputResBits = (short)(logic.special_setPoints[5] - 1);
			indexToHrCntrStartBits = (short)(logic.special_setPoints[6] - 1);
			indexToFeedbackResBits = (short)(logic.special_setPoints[7] - 1);
			indexToAlarmResBits = (short)(logic.special_setPoints[8] - 1);
			flags = (short)logic.special_setPoints[9];

			totalEqs = (short)(nrMainEqs * nrSubEqs);

			// The leader is kept within 1..number of main equipments.
			currentLeaderStage = limitValueByte( currentLeaderStage, (short)0x01, (short) (nrMainEqs ) );



			// Up to 8 main and 4 sub equipments. Each base must keep its bits inside result bits
			// 39..199. The enable run must stay below DB 99, and the timer must be one of the 16.
			if ( ( nrMainEqs < 1 || nrMainEqs > 8 ) || ( nrSubEqs < 1 || nrSubEqs > 4 )                     ||
				( indexToOutputResBits < 39  || indexToOutputResBits > 199 )    ||
				( indexToHrCntrStartBits < 39 || indexToHrCntrStartBits > 199 )   ||
				( indexToFeedbackResBits < 39 || indexToFeedbackResBits > 199)     ||
				( indexToAlarmResBits < 39 || indexToAlarmResBits > 199)       ||
				( enableIndexP + nrMainEqs  >= 99 ) ||
				( timerInterstages >= 16 ) )
				return;

			
			// A run input of 0 or result bit 252 switches every output off, clears hour-counter
			// and alarm bits as flagged, and reports 0 stages.
			if ( emergencyStopRun == 0 || getResultBit( (short) 252 ) != 0 )
			{
				for ( j = 0; j < nrMainEqs; j++ )
				{
					if ( ( flags & 1 ) != 0 )
						setResultBit(  ( short ) ( indexToHrCntrStartBits + j), 0  );
				}

				for ( j = 0; j < totalEqs; j++ )
				{
					setResultBit(  ( short ) (indexToOutputResBits + j   ), 0 );

					if ( ( flags & 2) != 0 )
						if ( ( flags & 4 ) != 0 || ( j < nrMainEqs ) )
							setResultBit(  ( short ) ( indexToAlarmResBits + j ), 0 );
				}

				especialWriteResult(  0 );
		        return;
			}
			else
			{
				// While the interstage timer still runs nothing changes. Its keep-alive bit is
				// dropped so the TIMER block does not reload it.
				if ( nxDB.read( TMR_STAT, timerInterstages ) != 0 )
				{
					setResultBit( ( short ) ( timerInterstages + K_TIMER_KEEP_ALIVE), 0  );
					return;
				}

                // A running output whose feedback bit is 0 raises its alarm. j*(totalEqs/i) picks
                // the first sub-output of each main when alarms are per main: with 3 mains of 2,
                // outputs 0, 2 and 4.
                if ( ( flags & 2) != 0 )
                {
                	if ( ( flags & 4 ) == 0 )
                		i = nrMainEqs;
                	else
                		i = totalEqs;

                	for ( j = 0; j < i; j++ )
                	{
                		if ( getResultBit( (short) (indexToOutputResBits + (j * ( totalEqs / i ) ) ) ) == 1 )
                			setResultBit(  ( short ) ( indexToAlarmResBits + j ), ( short ) ( getResultBit(  ( short ) ( indexToFeedbackResBits + j ) ) == 0 ? 1 : 0 ) );
                	}
                }

                // Moves one stage per period. It adds when the required count, truncated, exceeds
                // the current count, and removes when required is below current - 0.5. Otherwise
                // it returns without refreshing the timer. With 2 running, 2.7 required changes
                // nothing, while 1.4 drops to 1.
                if (  ( short ) numberOfRequiredStages > currentStages  )
                {
                	currentStages++;
                	startingAstage = 1;
                }
                else
                	if ( numberOfRequiredStages < ( currentStages - 0.5f )  )
                	{
                		if ( currentStages != 0 )
				        	currentStages--;
                	}
                	else
                		return;

                currentStages = ( short ) limitValueByte( currentStages, ( short ) 0x0, totalEqs );

                // Rotation starts at the leader's first output: leader 2 with 2 subs starts at
                // output 2 and wraps past the last output.
                short start = ( short ) ( ( currentLeaderStage - 1 ) * nrSubEqs );
                short turnOn = 1;

                for ( i = 0; i < totalEqs; i++ )
                {
                    // Once as many enabled outputs as the stage count are on, the rest of the
                    // rotation is switched off.
                    if ( operated + 1 > currentStages )
                    	turnOn = 0;

                    if ( ( flags & 2) != 0 )
                    {
                    	// In the step that adds a stage, the alarm bit at the current rotation
                    	// position is set from its feedback bit.
                    	if ( ( ( currentStages - 1 == i ) && turnOn != 0 ) && startingAstage != 0 )
                    	{
                    		if ( ( flags & 4 ) != 0 )
                        		setResultBit(  ( short ) ( indexToAlarmResBits + start), i == ( short ) ( totalEqs - 1 ) ? getResultBit(  ( short ) ( indexToFeedbackResBits + start) ) : getResultBit(  ( short ) ( indexToFeedbackResBits + start) ) );
                    		else
                    		{
                    			if ( ( i % nrSubEqs ) == 0 )
                    				setResultBit(  ( short ) ( indexToAlarmResBits + ( start / nrSubEqs ) ), getResultBit(  ( short ) ( indexToFeedbackResBits + ( start / nrSubEqs ) ) ) );
                    		}
                    	}
                    }


    				if ( ( i % nrSubEqs ) == 0 )
    				{
                        // At each main-equipment boundary, its enable is read from DB
                        // enableIndexP-1+main; a base of 0 treats all as enabled.
                        stageEnabled = ( enableIndexP == 0 ) ?  1 : ( xee.readADB( ( short ) ( enableIndexP-1 + ( start / nrSubEqs ) ) ) == 0 ? (short)0 : (short)1 );

                        if ( ( flags & 1) != 0 )
                        	setResultBit(  ( short ) ( indexToHrCntrStartBits + ( start / nrSubEqs ) ), ( short ) ( stageEnabled & turnOn ) );

                        // A disabled main has all its sub-outputs turned off and skipped without
                        // being counted, so the next enabled equipment takes its place in the
                        // stage count.
                        if ( stageEnabled == 0 )
                        {
                            // disabled main stage: switch off all its sub-stages
                            for ( short k = 0; k < nrSubEqs; k++ )
                            {
                                setResultBit(  ( short ) ( indexToOutputResBits + start ), 0 );
                                start++;
                                if ( start >= totalEqs )
                                    start = 0;
                            }
                            i += nrSubEqs - 1;
                            continue;
                        }
    				}


                    setResultBit(  ( short ) ( indexToOutputResBits + start ), ( short ) ( stageEnabled & turnOn ) == 0 ? 0 : 1 );

                    start++;
                    if ( start >= totalEqs )
                        start = 0;

                    operated++;

                    if ( operated >= totalEqs )
                        break;
                }

                // Setting keep-alive lets the TIMER block reload the interstage timer, which makes
                // the next step wait a full period.
                setResultBit( ( short ) (timerInterstages + K_TIMER_KEEP_ALIVE), 1  );

                especialWriteResult(  ( float ) currentStages );

		        return;
			}
		}
    }

	
	
	/**
	 * Picks the enabled stage with the lowest run count, or the highest in lagger mode. It reports
	 * the 1-based stage number to slot 1. Counts come from consecutive operands at slot 0 and
	 * enables from consecutive operands at slot 2. Ties keep the earlier stage.
	 */
	public void calculateLeaderWithEnables( )
	{
		short i, operationMode, lagger = 0, numStages, sLeader = 0, totalEnabled = 0;

		float sCount[] = new float[MAX_LEADER_CALC_STAGES];
		float sEnabled[] = new float[MAX_LEADER_CALC_STAGES];

		// Operand 4 is loaded last, so error 4 means everything else loaded: a missing operand 4
		// selects the lowest count. Any other error, or an operand 4 other than 1, stops the
		// block.
		if ( ( operationMode = (short)loadSpecialOperands() ) != 0 )
			if ( operationMode != SPECIAL_ERR_OPERAND_4 )
				return;
			else
				lagger = 0;
		else
		{
			lagger = (short)logic.special_pv;
			if ( lagger != 1 )
				return;
		}

		// The stage count is resultIdx+1, the same value loadSpecialOperands uses for set points.
		numStages = logic.special_setPtNr;

		if ( numStages == 0 || numStages > MAX_LEADER_CALC_STAGES )
			return;

		for ( i = 0; i < numStages; i++ )
		{
			logic.termValidateClear();
			sCount[i] = validateTerm( (short) 0 );
			sEnabled[i] = validateTerm(  ( short ) 2 );
			if ( ( logic.term_bits_validT1 != true ) || ( logic.term_bits_validT3 != true ) )
				return;

            logicRec.nr[0]++;
            logicRec.nr[2]++;
		}

		// The first enabled stage seeds the comparison. With no stage enabled nothing is written.
		for ( i = 0; i < numStages; i++ )
		{
			if ( sEnabled[i] != 0 )
			{
				sLeader = ( short ) ( i  +  1 );
				totalEnabled++;
				break;
			}
		}

		if ( totalEnabled != 0 )
		{
			// Example: counts {120, 80, 95}, all enabled: the lowest-count mode picks stage 2 and
			// lagger mode picks stage 1.
			for ( i = 0; i < numStages; i++ )
			{
				if ( sEnabled[i]  != 0 )
				{
					if ( lagger == 0 )
					{
						if ( sCount[i] < sCount[sLeader - 1] )
							sLeader = ( short ) ( i  +  1 );
					}
					else
					{
						if ( sCount[i] > sCount[sLeader - 1] )
							sLeader = ( short ) ( i  +  1 );
					}
				}
			}
			validateTerm(  ( short ) 1 );
			if ( logic.term_bits_validT2 == true )
				especialWriteResult(  ( short ) sLeader );
		}

		return;
	}

	
	
	/**
	 * Switches up to 40 outputs on in a staggered way, one interstage period at a time. Five set
	 * points give the timer, the stage count, the leader, the enable base and the mode. Slot 0 is
	 * the first output, slot 1 receives the current stage, and slot 3 is the trigger.
	 */
	public void staggeredStartStop( )
	{
		short timerInterstages, numberOfStages, currentLeaderStage, enableIndexP, y, stageEnabled = 0, operationMode, currentStage, trigger, start;

		if ( loadSpecialOperands() != 0 ) return;
		timerInterstages =  ( short ) ( logic.special_setPoints[0] - 1 );
		numberOfStages = ( short ) logic.special_setPoints[1];
		currentLeaderStage = ( short ) logic.special_setPoints[2];
		enableIndexP = ( short ) logic.special_setPoints[3];
		operationMode = ( short ) logic.special_setPoints[4];
		currentStage = ( short ) logic.special_result;
		trigger = ( short ) logic.special_pv;

		currentLeaderStage = (short)limitValueByte( currentLeaderStage, (short)0x01, numberOfStages );

		// Mode 1 steps up and drops all at once, mode 2 starts all at once and steps down, and
		// mode 3 steps both ways. Outputs may be relays, result bits, result floats or remote
		// points.
		if ( ( logic.special_setPtNr != 5 ) || ( timerInterstages >= 16 ) || ( operationMode < 0x01 || operationMode > 0x03 )
			|| ( numberOfStages < 0x01 || numberOfStages > 40 ) || ( enableIndexP + numberOfStages >= 99 ) ||
			( logicRec.region[1] != RES_FLT  ) || ( ( logicRec.region[0] != BO ) && ( logicRec.region[0] != RES_BIT ) && ( logicRec.region[0] != RES_FLT ) && ( logicRec.region[0] != RMT_PT ) ) ) return;

		// Result bit 252 switches every output off and reports stage 0.
		if ( getResultBit( (short) 252 ) != 0 )
		{
			for ( y = 0; y < numberOfStages; y++ )
				logicAssignOutput(  logicRec.region[0],   ( short ) ( logicRec.nr[0] + y ), 0, WrOvrAuto_WRITE );

			especialWriteResult(  0 );
			return;
		}

		// While the interstage timer still runs nothing changes and the keep-alive bit is dropped.
		if ( nxDB.read( TMR_STAT, timerInterstages ) != 0 )
		{
			setResultBit( ( short ) ( timerInterstages + K_TIMER_KEEP_ALIVE), 0  );
			return;
		}

		if ( trigger != 0 )
		{
			switch ( operationMode )
			{
			case 1:
			case 3:
				// Steps up past disabled stages in one call, stopping at the last stage even if it
				// is disabled.
				do
				{
					if ( currentStage < numberOfStages)
						currentStage++;
					stageEnabled = ( enableIndexP == (short)0 || currentStage == (short)0 ) ?  1 : ( xee.readADB( ( short ) ( enableIndexP-1 + currentStage)) == 0 ? (short)0 : (short)1 );
				} while ( ( stageEnabled == 0 ) && ( currentStage < numberOfStages ) );
				break;

			case 2:
			{
				currentStage = numberOfStages;
			}
			break;
			}
		}
		else
		{
			switch ( operationMode )
			{
			case 1:
				currentStage = 0;
				break;

			case 2:
			case 3:
				// Steps down past disabled stages in one call, stopping at stage 0.
				do
				{
					if ( currentStage != 0 )
						currentStage--;
					stageEnabled = ( enableIndexP == (short)0 || currentStage == (short)0 ) ?  1 : ( xee.readADB( ( short ) ( enableIndexP-1 + currentStage)) == 0 ? (short)0 : (short)1 );
				} while ( ( stageEnabled == 0 ) && ( currentStage != 0 ) );
				break;

			}
		}

		// Outputs are laid out in rotation from the leader. With 4 stages, leader 3 and current
		// stage 2, outputs nr+2 and nr+3 are on and nr+0 and nr+1 are off. A disabled output among
		// the first positions stays off and is not replaced.
		start = ( short ) ( currentLeaderStage - 1 );
		for ( y = 0; y < numberOfStages; y++ )
		{
	    	stageEnabled = ( enableIndexP == 0 ) ?  1 : ( xee.readADB( ( short ) ( enableIndexP-1 + start)) == 0 ? (short)0 : (short)1 );
			logicAssignOutput(  logicRec.region[0],   ( short ) ( logicRec.nr[0] + start ), ( float ) ( ( currentStage != 0 && y < currentStage ) ? stageEnabled : 0 ), WrOvrAuto_WRITE );

			start++;
			if ( start >= numberOfStages ) start = 0;
		}

		// Keep-alive is set on every call that gets past the timer, so the timer restarts each
		// period even when the stage is unchanged.
		setResultBit( ( short )(timerInterstages + K_TIMER_KEEP_ALIVE), 1  );

		especialWriteResult(  ( float ) currentStage );
	    return;
	}


	/**
	 * The high nibble of region[0] gives the number of linked records and the low nibble this
	 * record's position. On the first record of a long comment, idx skips the others: 0x31 gives 3
	 * records and adds 2.
	 */
	public void multipleBlockLinked()
	{
		short nrOfLinkedInstructions = (short)(logicRec.region[0] >> 4);
		short currentLinkedInstruction = (short)(logicRec.region[0] & 0x0F);
		short MLBinstruction = logicRec.nr[0];

		if ( nrOfLinkedInstructions != 0 )
			if ( currentLinkedInstruction == 1 )
				switch ( MLBinstruction )
				{
				case LOGIC_MBL_LONG_COMMENT:
					logic.idx += (nrOfLinkedInstructions - 1 );
					break;
				}

		return;
	}


	/**
	 * Slot 0 is optional. When empty the operand is 0. When configured it must be valid, or error
	 * 1 is returned.
	 */
	public short loadSpecialOperandONE()
	{
		logic.termValidateClear();
		if ( logicRec.region[0] != 0 )
		{
			logic.special_operand1 = (short) validateTerm(  ( short ) 0 );
			if ( logic.term_bits_validT1 != true )
				return( SPECIAL_ERR_OPERAND_1 );
		}
		else
			logic.special_operand1 = 0;

	    return( 0 );
	}


	/**
	 * Loads the operands of special blocks in a fixed order: slot 0, then slot 1 as the writable
	 * destination (AO..RMT_PT), then resultIdx+1 set points from consecutive registers at slot 2,
	 * then slot 3 as the process value. It stops at the first failure with that operand's code.
	 */
	public short loadSpecialOperands()
	{
		short i, aux;

		short r = loadSpecialOperandONE();
		if ( r != 0 ) return(r);

		logic.special_result = validateTerm(  ( short ) 1 );

		if ( logic.term_bits_validT2 != true )
			return( SPECIAL_ERR_OPERAND_2 );

		if ( ( logicRec.region[1] < AO) || ( logicRec.region[1] > RMT_PT ) )
			return( SPECIAL_ERR_OPERAND_2_NO_WRITTEABLE );

		// resultIdx 4 gives 5 set points read from nr[2] to nr[2]+4; more than 10 is refused.
		logic.special_setPtNr = ( short ) (logicRec.resultIdx + 1);
		if ( logic.special_setPtNr > 10 )
			return( SPECIAL_ERR_OPERAND_3_IDX_SIZE );

		if ( logicRec.region[2] != 0 )
		{
			aux = logicRec.nr[2];
			for ( i = 0; i < logic.special_setPtNr; i++ )
			{
				logic.term_bits_validT3 = false;
				logic.special_setPoints[i] = validateTerm(  ( short ) 2 );
				if ( logic.term_bits_validT3 != true )
					return( SPECIAL_ERR_OPERAND_3 );

				logicRec.nr[2]++;
			}

			// nr[2] is restored and the unused set points are zeroed, so all ten are defined for
			// the handlers.
			logicRec.nr[2] = aux;
			for ( ; i < 10; i++ )
				logic.special_setPoints[i] = 0;
		}
		else
		{
			for ( i = 0; i < 10; i++ )
				logic.special_setPoints[i] = 0;
		}

		logic.special_pv = validateTerm(  ( short ) 3 );
		if ( logic.term_bits_validT4 != true )
			return( SPECIAL_ERR_OPERAND_4 );


		return( 0 );
	}


	/**
	 * Always writes to slot 1, which loadSpecialOperands has checked is a writable region.
	 */
	public void especialWriteResult(float fVal )
	{
		logicAssignOutput(logicRec.region[1], logicRec.nr[1], fVal, WrOvrAuto_WRITE );
		return;
	}


	/**
	 * Runs special blocks 123..126 only when every operand loads; other types in 100..122 load
	 * operands and do nothing more.
	 */
	public void buildEspecialBlockCallFromPLC(short blockType )
	{
		float fVal;

		if ( loadSpecialOperands() != 0 ) return;

		switch ( blockType )
		{
		case LOGIC_SPECIAL_123_RANDOM:
			// A new generator each call; the result runs from 0 to 0.999 in steps of 0.001.
			Random rand = new Random();
			int rand_int1 = rand.nextInt(1000);
			fVal = (float) rand_int1 / 1000;
			especialWriteResult(fVal);
			break;


		case LOGIC_SPECIAL_124_MODULUS:
			// The divisor is operand 1 truncated to a short. Java's float remainder keeps the sign
			// of the dividend: -7 % 3 gives -1.
			if ( logic.special_operand1 == 0 )
				fVal = 0;
			else
				fVal = logic.special_pv % logic.special_operand1;
			especialWriteResult(fVal);
			break;

		case LOGIC_SPECIAL_125_SQUARE_ROOT:
			// A negative process value gives NaN.
			fVal = (float) Math.sqrt(logic.special_pv);
			especialWriteResult(fVal);
			break;

		case LOGIC_SPECIAL_126_SUPER_HEAT:
			superheatCalculation();
			break;
		}
		return;
	}


	/**
	 * Operand 1 is the pressure and the process value the temperature. The saturation temperature
	 * comes from the first table entry not below ten times the pressure, and the superheat is the
	 * measured temperature minus that.
	 */
	public void superheatCalculation(   )
	{
		short i;
		short presionLeida10X;

		// R22 saturation pressure (psig x10) per degree, starting at -40
		short temp_to_psig_R22[] = {
				6, 10, 14, 18, 22, 26, 31, 35, 40, 45, 49, 54, 59, 64, 69, 74, 80, 85, 91, 96, 102,
				108, 114, 120, 126, 132, 139, 145, 152, 159, 165, 172, 179, 187, 194, 201, 209, 217, 224, 232, 240, 249,
				257, 265, 274, 283, 292, 301, 310, 319, 328, 338, 348, 358, 368, 378, 388, 399, 409, 420, 431, 442, 453,
				465, 476, 488, 500, 512, 524, 537, 550, 562, 575, 588, 602, 615, 629, 643, 657, 671, 686, 700, 715, 730,
				745, 761, 776, 792, 808, 824, 841, 857, 874, 891, 908, 926, 944, 961, 980, 998, 1016, 1035, 1054, 1073,
				1093, 1112, 1132, 1153, 1173, 1194, 1214, 1235, 1257, 1278, 1300, 1322, 1345, 1367, 1390, 1413
		};

		float valorPresionLeida = logic.special_operand1;
		float valorTemperaturaLeida = logic.special_pv;

		presionLeida10X = (short)(valorPresionLeida * 10);


		// The search starts in whichever half holds the pressure, so it takes at most 60 steps.
		short x = (short)(presionLeida10X < temp_to_psig_R22[60] ? 0 : 60);

		for ( i = 0; i < 60 && temp_to_psig_R22[i + x] < presionLeida10X; i++);

		// An entry found at index 11 gives a saturation of 11 - 40 = -29. A pressure above entry
		// 119 ends at index 120.
		float valorTemperaturaSuperheat = valorTemperaturaLeida - (float)(i + x - 40);

		especialWriteResult(valorTemperaturaSuperheat);

		return;
	}


	/**
	 * Names the instruction at a program position. The flag is passed to logicRead, so in validate
	 * mode an instruction whose operands fail reads as "Null". Unknown types show their number.
	 */
	public String describeInstruction(short plcNr, short plcInstrNr, short flag)
	{
		LogicRecord logicRecParam = new LogicRecord();
		short logType;
		
		logType = logicRead(plcNr, plcInstrNr, flag, logicRecParam);
		switch (logType)
		{
			case LOGIC_TYPE_NULL:
				return( "Null" ); 
			case LOGIC_TYPE_LIGHT_GROUP:
				return( "Lighting group" );
			case LOGIC_TYPE_AND:
				return( "And" );
			case LOGIC_TYPE_NAND:
				return( "Nand" );
			case LOGIC_TYPE_OR:
				return( "Or" );
			case LOGIC_TYPE_NOR:
				return( "Nor" );
			case LOGIC_TYPE_XOR:
				return( "Xor" );
			case LOGIC_TYPE_XNOR:
				return( "Xnor" );
			case LOGIC_TYPE_INVERT:
				return( "Invert" );
			case LOGIC_TYPE_MATH_ADD:
				return( "Add" ); 
			case LOGIC_TYPE_MATH_SUB:
				return( "Subtract" );
			case LOGIC_TYPE_MATH_MULT:
				return( "Multiply" );
			case LOGIC_TYPE_MATH_DIV:
				return( "Divide" ); 
			case LOGIC_TYPE_GREATER:
				return( "Compare >" ); 
			case LOGIC_TYPE_GREATER_EQ:
				return( "Compare >=" );
			case LOGIC_TYPE_LESS:
				return( "Compare <" );
			case LOGIC_TYPE_LESS_EQ:
				return( "Compare <=" );
			case LOGIC_TYPE_EQUAL:
				return( "Compare ==" ); 
			case LOGIC_TYPE_NOT_EQ:
				return( "Compare !=" );
			case LOGIC_TYPE_TIMER:
				return( "Timer" );
			case LOGIC_TYPE_JUMP:
				return( "Jump" );
			case LOGIC_TYPE_OUT_ASGN:
				return( "Output assignment" );
			case LOGIC_TYPE_PROPORTIONAL_CONTROL:
				return( "Proportional control" );
			case LOGIC_TYPE_TOTALIZER:
				return( "Totalizer" );
			case LOGIC_TYPE_MIN:
				return( "Minimum" );
			case LOGIC_TYPE_MAX:
				return( "Maximum" );
			case LOGIC_TYPE_AVG:
				return( "Average" );
			case LOGIC_TYPE_ALTERN_PARALLEL:
				return( "Alternate / Parallel" );
			case LOGIC_TYPE_HR_COUNTER:
				return( "Hour counter" );
			case LOGIC_TYPE_SECTION_LABEL:
				return( "Section label" );
			case LOGIC_TYPE_CALL_SUB:
				return( "Subroutine call" );
			case LOGIC_TYPE_AHU_RTU:
				return( "Ahu / Rtu" );
			case LOGIC_HYSTERESYS_InRANGE:
				return( "Hysteresis / In range" );
			case LOGIC_START_STOP:
				return( "Start / Stop" );
			case LOGIC_AND_OR:
				return( "And / Or" );
			case LOGIC_AND_OR_INV:
				return( "And / or inverted" );
			case LOGIC_PID_STAGER:
				return( "PID & stager" );
			case LOGIC_PROP_STAGER:
				return( "Proportional stager" );
			case LOGIC_LEADER_CALCULATOR:
				return( "Leader calculator" );
			case LOGIC_LIMITS:
				return( "Limits" );
			case LOGIC_STAGGERED_START:
				return( "Staggerd start / stop" );
			case LOGIC_MULTI_TRANSFER:
				return( "Multi-transfer" );
			case LOGIC_RMT_ONLINE_DETECT:
				return( "Remote online detect" );
			case LOGIC_MULTIPLE_BLOCK_LINKED:
				return( "Long comment" );
			
            case LOGIC_SPECIAL_123_RANDOM:
                return( "SP-Random generator" );
            case LOGIC_SPECIAL_124_MODULUS:
                return( "SP-Modulus" );
            case LOGIC_SPECIAL_125_SQUARE_ROOT:
                return( "SP-Square root" );
            case LOGIC_SPECIAL_126_SUPER_HEAT:
                return( "SP-Super heat" );
				
			case LOGIC_TYPE_CLEARED:
				return( "Disabled" );
			case LOGIC_TYPE_END:
				return( "End" );
				
			default:
				return( "Uknown instruction [#" + logType + "]" ); 
		}
	}
	
	/**
	 * Counts down the 16 timers once per call: second timers by 1 and 100 ms timers by 10, floored
	 * at 0. Disabled and oscillator timers are left alone.
	 */
	public void updateTimers ()
	{
	  for ( int i = 0; i < 16; i++ )
	  {
	    switch ( logic.timerResolution[i] )
	    {
	      case TIMER_RESOLUTION_SECOND:

	        if ( nxDB.tm[i].currValue != 0 )
	        	nxDB.tm[i].currValue--;
	        break;

	      case TIMER_RESOLUTION_100msec:

	        if ( nxDB.tm[i].currValue != 0 )
	          {
	        	nxDB.tm[i].currValue -= 10;
	            if ( nxDB.tm[i].currValue < 0 )
	            	nxDB.tm[i].currValue = 0;
	          }
	        break;
	    }
	  }
	}

	/**
	 * Writes every program as a tagged block of 400 lines with 1-based program and instruction
	 * numbers. Each line holds the raw type, the four region/nr pairs and resultIdx, read without
	 * validation.
	 */
	public void saveToFile(BufferedWriter writer) throws IOException {
		for(short p=0; p<3; ++p) {
			writer.write("<NX-PLC"+(p+1)+">\n");

			LogicRecord logicRecParam = new LogicRecord();
			for(short i=0; i<XEE_LOGIC__MAX; ++i) {
				logicRead(p, i, LOGIC_READ_FULL_NO_VALIDATE, logicRecParam);
				writer.write("Instr:[" + (p + 1) + "][" + (i + 1) + "]," +
						     logicRecParam.type + "," +
						     logicRecParam.region[0] + "," + logicRecParam.nr[0] + "," +
						     logicRecParam.region[1] + "," + logicRecParam.nr[1] + "," +
						     logicRecParam.region[2] + "," + logicRecParam.nr[2] + "," +
						     logicRecParam.region[3] + "," + logicRecParam.nr[3] + "," +
						     logicRecParam.resultIdx+"\n");
			}

			writer.write("</NX-PLC"+(p+1)+">\n");
		}
	}

}
