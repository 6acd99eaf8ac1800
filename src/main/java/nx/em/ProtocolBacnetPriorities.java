package nx.em;

/**
 * Singleton. Each relay idx below MAX_BO has 16 two-bit levels in 4 bytes at ..._ARRAY + idx*4,
 * plus a cached current-level byte at ..._BASE + idx holding 1-16, or 255 for empty.
 */
public class ProtocolBacnetPriorities {

    XeepromEmulator xee = XeepromEmulator.getInstance();
	NxPLC nxPlc = NxPLC.getInstance();

	// In BACnet we have 16 levels of priorities
	// 1.Life Safety
	// 3-4 Reserved for future 
	// 5. Critical Eq control
	// 6. Min On/Off
	// 7. Reserved for local Override (Local override from Processor, Typ. BO)
	// 8. Man operator
	// 9. Not implemented (med)
	// 10.Reserved
	// 11.Reserved (Schedule) In BACnet, a schedule executes on the primary priority list which by default
	//                will be 16.  This would block operator priority 8, so priority 11 is used for schedules.
	// 12. Not implemented (low) 
	// 13.Reserved
	// 14.Reserved
	// 15.Operator
	// 16.Auto process control.
	
	// Priorities levels (Higher number has less Priority, 0 has no priority)
	// level 0 cleared -> no priority set
	// level 16 works as auto since is the lowest priority
 	static final int BACNET_PRIORITY_NULL  	              	=    0; 
 	/**
 	 * Stored 2-bit slot values: 0 none, 1 and 2 set. A stored 3 reads back as 2.
 	 */
 	static final int BACNET_PRIORITY_OFF  	              	=    1; 
 	static final int BACNET_PRIORITY_ON  	              	=    2; 

	// 1.Life Safety
	static final int BACNET_PRIORITY_MANUAL_LIFE_SAFETY			=  	 1; 
	static final int BACNET_PRIORITY_AUTO_LIFE_SAFETY			=  	 2; 

	// 3-4 Reserved for future 
	static final int BACNET_PRIORITY_AVAILABLE_3		  	=    3;
	static final int BACNET_PRIORITY_AVAILABLE_4		  	=    4;

	// 5. Critical Eq control
	static final int BACNET_PRIORITY_CRITICAL_EQ_CTRL	  	=    5;

	// 6. Min On/Off
	static final int BACNET_PRIORITY_MIN_ON_OFF		  	    =    6;

	// 7. High Priority (Local override from Processor, Typ. BO)
	static final int BACNET_PRIORITY_AVAILABLE_7_PLC_HIGH   =     7;

	// 8. Man operator
	static final int BACNET_PRIORITY_MANUAL_OPERATOR    	=     8;

	// 9. Med Priority
	static final int BACNET_PRIORITY_AVAILABLE_9_PLC_MED    =     9;
	static final int BACNET_PRIORITY_AVAILABLE_10		  	=    10;

	// 11.Reserved (Schedule) In BACnet, a schedule executes on the primary priority list which by default
	//                will be 16.  This would block operator priority 8, so priority 11 is used for schedules.
	static final int BACNET_PRIORITY_AVAILABLE_11_SCHED     =    11;

	// 12. Low Priority
	static final int BACNET_PRIORITY_AVAILABLE_12_PLC_LOW   =    12;

	// 13.Reserved
	static final int BACNET_PRIORITY_AVAILABLE_13_COMM		=	 13;

	// 14.Reserved
	static final int BACNET_PRIORITY_AVAILABLE_14       	=    14;

	// 15.Operator
	static final int BACNET_PRIORITY_AVAILABLE_15_OPERATE  	=    15;

	// 16.Auto process control.
	static final int BACNET_PRIORITY_AVAILABLE_16        	=    16;

	private static ProtocolBacnetPriorities instance = new ProtocolBacnetPriorities();

	/**
	 * Wipes the stored priorities whenever the instance is created. The clear writes 255 to the
	 * cache, then the set writes 0 (the byte changed), so the first lookup rescans and finds level
	 * 11.
	 */
	private ProtocolBacnetPriorities()   // to singleton
	{
		// begin set flags.
		for ( int i=0; i<NxDef.MAX_BO; i++ ) {
			clearBACnetPriority(i);
			setBACnetPriority(i, BACNET_PRIORITY_AVAILABLE_11_SCHED, 1);  // schedules act on priority 11
		}
	}
	
	public static ProtocolBacnetPriorities getInstance(){
		System.out.println("ProtocolBacnetPriorities reurned instance");

		return instance;
	}

    //
    // Set/Read BACnet priority
    //
    // 2 bits per priority level, 4 levels per byte, 4 bytes per object
    public void clearBACnetPriority(int idx)  // to reset both: priority and current level at system start up
    {
    	if ( idx>=NxDef.MAX_BO ) return;
    	
    	int address = getBACnetPriorityAddress(idx, 1);					// 1 - based
    	for (int i=0; i<4;i++ ) {
			xee.write(address++, 0);
    	}

    	xee.write(xee.XEE_SYS_L2_BACNET_PRIORITY_BASE+idx, 255);	// current level table: empty flag (no priority)
    	return;
    }

    //
    // Returns the priority value stored for level prLevel of this relay or digital
    //
    public int getBACnetPriority( int idx, int prLevel)
    {
    	if ( idx>=NxDef.MAX_BO  || prLevel<1 || prLevel>16 ) return 0;

    	int address = getBACnetPriorityAddress(idx, prLevel);		// Calculate nth byte if xxth bit is requested
    	int priorityByte = xee.read(address);
    	// Level 4k+4 sits in bits 0-1, and levels 4k+1..4k+3 in bits 2-3, 4-5 and 6-7. Example:
    	// level 6 uses byte idx*4+1, bits 4-5. The set routine must use the same mapping.
    	int shifts = (((prLevel & 0x03) * 2));			// get last 2 bits (with a mask) and multiply by 2
    	int priority = (priorityByte>>shifts) & 0x03;
    	if ( priority > 2 )
    		priority = 2;								// clamp out-of-range value 3
    	return priority;
    }
 
    // Returns the current (highest) priority level of this relay or digital, recalculated when not cached
	public int getBACnetCurrentPriorityLevel(int idx) {

    	if ( idx>=NxDef.MAX_BO) return 255;		// empty flag (no priority)
    	int priorityLevel = xee.read(xee.XEE_SYS_L2_BACNET_PRIORITY_BASE+idx);
  		// Any other cached value, such as the 0 written by setBACnetPriority, forces a rescan.
  		if ( priorityLevel >= 1 && priorityLevel <= 16 || priorityLevel==255) return priorityLevel;

		int i=1;
		// The lowest-numbered nonzero level wins and is cached. No level set gives 255.
		for (i=1; i<=16; i++ )
		  	if ( getBACnetPriority(idx, i)!=0 ) break;

		if (i >= 17) i=255;   // empty

    	xee.write(xee.XEE_SYS_L2_BACNET_PRIORITY_BASE+idx, i);			// save new value in permanent storage
    	return i;
	}
	
    // Return XEEPROM starting address of the group containing this priority level value
    public int getBACnetPriorityAddress (int idx, int prLevel)
    {
    	// Maps levels 1-16 to 0-15. Level 0 wraps to 15. idx is not range-checked here.
    	prLevel = (prLevel-1) & 0x0F;

    	return xee.XEE_SYS_L2_BACNET_PRIORITY_ARRAY +  idx*4 + (prLevel/4);
    }
    
    // prLevel values: 1-16 BACnet priorities
    public void setBACnetPriority(int idx, int prLevel, int value)  // value defines if (0) off or (1) on
    {
    	if ( idx>=NxDef.MAX_BO || prLevel<1 || prLevel>16  ) return;		// range check

    	int address    = getBACnetPriorityAddress(idx,prLevel);		// Calculate nth byte if xxth bit is requested
    	int priorityByte = xee.read(address);
    	int originalByte = priorityByte;
			
    	// Calculate bits to set
    	int shifts = ((prLevel & 0x03)*2);						// Shifts from 0-3
    	// Only the low 2 bits of value are kept.
    	value = (value & 0x03) << shifts;							// Ready to OR 2 bits for output

    	// Clear priority slot before setting it
    	switch(prLevel & 0x03) {				// only use last 2 bits
    		// The four cases match shifts 0, 2, 4 and 6.
    		case 0: priorityByte = priorityByte & 0xFC ; break;		// 1111 1100
    		case 1: priorityByte = priorityByte & 0xF3 ; break;		// 1111 0011
    		case 2: priorityByte = priorityByte & 0xCF ; break;		// 1100 1111
    		case 3: priorityByte = priorityByte & 0x3F ; break;		// 0011 1111
    	}

    	priorityByte = priorityByte | value;

    	// Check if we need to save the data to XEEPROM
    	if(originalByte == priorityByte)  return;

    	xee.write(address,priorityByte);			// Save priority value to global non-volatile
    	// also clear priority current level so it is recalculated
    	xee.write(xee.XEE_SYS_L2_BACNET_PRIORITY_BASE+idx, 0);
    }
    
    // This command is received by comms module
    // Entry: idx-> relay byte index
    //        prLevel-> BACnet priority level
    //        value-> (0) off or on
    public void issuePrioritizedBACnetCommand( int idx, int prLevel, int value)
    {
        // A request whose level number exceeds the current level is dropped, and an empty table
        // (255) admits every level. The request is not stored in the priority array.
        int BACnetPriorityLevel = getBACnetCurrentPriorityLevel(idx);

        normalizePriorities(BACnetPriorityLevel);

    // A higher priority is active: ignore the request
    if(BACnetPriorityLevel < prLevel) return;
 
    //    Safety: Manual Life Safety (1), Auto Life Safety (2)
    if ( prLevel<=2 ) {
        // Levels 1-2: 0 gives 254 and 1 gives 4. Levels 3-8: 0 gives 253 and 1 gives 6. Levels
        // 9-10: 0 gives 12 and 1 gives 8. Levels 11-16: 0 gives 14 and 1 gives 12.
        if ( value == 0 )
    		value = 254;
    	else
    		value = value-1 + 4;
    } else
    	// Critical, Min on off, PLC high and manual operator (3-8)
    	if ( prLevel<=8 ) {
        if ( value == 0 )
    		value = 253;
    	else
    		value = value-1 + 6;
    	} else
    		if ( prLevel<=10 ) {
                if ( value == 0 )
                	value = 12;
                else
                	value = value-1 + 8;
            	} 
    		else 
			    {
                if ( value == 0 )
					value = 14;
                else
					value = value-1 + 12;
				}	

    if (nxPlc==null ) nxPlc = NxPLC.getInstance();
    	
    nxPlc.setPrioritizedRelay((short) idx, value);

    }

    // Maps a BACnet priority level to the relay priority group
    public int normalizePriorities(int BACnetPriorityLevel)
    {
       // Levels 0-4 give 5, 5-8 give 7, 9-10 give 9, and anything else, 255 included, gives 15.
       if( BACnetPriorityLevel <=4 ){
    	                 BACnetPriorityLevel = 5;		// safety
    } else if( BACnetPriorityLevel<=8){
                    BACnetPriorityLevel = 7;
	} else if( BACnetPriorityLevel<=10){
                    BACnetPriorityLevel = 9;
    } else {
                     BACnetPriorityLevel   = 15;
    }
     
     return BACnetPriorityLevel;
    }
}
