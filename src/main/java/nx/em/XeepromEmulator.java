package nx.em;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Emulates a 64 KB byte-addressed EEPROM in RAM as a single shared instance. Each cell holds a
 * short clamped to -128..255, so both signed bytes and 0..255 values survive a write and read.
 */
public class XeepromEmulator {
	
	short[] Xeeprom64K; //  XEEPROM space is 64KB
	NxDb    nxDB;
    ProtocolBacnetPriorities nxBP;

	public final int XEE_BACNET_UNITS_BASE_AI   = 32286;

	// User defined values for port comm parameters, addresses and rates
	//
	public final int XEE_SYS_COM1_MODBUS_BASE    =  9250; // 4 bytes per rec
	public final int XEE_SYS_COM1_MODBUS_REC_SIZE=      4;
	//
	public final int XEE_SYS_COM2_SLAVE_BASE =  9100; // 3 byte per rec
	public final int XEE_SYS_COM2_SLV_REC_SIZE =       3;
	// * slave region offset
	public final int XEE_SYS_o_COM2_RP_ADD = 0;
	public final int XEE_SYS_o_COM2_RP_RGN = 1;
	public final int XEE_SYS_rgn_REMOTE_AI  = 1; // region type for IOB remote point
	public final int XEE_SYS_rgn_REMOTE_BI  = 2;
	public final int XEE_SYS_rgn_REMOTE_AO  = 3;
	public final int XEE_SYS_rgn_REMOTE_BO  = 4;
	public final int XEE_SYS_rgn_REMOTE_ADF = 5;
	public final int XEE_SYS_rgn_REMOTE_ADI = 6;
	public final int XEE_SYS_rgn_REMOTE_ADB = 7;
	public final int XEE_SYS_rgn_REMOTE_NX5 = 102;
	public final int XEE_SYS_rgn_REMOTE_WRLS= 103;
	// * slave region object number offset
	public final int XEE_SYS_o_COM2_RP_objNR = 2;

	public final int XEE_SYS_USE_SHH_EQ_A_a =  32460; // 6 floats, 3 for each channel, a,b,c - 24 BYTES
	public final int XEE_SYS_USE_SHH_EQ_A_b =  32464;
	public final int XEE_SYS_USE_SHH_EQ_A_c =  32468;
	public final int XEE_SYS_USE_SHH_EQ_B_a =  32472;
	public final int XEE_SYS_USE_SHH_EQ_B_b =  32476;
	public final int XEE_SYS_USE_SHH_EQ_B_c =  32480;


	// scheduling API
	public final int XEE_SCHEDULES__BASE        =  5000; // 400 *  10=  4000 bytes in size
	public final int XEE_SCHEDULES__MAX     =   400;
	public final int XEE_SCHEDULES__SIZE    =    10;
	public final int XEE_SCHEDULES__LG_MAX  =   200; // large schedules start index
	//
	public final int SCHEDULE_TYPE_END              =  255; // used here to end string of scheduel times

	public final int XEE_SYS_INIT_FLAG_BITS = 99;
	public final int XEE_SYS_INIT_FLAG_COMM     =   1;
	public final int XEE_SYS_INIT_FLAG_ADX  =   2;
	public final int XEE_SYS_INIT_FLAG_AINP =   4;
	public final int XEE_SYS_INIT_FLAG_LABEL=   8;
	public final int XEE_SYS_INIT_FLAG_SCH  =  16;
	public final int XEE_SYS_INIT_FLAG_GRAPH=  32;
	public final int XEE_SYS_INIT_FLAG_LOGIC=  64;
	public final int XEE_SYS_INIT_FLAG_LOG  = 128;
	public final int CLR_API_PLC_2          = 129;
	public final int CLR_API_PLC_3          = 130;
	public final int CLR_API_BACNET_PRIORITIES = 131;
	public final int I2C_ADDRESS_24LC256 = 0;

	public final int XEE_AI_TYPE__BASE      =    800;
	
	public final int LOGIC_TYPE_END                 =  255;
	public final int XEE_LOGIC__BASE        = 26000;
	public final int XEE_LOGIC__64KEE_PLC2  = 58768;
	public final int XEE_LOGIC__64KEE_PLC3  = 54768;

	public final int XEE_LOG__BASE          = 30000;

	public final int XEE_TMR_ADI_INDEX         = 32378;
	public final int XEE_TMR_CONFIGURATION     = 32394;
	public final int XEE_SYS_MAX_POINTS_COM2   = 32410;
	public final int XEE_SYS_BBT_START_RES_FLT = 32411;
	public final int XEE_LABELS__BASE       = 1000; // 200 of them each label being 20 bytes total
	public final int XEE_LABELS__MAX        =  200;
	public final int XEE_LABELS__SIZE       =   20;
	public final int XEE_LABELS_TEXT_SIZE   =   18;
	public final int XEE_LABEL_LAST_SET     =   28;
    public final int XEE_SYS_LABEL_TIMESTAMP =   33;
	public final int XEE_SYS_DEBUG_RES_BIT_PLC_STOP = 18;
	public short label_region = 0;
	public short label_objNr  = 0;
	public short lastLabel    = 0;
	public short[] label_text ; // taking out object number and REGION type, leaving just the text.

	// bacnet priority storage locations for level 2
	public final int XEE_SYS_L2_BACNET_PRIORITY_BASE = 31600;
    public final int BACNET_PRIORITY_QTTY = 60;
	/**
	 * 31600 + 60 = 31660, so the array area follows the 60 priority bytes.
	 */
	public final int XEE_SYS_L2_BACNET_PRIORITY_ARRAY = (XEE_SYS_L2_BACNET_PRIORITY_BASE+BACNET_PRIORITY_QTTY);  //31660


	public static XeepromEmulator getInstance()
	{
		System.out.println("XeepromEmulator reurned instance");
		return instance;
	}
	
	/**
	 * This is built during class initialisation, so NxDb.getInstance() and a full factory reset
	 * run the first time the class is used.
	 */
	private static XeepromEmulator instance = new XeepromEmulator();
	
	private XeepromEmulator() // constructor
	{
		// nxDB must be set before the reset runs, since the storage array and label buffer have to
		// exist for the clears.
		Xeeprom64K = new short[NxDef.XEEPROM_SIZE];
		// 18 text bytes plus 2 spare slots, so index 19 can always hold a terminating 0.
		label_text = new short[(XEE_LABELS_TEXT_SIZE+2)];
		nxDB = NxDb.getInstance();
		
		this.initializeToFactoryResetValues();
		System.out.println("Created 64K emulated xeprom");
	}
	
	
	
	public short read(int address)
	{
		short val = 0;
		
		// Addresses at or past the end read as 0. A negative address is not caught and throws
		// ArrayIndexOutOfBoundsException.
		if(address >= NxDef.XEEPROM_SIZE)
			return 0;
		
		val = Xeeprom64K[address];
		val = limit(val);
		return val;
	}
	
	
	/**
	 * Writes at or past the end are dropped silently.
	 */
	public void write(int address, int val)
	{
		if(address >= NxDef.XEEPROM_SIZE)
			return;
	
		val = limit((short)val);
		
		Xeeprom64K[address] = (short)val;
	}
	
	

	/**
	 * Keeps both signed bytes (-128..127, from float splitting) and unsigned bytes (up to 255)
	 * intact. Anything outside is pinned, e.g. 300 is stored as 255.
	 */
	private short limit(short val)
	{
		if(val < -128)
			val = -128;
		
		if(val > 255)
			val = 255;
		
		return val;
	}

	/**
	 * Only indices 0..99 are accepted. Out-of-range reads return 0.
	 */
	public float readADF(int idx)
	{
		if(idx < 0 || idx >= 100)
			return 0.0F;
		
		return readXEEfloat(NxDef.XEE_ADF__BASE+(idx*NxDef.XEE_ADF__SIZE));
	}
	
	
	
	public int readADI(int idx)
	{
		if(idx < 0 || idx >= 100)
			return 0;
		
		return readXEEword(NxDef.XEE_ADI__BASE+(idx*NxDef.XEE_ADI__SIZE));
	}
	
	
	
	
	public short readADB(int idx)
	{
		if(idx < 0 || idx >= 100)
			return 0;

		return readXEEchar(NxDef.XEE_ADB__BASE+idx);
	}

	
	/**
	 * The in-memory point in nxDB is updated together with the stored bytes. Out-of-range indices
	 * change neither.
	 */
	public void writeADF(int idx, float val)
	{
		if(idx >= 0 && idx < 100)
		{
			writeXEEfloat(NxDef.XEE_ADF__BASE+(idx*NxDef.XEE_ADF__SIZE), val);
			nxDB.df[idx].setCurrValue(val);
		}
	}

	
	public void writeADI(int idx, int val)
	{
		if(idx >= 0 && idx < 100)
		{
			writeXEEword(NxDef.XEE_ADI__BASE+(idx*NxDef.XEE_ADI__SIZE), val);
			nxDB.di[idx].setCurrValue(val);
		}
	}
	
	
	public void writeADB(int idx, int val)
	{
		if(idx >= 0 && idx < 100)
		{
			writeXEEchar(NxDef.XEE_ADB__BASE+idx, val);
			nxDB.db[idx].setCurrValue(val);
		}
	}
	
	public short readXEEchar(int ad)
	{
		return read(ad);
	}
	
	
	/**
	 * Little endian: the low byte is at ad and the high byte at ad+1. For example, 300 is stored
	 * as 44 then 1, and reads back as 1*256+44.
	 */
	public int readXEEword(int ad)
	{
		return (read(ad+1)*256)+read(ad);
	}
	
	
	/**
	 * The bytes are big endian, with the most significant at ad (ByteBuffer default). The (byte)
	 * cast restores the bit pattern of the signed values kept by limit.
	 */
	public float readXEEfloat(int ad)
	{
		  byte[] b = {0,0,0,0};

		  b[0] = (byte) read(ad+0);
		  b[1] = (byte) read(ad+1);
		  b[2] = (byte) read(ad+2);
		  b[3] = (byte) read(ad+3);

		  //convert byte array to float
		  float myfloatvalue = ByteBuffer.wrap(b).getFloat();

		return myfloatvalue;
	}


	public void writeXEEchar(int ad, int val)
	{
		write(ad, val);
	}
	

	/**
	 * Truncating division keeps negative values consistent. For -300 the high byte is -1 and the
	 * low byte is -44, so it reads back as -256-44. Above 65535 the high byte is pinned to 255,
	 * e.g. 70000 reads back as 65392.
	 */
	public void writeXEEword(int ad, int val)
	{
		write(ad+1, val/256);
		write(ad, val - ((val/256)*256));
	}


	/**
	 * Each of the four bytes is a signed -128..127, which limit passes through unchanged. For
	 * example, 1.0f is stored as 63, -128, 0, 0.
	 */
	public void writeXEEfloat(int ad, float val)
	{
		byte[] b = ByteBuffer.allocate(4).putFloat(val).array();
		
		write(ad+0, b[0]);
		write(ad+1, b[1]);
		write(ad+2, b[2]);
		write(ad+3, b[3]);
	}
	
	
	
	
    
	
	public final int XEE_SYS_INIT_FLAG_1 = 0;
	public final int  XEE_SYS_INIT_FLAG_2 = 1;
	
	
	public void initializeToFactoryResetValues()
	{
	    // * allows for clearing of provided values during boot operation, allows for flexible check of power down during sw install
		
		
	    writeXEEchar( XEE_SYS_INIT_FLAG_1, 0xFF);
	    writeXEEchar( XEE_SYS_INIT_FLAG_2, 0xFF);
	    writeXEEchar( XEE_SYS_INIT_FLAG_BITS, 0xFF);
	    
	    
	    // The three flags were set to 0xFF just above, so this block runs and kFlag is 255. Every
	    // clear below therefore runs. The BACnet priority clear is not among them.
	    if((readXEEchar( XEE_SYS_INIT_FLAG_1 ) == 0xff ) &&
    		(readXEEchar( XEE_SYS_INIT_FLAG_2 ) == 0xff ) &&
			(readXEEchar( XEE_SYS_INIT_FLAG_BITS ) == 0xff ) )
		{
	    	int kFlag =  readXEEchar(XEE_SYS_INIT_FLAG_BITS);
	
			if((kFlag & XEE_SYS_INIT_FLAG_COMM) > 0)
			{
	            clearAPI( XEE_SYS_INIT_FLAG_COMM);
			}


			if((kFlag & XEE_SYS_INIT_FLAG_ADX) > 0)
			{
	            clearAPI( XEE_SYS_INIT_FLAG_ADX);
			}
			
			
			if((kFlag & XEE_SYS_INIT_FLAG_AINP) > 0)
			{
	            clearAPI( XEE_SYS_INIT_FLAG_AINP);
			}

			if((kFlag & XEE_SYS_INIT_FLAG_LABEL) > 0)
			{
	            clearAPI( XEE_SYS_INIT_FLAG_LABEL);
			}
			
			if((kFlag & XEE_SYS_INIT_FLAG_SCH) > 0)
			{
	            clearAPI( XEE_SYS_INIT_FLAG_SCH);
			}

			if((kFlag & XEE_SYS_INIT_FLAG_GRAPH) > 0)
			{
	            clearAPI( XEE_SYS_INIT_FLAG_GRAPH);
			}

			if((kFlag & XEE_SYS_INIT_FLAG_LOGIC) > 0)
			{
	            clearAPI( XEE_SYS_INIT_FLAG_LOGIC);
	            clearAPI( CLR_API_PLC_2);
	            clearAPI( CLR_API_PLC_3);
			}
			
			if((kFlag & XEE_SYS_INIT_FLAG_LOG) > 0)
			{
	            clearAPI( XEE_SYS_INIT_FLAG_LOG);
			}
	
	        writeXEEchar( XEE_SYS_DEBUG_RES_BIT_PLC_STOP, 0xFF);
			
			
	        // The flags are reset to 0 only after all the clears have finished.
	        writeXEEchar( XEE_SYS_INIT_FLAG_1, 0 );
	        writeXEEchar( XEE_SYS_INIT_FLAG_2, 0 );
	        writeXEEchar( XEE_SYS_INIT_FLAG_BITS, 0 );
		}


	    // * ===========================================================
	    // * Pre-clearing some things
	    // *
	    // * make sure that ranges are set to something that will work

	    writeXEEfloat( XEE_SYS_USE_SHH_EQ_A_a, (float)0.00102962750536114463 );
	    // These coefficient writes must come after the clears, because the COMM clear fills
	    // 32192..32751 with 0xFF, and that range covers 32460..32483.
	    writeXEEfloat( XEE_SYS_USE_SHH_EQ_A_b, (float)2.39009582003664437e-4 );
	    writeXEEfloat( XEE_SYS_USE_SHH_EQ_A_c, (float)1.5746411275944356e-7 );

	    writeXEEfloat( XEE_SYS_USE_SHH_EQ_B_a, (float)0.00112712190672107898 );
	    writeXEEfloat( XEE_SYS_USE_SHH_EQ_B_b, (float)2.34438151538497765e-4 );
	    writeXEEfloat( XEE_SYS_USE_SHH_EQ_B_c, (float)8.6571055866833665e-8 );

	}
	
	// ================================================
    // ================================================
    // ================================================

    
    
    
    public short getLabel(short idx)
    {
        // A label slot is 20 bytes: region, object number, then 18 text bytes. Copying stops at
        // the first 0, and that 0 is kept. The method fills the shared label_region, label_objNr
        // and label_text fields and returns the last-set index, not the label. A negative idx
        // gives a negative address and throws.
        if(idx >= XEE_LABELS__MAX)
            return 0;

        int address = XEE_LABELS__BASE+idx*XEE_LABELS__SIZE;

        label_region = read(address++);
        label_objNr  = read(address++);

        short    i;

        for(i=0; i<(XEE_LABELS_TEXT_SIZE);i++)
        {
            label_text[i] = 32; // * preclear, read until spot end is shown
        }

        for(i=0; i<(XEE_LABELS_TEXT_SIZE);i++)
        {
            // * store just as much as additionally allocated for terminator character in array
            label_text[i] = read(address++);

            if(label_text[i] == 0)
                break;
        }

        label_text[XEE_LABELS_TEXT_SIZE+1] = 0;

        return readXEEchar(XEE_LABEL_LAST_SET);
    }

    
    
    
    /**
     * Stores the label described by the shared label_region, label_objNr and label_text fields,
     * which the caller must fill first. Text bytes after a 0 terminator are left as they were in
     * storage.
     */
    public void setLabel(short idx )
    {
    
        StringBuilder theLabel = new StringBuilder();
        
        
        if(nxDB == null)
        	nxDB = NxDb.getInstance();
        
        if(idx >= XEE_LABELS__MAX)
            return;

        int address = XEE_LABELS__BASE+idx*XEE_LABELS__SIZE;

        write(address++, label_region);
        write(address++, label_objNr);

        short i;
        // * write up to 18 text bytes, stopping after a 0x00 end
        for(i=0; i<(XEE_LABELS_TEXT_SIZE);i++)
        {
            write(address++, label_text[i]);
            theLabel.append((char)label_text[i]);

            if(label_text[i] == 0)
                break;
        }

        
        
        
        
		// label_objNr is used as an array index without a range check.
		NxObjectTypes region = NxObjectTypes.valueOf(label_region);
		
		switch(region)
		{
			case OBJECT_TYPE_AI: // AI
				nxDB.ai[label_objNr].setTag(theLabel.toString());
				break;
			case OBJECT_TYPE_BI: //  BI
				nxDB.bi[label_objNr].setTag(theLabel.toString());
				break;
			case OBJECT_TYPE_AO: // AO
				nxDB.ao[label_objNr].setTag(theLabel.toString());
				break;
			case OBJECT_TYPE_BO: // BO
				nxDB.bo[label_objNr].setTag(theLabel.toString());
				break;
				
			case OBJECT_TYPE_DF: // ADF
				nxDB.df[label_objNr].setTag(theLabel.toString());
				break;
			case OBJECT_TYPE_DW: // ADI
				nxDB.di[label_objNr].setTag(theLabel.toString());
				break;
			case OBJECT_TYPE_DB: // ADB
				nxDB.db[label_objNr].setTag(theLabel.toString());
				break;
				
			case OBJECT_TYPE_RES_BIT: // RES BIT
				nxDB.rb[label_objNr].setTag(theLabel.toString());
				break;
			case OBJECT_TYPE_RES_FLT: // RES FLT
				nxDB.rf[label_objNr].setTag(theLabel.toString());
				break;
			case OBJECT_TYPE_TMR_STAT: // STATusTIMER
				nxDB.tm[label_objNr].setTag(theLabel.toString());
				break;
			case OBJECT_TYPE_RMT_PT: // RPT
				nxDB.rm[label_objNr].setTag(theLabel.toString());
				break;
        
			default:
				break;		
		}

		
		
		
		
		
		
		LocalTime time = LocalTime.now();
		LocalDate date = LocalDate.now();
		int timeStamp = readXEEword(XEE_SYS_LABEL_TIMESTAMP);
		// Minutes counted with the day of the month, e.g. day 3 at 14:05 gives 5 + 840 + 4320 =
		// 5165. The maximum, day 31 at 23:59, is 46079, which fits in a word.
		int newTimeStamp = time.getMinute() + time.getHour() * 60 + date.getDayOfMonth() * 1440;
		if (newTimeStamp != timeStamp) {
			writeXEEword(XEE_SYS_LABEL_TIMESTAMP, newTimeStamp);
		}
		
		
        // * incremental label counter, need to updated that the last label in the list was set, to allow for read/write of bacnet points quickly on request
        i = read(XEE_LABEL_LAST_SET);

        // After a COMM reset this byte holds 255 (sysInit[26] written at offset 28). Since that is
        // at least 200, the first label set always records its index.
        if( ( idx > i ) || ( i >= XEE_LABELS__MAX ) ) // previously higher or just maxed out
        {
            write(XEE_LABEL_LAST_SET, idx);

            // * also on last one go through from beginning of labels and find the last filled one
            if( idx == (XEE_LABELS__MAX-1) )
                findLastNonNULLlabel();
        }
        
        
        
    }
    
    
    
    
    
    /**
     * Calling getLabel overwrites the shared label fields for every slot, so they end up holding
     * label 199. The result is 0 both when no label is set and when only label 0 is set.
     */
    public void findLastNonNULLlabel()
    {
    	short lastNonNULLLabel = 0;
            
    	for(short i = 0; i < XEE_LABELS__MAX; i++)
    	{
    		getLabel(i);
    		if(label_region != 0)
    			lastNonNULLLabel = i;
    	}
		write(XEE_LABEL_LAST_SET, lastNonNULLLabel);
    }
    
    
    
    
    
    
    
    
    /**
     * The end address is inclusive. When st is greater than end, nothing is written.
     */
    private void clearRegion(int xID, int val, int st,int end )
    {
        for(int ui=st; ui <= end; ui++)
        {

            writeXEEchar(ui, val);
        }
    }
    
    
    /**
     * Returns 0 for a handled area and 0xFF for an unknown one.
     */
    public int clearAPI(int areaToClear)
    {
    	
    	// This must hold exactly SYS_INIT_VARS_CNT (47) values, because they are written to
    	// offsets 2..48. A shorter array throws.
    	int sysInit[] = { 1,2,1,0,1,2,2,1,0,1,0,0,0,0,255,0,255,0,   10,1,1,0,1,1,0,1,255,0,0,0, 1,0,0,255,  2,1,0,1,0,0,0,10,0,255,255,255,127 };
        // * sequence of defaults written at the end of each
        // * useful for resets

        switch(areaToClear)
        {
        case XEE_SYS_INIT_FLAG_COMM: // =    1
        	
        	
            System.out.println("clearAPI( XEE_SYS_INIT_FLAG_COMM ) ");
            
			int SYS_INIT_VARS_CNT                  =   47;
			int XEE_SYS_COM1_SLAVE_ADD             =    2;
			
			int xx = XEE_SYS_COM1_SLAVE_ADD; // * starting offset of some xv
			
			int i;
			for(i=0; i<SYS_INIT_VARS_CNT; i++)
			{
				writeXEEchar(i+xx, sysInit[i]);
			}

			// * clear config word
			int XEE_SYS_COMM_1_2_BRDG_L = 55;
			writeXEEchar(XEE_SYS_COMM_1_2_BRDG_L++, 0); // configuration bits indicating if some entities
			writeXEEchar(XEE_SYS_COMM_1_2_BRDG_L++, 0); // share in between the ports, as input or output,
			writeXEEchar(XEE_SYS_COMM_1_2_BRDG_L++, 0); // share objects in this TERMINAL */
			writeXEEchar(XEE_SYS_COMM_1_2_BRDG_L++, 0xFF); // forward from device x
			writeXEEchar(XEE_SYS_COMM_1_2_BRDG_L++, 0xFF); // forward to device r

			// * erase the values for system holiday list
			int XEE_HOLIDAY__BASE                  = 9000;
			int XEE_SYS_LCD_ALARMS                 = 9450;
			clearRegion (0, 0, XEE_HOLIDAY__BASE, XEE_SYS_LCD_ALARMS-1);

			// * clear alarm that would be displayed by ctrl
			int XEE_SYS_LCD_ALARMS_MAX             =   8; // * // 8 displayed on main L0 screen
			int XEE_SYS_LCD_ALARMS_SIZE            =  16; // *16 chars each

			// Eight 0xFA markers at 9450..9457, then 8*16 = 128 spaces at 9458..9585. This ends
			// just before L1 starts at 9586.
			for(i=0; i<XEE_SYS_LCD_ALARMS_MAX; i++)
			{
				writeXEEchar(i+XEE_SYS_LCD_ALARMS, 0xFA);
			}

			for(i=0; i<XEE_SYS_LCD_ALARMS_MAX*XEE_SYS_LCD_ALARMS_SIZE; i++)
			{
				writeXEEchar(i+XEE_SYS_LCD_ALARMS+XEE_SYS_LCD_ALARMS_MAX, 32);
			}

			// * put back to defaults
			int XEE_SYS_EEPROM_SIZE                = 96;
			int XEE_SYS_EE_SZ_UNDEFINED            = 0xFF; // just enter something other then 32,64,128k, like 255 and on startup things should be reset to something
			// * ok on startup
			writeXEEchar(XEE_SYS_EEPROM_SIZE, XEE_SYS_EE_SZ_UNDEFINED);

			// * start with ram values from eprom
			int XEE_SYS_RAM_CLEAR_ON_RESET         = 98;
			writeXEEchar(XEE_SYS_RAM_CLEAR_ON_RESET, 0xFF);

			// * empty debouncing of push buttons
			int XEE_SYS_PB_OVRD_RLY_NR             = 89;
			int XEE_SYS_PB_OVRD_RLY_8x             = 0xFF; // no rly value
			writeXEEchar(XEE_SYS_PB_OVRD_RLY_NR, XEE_SYS_PB_OVRD_RLY_8x);

			// * the default bacnet configuration
			int XEE_SYS_BACNET_STYLE               = 86;
			int XEE_SYS_BACnetALERTON              = 1;
			writeXEEchar(XEE_SYS_BACNET_STYLE, XEE_SYS_BACnetALERTON);

			// * bacnet device discovery timeout, for discovery of devices on network
			int XEE_SYS_BACNET_DISCOVERY           = 88;
			int XEE_SYS_BAC_DISC_SHT               = 37;
			writeXEEchar(XEE_SYS_BACNET_DISCOVERY, XEE_SYS_BAC_DISC_SHT);

			// * enabled bits, per port, 8 bits
			int XEE_SYS_COM_ENABLE_BITS            = 90;
			writeXEEchar(XEE_SYS_COM_ENABLE_BITS, 0xFF); // 1 enabled, 0 disabled, default 0xFF but can be disabled

			// * clear comm1 & 2 real time clock bits
			// * these are started bits
			int XEE_SYS_COM2HwStBitMapNr           = 59;
			clearRegion (0, 0xFF, XEE_SYS_COMM_1_2_BRDG_L,XEE_SYS_COM2HwStBitMapNr);

			// * RESET PASSWORDS TO ORIGINAL VALUES
			int XEE_SYS_PWD_L0                     = 60;
			int XEE_SYS_PWD_CONFIG                 = 84;
			// Each password slot is 8 bytes (60, 68, 76). The slots are zeroed first, so each
			// default is two characters followed by zeros.
			clearRegion(0, 0, XEE_SYS_PWD_L0, XEE_SYS_PWD_CONFIG-1);
			writeXEEchar(XEE_SYS_PWD_CONFIG, 0xFF);

			// * TO_Kmin
			int XEE_SYS_PWD_TO_Kmin                = 85;
			writeXEEchar(XEE_SYS_PWD_TO_Kmin, 0xFF); // start with disabled timeout

			int XEE_SYS_PWD_L1                     = 68;
			int XEE_SYS_PWD_L2                     = 76;

			writeXEEchar(XEE_SYS_PWD_L0, 'L');
			writeXEEchar(XEE_SYS_PWD_L0+1, '0');
			writeXEEchar(XEE_SYS_PWD_L1, 'L');
			writeXEEchar(XEE_SYS_PWD_L1+1, '1');
			writeXEEchar(XEE_SYS_PWD_L2, 'L');
			writeXEEchar(XEE_SYS_PWD_L2+1, '2');

			// * reset internal temperature calibration value to about right number
			int XEE_AI_CAL_TEMP_1K                 = 32337;
			writeXEEword(XEE_AI_CAL_TEMP_1K, 25+950); // default 25C and 950 for the reading

			// * clear beat matrix for comms
			int XEE_SYS_L1_START                   = 9586;
			int XEE_SYS_L1_END                     = 9599;
			clearRegion(0, 0xFF, XEE_SYS_L1_START,XEE_SYS_L1_END);

			// * clear some of level 2 things
			int XEE_SYS_L2_START                   = 31600;
			int XEE_SYS_L2_END                     = 31899; // about 300 bytes
			clearRegion(0, 0xFF, XEE_SYS_L2_START,XEE_SYS_L2_END);

			// layer 3 clears, less the access section
			int XEE_SYS_L3_START                   = 32100;
			int XEE_SYS_OpenBAS_SERIAL_NR          = 32172;
			// The serial number area 32172..32191 is left untouched by the two clears on either
			// side of it.
			clearRegion(0, 0xFF, XEE_SYS_L3_START, XEE_SYS_OpenBAS_SERIAL_NR-1);

			// * --
			int XEE_SYS_MODBUS_SCH_REMAP_1         = 32192;

			//========= clearing the last level 3'rd layer
			int XEE_SYS_L3_END                     = 32751;

			clearRegion(0, 0xFF, XEE_SYS_MODBUS_SCH_REMAP_1, XEE_SYS_L3_END);

			// * init LCD standby value
			int XEE_SYS_L1_LCD_STANDBY     = XEE_SYS_L1_START  + 12 ;
			// 9586 + 12 = 9598 lies inside the L1 range cleared to 0xFF above, so this write has
			// to come after that clear.
			writeXEEchar(XEE_SYS_L1_LCD_STANDBY, 0);
        	break;
        	
        	
        case XEE_SYS_INIT_FLAG_ADX : //  2
            System.out.println("clearAPI( XEE_SYS_INIT_FLAG_ADX ) ");
			

			
			// * clear the stored AD point values
			int XEE_ADB__BASE                      =  100;
			// 100..799 is zeroed. It ends just before the AI types at 800.
			clearRegion(0, 0, XEE_ADB__BASE, 799); // * ADB, ADI and ADF storage up to 799


			// * clear a lot of the AD points configuration
			int XEE_SYS_ADx_LIMITS_POS_SZ          = 31900;
			int XEE_SYS_ADx_LIMITS_BASE_END        = 32099;

			clearRegion(0, 0, XEE_SYS_ADx_LIMITS_POS_SZ, XEE_SYS_ADx_LIMITS_BASE_END);
			break;
			
			
        case XEE_SYS_INIT_FLAG_AINP : // =    4
            System.out.println("clearAPI( XEE_SYS_INIT_FLAG_AINP ) ");
            
			int XEE_AI_TYPE__MAX                   =  40;
			// Types take 800..839, and calibration floats take 840 + 4*i up to 999, just before
			// the labels at 1000.
			int XEE_AI_CALIB__BASE                 =  XEE_AI_TYPE__BASE     +  XEE_AI_TYPE__MAX;
			int XEE_AI_CALIB__SIZE                 =  4;

			clearRegion (0, 0, XEE_AI_TYPE__BASE, XEE_AI_TYPE__BASE+XEE_AI_TYPE__MAX-1);

			for(i=0; i<XEE_AI_TYPE__MAX; i++)
			{
				writeXEEfloat( XEE_AI_CALIB__BASE+(i*XEE_AI_CALIB__SIZE), 1.0f);
			}
        	break;
			
			
        case XEE_SYS_INIT_FLAG_LABEL : // =    8  // erase those in the 'label'
            System.out.println("clearAPI( XEE_SYS_INIT_FLAG_LABEL ) ");
            
			  int labelsBase = XEE_LABELS__BASE;

			  // 200 slots of 20 bytes cover 1000..4999. The text becomes 18 spaces with no 0, so
			  // getLabel reads all 18 bytes.
			  for(i=0; i<XEE_LABELS__MAX; i++)
			  {

					writeXEEchar(labelsBase++, 0);
					writeXEEchar(labelsBase++, 0);

					// text
					for(int j=0; j<XEE_LABELS_TEXT_SIZE; j++)
					{
						writeXEEchar(labelsBase++, 32);
					}
			  }

			  break;
			
        case XEE_SYS_INIT_FLAG_SCH: // =   16    // erase the schedules
            System.out.println("clearAPI( XEE_SYS_INIT_FLAG_SCH ) ");
     	
			// * CLEAR both sizes of schedules 
        	
        	int address = XEE_SCHEDULES__BASE;

			// 400 slots of 10 bytes cover 5000..8999. The first 200 get type 0x84 and the rest
			// 0xFF.
			for(int ui=0; ui<XEE_SCHEDULES__MAX; ui++)
			{
				for(int j=0; j<XEE_SCHEDULES__SIZE; j++)
				{
					if(j==0)
					{
						if(ui < XEE_SCHEDULES__LG_MAX)
							writeXEEchar(address++, 0x84); // when clearing set to LG type
						else
							writeXEEchar(address++, 0xFF); // small types
					}
					else
						writeXEEchar(address++, 0); // clear the rest of bytes of this schedule
				}
			}
        	break;
			
        case XEE_SYS_INIT_FLAG_GRAPH: //  32
            System.out.println("clearAPI( XEE_SYS_INIT_FLAG_GRAPH ) ");
            
			int XEE_GRAPHS__MAX                =  16;
			
			int XEE_GRAPHS__BASE               =            10000;
			int XEE_GRAPHS__SIZE               =            1000;//sz
			int XEE_GRAPHS__BASE_DATA          =            8;

			// * erase 16 graphs starting at 1st location
			for(i=0; i<XEE_GRAPHS__MAX; i++)
			{
			  // Only the 8-byte header of each 1000-byte graph is zeroed, and its data is kept.
			  // Graphs span 10000..25999, just before logic at 26000.
			  int ui = XEE_GRAPHS__BASE + (XEE_GRAPHS__SIZE * i);

			  // erase their nxFile-system
			  clearRegion(0, 0, ui, ui+XEE_GRAPHS__BASE_DATA-1); // skip the actual data trail
			}
			break;
			
			
        case XEE_SYS_INIT_FLAG_LOGIC: //  64
            System.out.println("clearAPI( XEE_SYS_INIT_FLAG_LOGIC ) ");
            
			clearRegion(0, 0xFF, XEE_LOGIC__BASE, 29999);
			break;
			
			
        case XEE_SYS_INIT_FLAG_LOG: //  128
        	
            System.out.println("clearAPI( XEE_SYS_INIT_FLAG_LOG ) ");
            
			int XEE_SYS_LOG_HEAD                   =        12;
			int XEE_SYS_LOG_HEAD_END               =        15;

			clearRegion(0, 0, XEE_SYS_LOG_HEAD, XEE_SYS_LOG_HEAD_END);

			int XEE_LOG__BASE_END                  =  31599;

			clearRegion(0, 0, XEE_LOG__BASE, XEE_LOG__BASE_END);
			break;
			
        case CLR_API_PLC_2: //  129
            System.out.println("clearAPI( CLR_API_PLC_2 ) ");
            // * clear PLC2 logic region
			clearRegion(0, 0xFF, XEE_LOGIC__64KEE_PLC2, XEE_LOGIC__64KEE_PLC2+3999);
			break;
			
			
        case CLR_API_PLC_3: //  130
            System.out.println("clearAPI( CLR_API_PLC_3 ) ");
            // * clear PLC3 logic region
			clearRegion(0, 0xFF, XEE_LOGIC__64KEE_PLC3, XEE_LOGIC__64KEE_PLC3+3999);
			break;
			
        case CLR_API_BACNET_PRIORITIES: // =    131
        	// This area is not set by the init flags and is cleared only by an explicit call. Each
        	// of the 60 priorities is cleared, then given the schedule priority.
        	if (nxBP == null) nxBP = ProtocolBacnetPriorities.getInstance();
        	for(i=0; i<BACNET_PRIORITY_QTTY; i++)
			{
				nxBP.clearBACnetPriority(i);
				nxBP.setBACnetPriority(i, ProtocolBacnetPriorities.BACNET_PRIORITY_AVAILABLE_11_SCHED, 1);
			}
            System.out.println("clearAPI( CLR_API_BACNET_PRIORITIES ) ");
        	
        	break;
        	
        default: 
        	return 0xFF;
        	
        }
        
        return 0;
    }
            
            
            
    /**
     * One line per address in the form "XEE@,address,value", with values written as stored
     * (-128..255). Closing and flushing the writer is left to the caller.
     */
    public void saveToFile(BufferedWriter writer) throws IOException
    {
    	writer.write("<XEEPROM-64K>\n");
    	for(int i = 0; i < NxDef.XEEPROM_SIZE; i++)
    		writer.write("XEE@," + i + "," + this.readXEEchar(i) + '\n');
    	writer.write("</XEEPROM-64K>\n");
    }

}
