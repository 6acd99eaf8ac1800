package nx.em;

import java.io.BufferedWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Holds one schedule record at a time in its fields. scheduleRead fills them, scheduleWrite stores
 * them, and horarioCheck handles one slot per call.
 */
public class NxSchedules {
		
	ProtocolOptomux omx = null;	// parent
	XeepromEmulator xee;
	NxPLC 			nxPlc;
	NxDb			nxDB;
	
	// Weekday code, where works as 'or' with the bits and 'and' 1 byte with 0xFF
	
	public final int RTCK_SUN = 0;
	public final int RTCK_MON = 1;
	public final int RTCK_TUE = 2;
	public final int RTCK_WED = 3;
	public final int RTCK_THU = 4;
	public final int RTCK_FRI = 5;
	public final int RTCK_SAT = 6;
	
	//struct schedules= MAX_SCHEDULES*[ struct SchStruct {
    //     	u8  	TypRegion;     
    //     	u8  	objNr;          
    //     	u8      hr;            
    //     	u8      min;           
    //     	u8      dWday;         
    //     	u8      month;         
    //     	u8      union_hr;      
    //     	u8      union_min;     
    //     	u8      union_edgePer; 
    //     	u8      union_y;      (0 = "disabled")
    //     	float   union_fVal;
    //]
	
  	public short                schIdx = 400;     

	public final short          SCHEDULE_TYPE_NULL    =   0x00 ;  
	/**
	 * Any TypRegion with bit 7 set counts as cleared, END (0xFF) included.
	 */
	public final short          SCHEDULE_TYPE_CLEARED = 	0x80 ;   
	public final short          SCHEDULE_TYPE_END     =   0xFF ;  
	public final short          SCHEDULE_READ_TYPE_ONLY  =  0;  
	public final short          SCHEDULE_READ_FULL_VALIDATE =  1;  

	// schedule types: 64 (value set), 48 (on between), 32 (off), 16 (on), 0 (off)
	public final short          SCHD_TYPE_MASK            = (short) 0xF0 ;
	/**
	 * High nibble is the schedule type and low nibble the target region. Example: 0x49 sets a
	 * value on TYPE_RES_FLT.
	 */
	public final short          SCHD_REGION_MASK          = (short) 0x0F ;

	public final short          SCHD_TYPE_OFF            =   0x00 ;
	public final short          SCHD_TYPE_ON             =   0x10 ;
	public final short          SCHD_TYPE_OFF_BLNK       =   0x20 ;
	public final short          SCHD_TYPE_ON_INTERVAL    =   0x30 ;
	public final short          SCHD_TYPE_VAL_SET        =   0x40 ;
	public final short          SCHD_TYPE_CLEARED        =   0x80  ; 

	public final short          MASK_WEEKDAY_SUN=0x01;//  1
	public final short          MASK_WEEKDAY_MON=0x02;//  2
	public final short          MASK_WEEKDAY_TUE=0x04;//  4
	public final short          MASK_WEEKDAY_WED=0x08;//  8
	public final short          MASK_WEEKDAY_THU=0x10;// 16
	public final short          MASK_WEEKDAY_FRI=0x20;// 32
	public final short          MASK_WEEKDAY_SAT=0x40;// 64
	/**
	 * validWeekday never tests this bit.
	 */
	public final short          MASK_WEEKDAY_HOL=0x80;//128

	public short                TypRegion = -1;
	public short                objNr = -1;  
	public int                  hr = -1;
	public int                  min = -1;
	public int                  dWday = -1;
	public int                  month = 13;
	float                       union_fVal = -1 ;
   	public short                union_hr = -1 ;  
   	public short                union_min = -1 ;  
   	public short                union_edgePer = -1 ; 
   	public short                union_y = -1 ; //  0 is defined as the "disabled" state
	int currTime = 0;

	public int t1;
	public int t2;
 	public int lastMin = -1;
 	
 	public int festivoDia;	
 	public int festivoMes;	
    int minHrMatch;
    int minHrMatch2;
    int dayWdayMatch = 0;


	public NxSchedules(ProtocolOptomux omx) {

		this.omx = omx;
		xee = XeepromEmulator.getInstance();
		nxPlc = NxPLC.getInstance();  
		nxDB = NxDb.getInstance(); 
	}
	
	public boolean validWeekday() {
		
    	LocalDate date = LocalDate.now();
    	// ISO day of week (Mon=1 .. Sun=7) mapped to Sun=0 .. Sat=6
    	int dayOfWeek = date.getDayOfWeek().getValue() % 7;
     	// Example: Sunday gives getValue 7, and 7 % 7 = 0, so bit 0x01 must be set in dWday.
     	if ( 	(dayOfWeek==0 && (dWday&MASK_WEEKDAY_SUN)!=0)||
    			(dayOfWeek==1 && (dWday&MASK_WEEKDAY_MON)!=0)||
    			(dayOfWeek==2 && (dWday&MASK_WEEKDAY_TUE)!=0)||
    			(dayOfWeek==3 && (dWday&MASK_WEEKDAY_WED)!=0)||
    			(dayOfWeek==4 && (dWday&MASK_WEEKDAY_THU)!=0)||
    			(dayOfWeek==5 && (dWday&MASK_WEEKDAY_FRI)!=0)||
    			(dayOfWeek==6 && (dWday&MASK_WEEKDAY_SAT)!=0) )
    	    	return true;
     	else
     		return false;
	}
	
	/**
	 * Handles one slot per call. schIdx resets to 0 when the minute changes and advances by one on
	 * each call. Returns 1 once all XEE_SCHEDULES__MAX slots are done for this minute, otherwise
	 * 0. Slots not reached before the minute changes are skipped for that minute.
	 */
	public short horarioCheck()
	{

		// Time to process schedules. Only once per min
		LocalTime time = LocalTime.now();
    	LocalDate date = LocalDate.now();
		// Minutes since midnight. Example: 13:45 gives 825.
		currTime = time.getHour()*60+time.getMinute();

		if (lastMin != time.getMinute()){
			schIdx = 0;
			lastMin = time.getMinute();
			System.out.println("Process schedules every minute: " + lastMin);
		}

		// all schedules already processed for this minute
		if (schIdx >= xee.XEE_SCHEDULES__MAX)
			return 1; 


		// Returns 0 for an empty or out-of-range slot. A cleared slot returns with only TypRegion
		// refreshed, and its type (0x80 or 0xF0) matches no branch below, so the stale fields are
		// never acted on.
		short r = scheduleRead(schIdx, SCHEDULE_READ_TYPE_ONLY);

		if (r == 0)			// done if no time definition
			{}
		else {							// There is already a time definition

			minHrMatch = (time.getHour()==hr && time.getMinute()==min)? 1:0;						 // ref to button 1st publication
			minHrMatch2 = (time.getHour()==union_hr && time.getMinute()==union_min)? 1:0;	 // ref to button 2nd publication

			// A stored month of 13 becomes the current month, so only the day of month in dWday
			// must match. Month 0 instead reads dWday as a weekday bitmask.
			if ( month == 13 ) {		// if no date valid set it on
				month = date.getMonthValue();
			}
			
			// Month = 0 if  valid days are in the dWday
			dayWdayMatch = (( month == 0 && validWeekday())  || (dWday==date.getDayOfMonth() && month==date.getMonthValue())) ? 1 : 0;

 			short type = (short) (TypRegion & SCHD_TYPE_MASK);
			// For the first XEE_SCHEDULES__LG_MAX slots the stored region is replaced below based
			// on objNr, so VAL_SET never acts on those slots.
			short region = (short) (TypRegion & SCHD_REGION_MASK);

			// The first 200 schedules publish to result bits (objNr 0 to 19) or to relays (other objNr)
			if (schIdx < xee.XEE_SCHEDULES__LG_MAX)
				if (objNr < NxDef.MAX_RELAYS/2)					// 0 to 19
					region = NxDef.TYPE_RES_BIT;	// 0x08
				else											// 20 and above
					region = NxDef.TYPE_BO; 		// 0x04

			// Check for the day of month or the day of week
			if ( dayWdayMatch != 0 ) {
 
				// case TypRegion = 0x30
				if( type == SCHD_TYPE_ON_INTERVAL ){
					// Edge mode: switches on at hr:min and off at union_hr:union_min, each only
					// during that exact minute. A nonzero union_edgePer recomputes the level every
					// minute instead.
					if (union_edgePer == 0){				// ref to button 1st and 2nd publication
				
						// same min and hr (1st publication -> START)
						if ( minHrMatch==1 ){

    						if ( region == NxDef.TYPE_RES_BIT ) {
    							nxPlc.setResultBit(objNr, 1);
    						}
    						else if ( region == NxDef.TYPE_BO ) {
    							nxPlc.setRelay(objNr, NxPLC.PRIORITY_SCHEDULE_ON);
    						}
    					}
	    				// same min and hr (2nd publication -> STOP)
						if ( minHrMatch2==1 ){

    						if ( region == NxDef.TYPE_RES_BIT ) {
    							nxPlc.setResultBit(objNr, 0);
    						}
    						else if ( region == NxDef.TYPE_BO ) {
    							nxPlc.setRelay(objNr, NxPLC.PRIORITY_SCHEDULE_OFF);
    						}
						}
				
					}						// ref to button 1st and 2nd publication
					else {							// ref to CYCLE  button  (1st and 2nd publication)

						t1 = hr*60+min;		// Start
						t2 = union_hr*60+union_min;	// End

						int x = 1;			// middle cycle by default
						// Both ends are inclusive. Example: 22:00-06:00 gives t1 = 1320 and t2 =
						// 360, so 23:30 (1410) is on and 12:00 (720) is off.
						if ( t1 <= t2 ) {
							// within day
							if ( currTime >= t1 &&  currTime <= t2)
								x = 1;
							else
								x = 0;
						} 
						else{
							// across day
							if ( currTime < t1 && currTime > t2)
								x = 0;
							else
								x = 1;
						}

						if ( region == NxDef.TYPE_RES_BIT ) {
							nxPlc.setResultBit(objNr, x);
						}
						else
						if ( region == NxDef.TYPE_BO ) {
							// x (0 or 1) offsets PRIORITY_OPERATE_OFF, whereas the edge mode uses
							// the SCHEDULE priorities.
							nxPlc.setRelay(objNr, NxPLC.PRIORITY_OPERATE_OFF + x);
						}
					}
					}	// case TypRegion = 0x30
					else
					if( minHrMatch==1 )								// run for multiple levels
				
					{												// ref _14
					
						switch (type) 
						{
						// send to corresponding output 
						case SCHD_TYPE_OFF_BLNK: 
								// work with no break
						case SCHD_TYPE_OFF: 
						
							if ( region == NxDef.TYPE_RES_BIT ) 
								nxPlc.setResultBit(objNr, 0);
							else if ( region == NxDef.TYPE_BO ) 
	    						nxPlc.setRelay(objNr, NxPLC.PRIORITY_SCHEDULE_OFF);
							break;

						case SCHD_TYPE_ON :	// SCHD_TYPE_ON
						
							if ( region == NxDef.TYPE_RES_BIT ) 
								nxPlc.setResultBit(objNr, 1);
							else if ( region == NxDef.TYPE_BO ) 
								nxPlc.setRelay(objNr, NxPLC.PRIORITY_SCHEDULE_ON);

							break;

						// send to corresponding output
						case SCHD_TYPE_VAL_SET:	// SCHD_TYPE_VAL_SET
							// DW and DB truncate the float to int. scheduleRead has already
							// clamped it to ±9999.
							if ( region == NxDef.TYPE_RES_FLT )
								nxPlc.setResultFloat(objNr,union_fVal);
							if ( region == NxDef.TYPE_DF && objNr < NxDef.XEE_ADF__MAX) // objNr == ADF NO
								xee.writeADF(objNr, union_fVal);

							if ( region == NxDef.TYPE_DW && objNr < NxDef.XEE_ADI__MAX)
								xee.writeADI(objNr, (int) union_fVal);

							if ( region == NxDef.TYPE_DB && objNr < NxDef.XEE_ADB__MAX)
								xee.writeADB(objNr, (int) union_fVal);

							break;

						default: 
							break;
						}		// switch
					}	// ref to levels  _14
				}	// ref to day of month or week
			}		// ref to check time definition 

	
		// Runs for empty and cleared slots too, so each call advances exactly one slot.
		schIdx++;
		return 0;
	}

	/**
	 * With TYPE_ONLY, an empty or cleared slot stops after the type byte. Any other slot is read
	 * in full. union_fVal is loaded only for VAL_SET, so other types keep the previous value.
	 */
	public short scheduleRead(short idx, short flag) {
		if (xee == null)
			xee = XeepromEmulator.getInstance();
		if (nxPlc == null)
			nxPlc = NxPLC.getInstance();  
		if (nxDB == null)
			nxDB = NxDb.getInstance();
 
		System.out.println("Schedules read: "+(idx+1));
		
		if (idx>=xee.XEE_SCHEDULES__MAX) return 0;
		
		int addr = xee.XEE_SCHEDULES__BASE + xee.XEE_SCHEDULES__SIZE*idx;		// 10 bytes per register 
 	 	// The float starts at offset 6, in the same bytes as union_hr..union_y.
 	 	int fAddr = addr+6;
		TypRegion   = xee.read(addr++);
		// stop here when only the type is requested and the schedule is not defined or cleared

		if(flag==SCHEDULE_READ_TYPE_ONLY && (TypRegion == SCHEDULE_TYPE_NULL || (TypRegion&SCHD_TYPE_CLEARED)==SCHD_TYPE_CLEARED)) return TypRegion;
 
		objNr    = xee.read(addr++);
		hr  	 = xee.read(addr++);
		min   	 = xee.read(addr++);
		dWday	 = xee.read(addr++); 
		month  	 = xee.read(addr++);
		union_hr  	   = xee.read(addr++);  
		union_min      = xee.read(addr++);  
		union_edgePer  = xee.read(addr++); 
		union_y     = xee.read(addr++);    
		// only for value set type (0x40)
		if ((TypRegion&SCHD_TYPE_MASK)==SCHD_TYPE_VAL_SET ) {
			union_fVal = xee.readXEEfloat(fAddr);

			// Example: 12345 is stored in the field as 9999.
			if ( union_fVal<-9999 ) union_fVal=-9999 ;			// limit result to 4 digits 
			if ( union_fVal>9999 )  union_fVal= 9999 ;
		} 

	    return TypRegion;
	}
	

	/**
	 * Writes the current field values, so set or read every field first. Returns 1 for an
	 * out-of-range idx, otherwise 0.
	 */
	public short scheduleWrite(short idx) {
		
		if (xee == null)
			xee = XeepromEmulator.getInstance();

		System.out.println("Schedules write: "+(idx+1));
		
		if (idx>=xee.XEE_SCHEDULES__MAX) return 1;
		int addr = xee.XEE_SCHEDULES__BASE + xee.XEE_SCHEDULES__SIZE*idx;// 10 bytes for each schedule
		int fAddr = addr+6;      // (position where the float value is)
		
		xee.write(addr++, TypRegion);
		xee.write(addr++, objNr);
		xee.write(addr++, hr);
		xee.write(addr++, min);
		xee.write(addr++, dWday);
		xee.write(addr++, month);
		xee.write(addr++, union_hr);  
		xee.write(addr++, union_min); 
		xee.write(addr++, union_edgePer); 
		xee.write(addr++, union_y);   
		// Must come after the four single-byte writes at offsets 6-9. In the reverse order those
		// writes would overwrite the float.
		if ((TypRegion&SCHD_TYPE_MASK)==SCHD_TYPE_VAL_SET )		// only for float values
			xee.writeXEEfloat(fAddr, union_fVal);
		
	    return 0;
	}
	
	public void saveToFile(BufferedWriter writer) throws IOException {
		writer.write("<NX-SCHEDULES>\n");
		for(short i = 0; i < xee.XEE_SCHEDULES__MAX; i++) {

			// Overwrites this object's fields, which hold the last slot afterwards. union_fVal is
			// not written to the file.
			scheduleRead(i, SCHEDULE_READ_FULL_VALIDATE);

			writer.write("Sch:["+ (i + 1) +"],"+TypRegion+","+objNr+","+hr+","+min+","+dWday+","+month+","+union_hr+","+union_min+","+union_edgePer+","+union_y+"\n");
		}
		writer.write("</NX-SCHEDULES>\n");
	}
}
