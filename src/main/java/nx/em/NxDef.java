/*
 * Shared integer constants for the NX5 code: object-region codes, point type codes, message codes,
 * capacity limits and the layout of the byte, int and float data areas in the emulated XEEPROM. As
 * interface fields they are implicitly public, static and final. In the code shown, schedule
 * processing compares regions against the TYPE_ codes and bounds writes with the XEE_AD*__MAX
 * values, and the BACnet priority table rejects any relay index at or above MAX_BO.
 */
package nx.em;

public interface NxDef {

   public final static int NX5_OBJ_SLAVE_POINTS           = 0; 
   public final static int NX5_OBJ_BI		               = 1;
   public final static int NX5_OBJ_BO		               = 2;
   public final static int NX5_OBJ_RES_BIT		         = 3;
   public final static int NX5_OBJ_REMOTE_POINT	         = 4;
   public final static int NX5_OBJ_REMOTE_DEVICE_HW	   = 5;
   public final static int NX5_OBJ_PRIORITY              = 6;
   public final static int NX5_OBJ_READ_BACK_CLOCK       = 7;
   public final static int NX5_OBJ_DAYLIGHT_SAVING_TIME  = 8;
   public final static int NX5_OBJ_WIRELESS_STAT         = 9;
   public final static int NX5_OBJ_MODBUS_REMOTE_POINT   = 10;
   public final static int NX5_OBJ_BBT                   = 11;
   public final static int NX5_SMS_STAT                  = 12;
   public final static int NX5_OBJ_BOOTLOADER_MODE       = 13;
   public final static int NX5_OBJ_LIMITES_MIN_MAX	   = 14;
   public final static int NX5_OBJ_CLEAR_DB              = 15;
   public final static int NX5_MAX_REMOTE_POINT_TO_POLL  = 16;
   public final static int NX5_OBJ_BACNET_PRIORITY_ARRAY = 17;
   
   /**
    * These codes equal the numeric values of the matching NxObjectTypes constants 0 to 11;
    * schedules compare the low nibble of their type byte against them.
    */
   public final static int TYPE_NULL     =      0x00 ; 
   public final static int TYPE_AI		   =      0x01 ;
   public final static int TYPE_BI		   =      0x02 ;
   public final static int TYPE_AO		   =      0x03 ;
   public final static int TYPE_BO	   	=      0x04 ;
   public final static int TYPE_DF	    	=      0x05 ;
   public final static int TYPE_DW       = 	   0x06 ; 
   public final static int TYPE_DB       =      0x07 ; 
   public final static int TYPE_RES_BIT  =      0x08 ;
   public final static int TYPE_RES_FLT  =      0x09 ;
   public final static int TYPE_TMR_STAT =      0x0A ; 
   public final static int TYPE_RMT_PT   =      0x0B ;
   
   public final static int ATTRIBUTE_CONFIGURATION         =  15;

   public final static int  BUFFER_SIZE      =  65    ;
   public final static int  XEEPROM_SIZE      = 65536 ;
   public final static int  MSG_Override      =   2   ;
   public final static int  MSG_Release       =   3   ;
   public final static int  MAX_AI            =  40 ;
   public final static int  MAX_AO            =  10 ;
   public final static int  MAX_BI	          =  40 ;
   /**
    * Each BO index below this limit owns 4 bytes of BACnet priority array, so 60 relays use 240
    * bytes.
    */
   public final static int  MAX_BO            =  60 ;
   /**
    * Schedules split on half of this value, 20: object numbers 0 to 19 drive result bits and 20
    * and above drive relays.
    */
   public final static int  MAX_RELAYS        =  40 ;
   public final static int  MAX_LG            =  20 ;
   public final static int  MAX_RB            =  255 ;
   public final static int  MAX_FLOAT_RESULTS =  40 ;
   public final static int  MAX_RF            =  255 ;
   public final static int  MAX_TM            =  16 ;
   public final static int  MAX_RM            =  255 ;
   public final static int  MAX_REMOTE_POINTS =  50 ;
   /**
    * The three data areas sit back to back: 100 bytes of 1 byte span 100 to 199, 100 ints of 2
    * bytes span 200 to 399, and 100 floats of 4 bytes span 400 to 799.
    */
   public final static int  XEE_ADB__BASE       =    100; // byte
   public final static int  XEE_ADB__SIZE       =    1;
   public final static int  XEE_ADB__MAX        =    100; 
   public final static int  XEE_ADI__BASE       =    200;
   public final static int  XEE_ADI__SIZE       =    2;
   public final static int  XEE_ADI__MAX        =    100; 
   public final static int  XEE_ADF__BASE       =    400; // float
   public final static int  XEE_ADF__SIZE       =    4;
   public final static int  XEE_ADF__MAX        =    100;
     
}
