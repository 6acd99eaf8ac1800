/*
 * Provides the ASCII framing helpers of a serial protocol and owns the message state that its
 * handler objects share. Each handler and the scheduler link receives this instance. The general
 * command handler, for instance, reads subCommand and writes region and objectNumber on it. Values
 * travel as uppercase hex text. The Put and toASCII methods write fixed widths (2 digits for a
 * byte, 4 for an int, 8 for a big-endian IEEE float), and the Extract and ASCIIto methods read
 * them back. AddChecksum and AddChecksumSlave finish a frame with a start character, a two-digit
 * checksum and a carriage return.
 */
package nx.em;

import java.nio.ByteBuffer;
import java.util.Formatter;

public class ProtocolOptomux {
	
	final int _MAJOR_REVISION      = 3;
	final int _MINOR_REV_TENS      = 1;
	final int _MINOR_REV_UNITS     = 7;
	final int _SUBREVISION         = 0;
	final int _RELEASE_CANDIDATE   = 0;
	
	final boolean debugModeCOMM = false;
	
	/**
	 * Parsed fields of the current message, -1 until first set; since every handler shares this
	 * one instance, values left by one message stay until the next message overwrites them.
	 */
	int command    = -1;
	int subCommand = -1;
	int region     = -1;
	
	int objectNumber = -1;
	int attribute    = -1;

	
	/**
	 * Frame buffer of 65 chars, allocated only in the constructor body.
	 */
	char[] transmittBuffer;

		// error numbers for ack and nak
     public final short ERR_IDENTIFY_YOURSELF = 0;
     public final short ERR_UNDEFINED_COMMAND = 1;
     public final short ERR_CHKSUM            = 2;
     public final short ERR_OVERRUN           = 3;
     public final short ERR_DATA_FIELD        = 5;
     
     public final short ERR_INVALID_DATA      = 16;
     public final short ERR_INVALID_COMMAND   = 17;
     
     public final short ERR_COMMAND_NOT_ACCEPTED = 18;

     
    /**
     * Field initializers run before the constructor body, so these handlers receive this instance
     * while transmittBuffer is still null.
     */
    public ProtocolOptomuxSystemCommand     sc  = new ProtocolOptomuxSystemCommand(this);
    
    public ProtocolOptomuxReadMessage       rm  = new ProtocolOptomuxReadMessage(this);
    public ProtocolOptomuxReadObject        ro  = new ProtocolOptomuxReadObject (this);
   
    public ProtocolOptomuxWriteMessage      wm  = new ProtocolOptomuxWriteMessage(this);
    public ProtocolOptomuxWriteObject       wo  = new ProtocolOptomuxWriteObject(this);

    public ProtocolOptomuxGeneralCommand    gc  = new ProtocolOptomuxGeneralCommand(this);
    
    public NxSchedules nxSch = new NxSchedules(this);
    
	public ProtocolOptomux() {
		if (nxSch == null)
		nxSch = new NxSchedules(this); // Create linker to scheduler
		
		transmittBuffer = new char[65];       
	}
	
	/**
	 * Builds a reply frame from the first endPos characters of the array. Index 0 becomes 'A',
	 * characters 1 to endPos-4 are summed, the checksum goes to endPos-3 and endPos-2, and a
	 * carriage return goes to endPos-1. Work is done on a copy made through a String, so the
	 * caller's array is left unchanged. Example: with endPos 18, data is 1–14, the checksum is
	 * 15–16, and the returned string has 18 characters ending in '\r'.
	 */
	public String AddChecksumSlave(char[] charArrayToChecksum, int endPos) {
	    int chki;
	    byte checksum = 0;
		char c;
	    
	    char[] commBuffer = new char[65]; 
		
		String commString = new String(charArrayToChecksum);
		String s          = commString + "cc";      
	             commBuffer = s.toCharArray();

	     commBuffer[0]  = 'A';

		for (chki = 1; chki < (endPos-3); chki++) {
			// check if data and cmd sequence is ASCII (not error char)
			
			if (  (commBuffer[chki] < '0') || (commBuffer[chki] > '9')  ) { 
				// Non-hex characters are only reported; those below 32, such as the buffer's '\0'
				// fill, become '0' in the copy before they are summed.
				if ( (commBuffer[chki] < 'A') || (commBuffer[chki] > 'F') ) {
					if (commBuffer[chki] < 32) commBuffer[chki] = '0';
					System.out.println("*** Checksum wrong ASCII *** @pos: "+chki);
			    }
			} 

			// Compound assignment narrows to byte, so the sum wraps modulo 256 as it goes; the
			// nibble masks below read it as an unsigned 8-bit value.
			checksum += commBuffer[chki];

		} //  for (chki = 1; ...  
		
		checksum %= 256; // rollover if too big or fit into 8 bits
		
		// convert 2-byte HEX checksum at the end of message
		
		 c = (char)((checksum >> 4) & 0x000f);
		 // Nibble to uppercase hex digit: 0–9 become '0'–'9' and 10–15 become 'A'–'F', so checksum
		 // 0x3C gives '3' then 'C'.
		 c = (c < 10) ? (char)(c + 0x30) : (char)(c - 0x0A + 'A');

		commBuffer[(endPos-3)] = c;
		 c = (char) (checksum & 0x000F);
		 c = (c < 10) ? (char)(c + 0x30) : (char)(c - 0x0A + 'A');	

		commBuffer[(endPos-2)] = c;

		// now put <cr> and NULL at end of command line
		commBuffer[(endPos-1)] = '\r';
		// The "cc" appended above gives the copy two spare slots, so this write at endPos stays in
		// bounds; the loop below copies only indexes 0 to endPos-1, leaving the '\0' out.
		commBuffer[(endPos)] = '\0';

		StringBuilder msg = new StringBuilder();
		for (int i = 0; i < endPos; i++) {
			msg.append(commBuffer[i]);
		}
		
		s = msg.toString();
		
		return (s);

	}

	/**
	 * Rewrites a master frame over its own characters. The first three become '>' plus two hex
	 * digits of the low 8 bits of controllerAddress, and the last three become the checksum and a
	 * carriage return. The sum covers index 1 to length-4, so it includes the address digits.
	 * Example: address 100 (0x64) puts "64" at 1–2, and an 18-char input yields an 18-char frame.
	 */
	public String AddChecksum(String commString, int controllerAddress) {
	    int chki;
	    byte checksum = 0;
		char c;
	    
	    char[] commBuffer = new char[65]; 
		
		String s = commString + "cc";      
	             commBuffer = s.toCharArray();

	     commBuffer[0]  = '>';
	     
	     // two hex digits of the controller address
	     c = (char)((controllerAddress >> 4) & 0x000f);
		 c = (c < 10) ? (char)(c + 0x30) : (char)(c - 0x0A + 'A');
		 commBuffer[1] = c;
		 
		 c = (char)(controllerAddress & 0x000f);
		 c = (c < 10) ? (char)(c + 0x30) : (char)(c - 0x0A + 'A');
		 commBuffer[2] = c;

		for (chki = 1; chki < (commString.length()-3); chki++) {
			checksum += commBuffer[chki];

		} //  for (chki = 1; ...  
		
		checksum %= 256; // rollover if too big or fit into 8 bits
		
		// convert 2-byte HEX checksum at the end of message
		
		 c = (char)((checksum >> 4) & 0x000f);
		 c = (c < 10) ? (char)(c + 0x30) : (char)(c - 0x0A + 'A');

		commBuffer[(commString.length()-3)] = c;
		
		c = (char) (checksum & 0x000F);
		c = (c < 10) ? (char)(c + 0x30) : (char)(c - 0x0A + 'A');

		commBuffer[(commString.length()-2)] = c;
		
		// now put <cr> and NULL at end of command line
		commBuffer[(commString.length()-1)] = '\r';
		commBuffer[(commString.length())] = '\0';
		
		StringBuilder msg = new StringBuilder();
		for (int i = 0; i < commString.length(); i++) {
			msg.append(commBuffer[i]);
		}
		
		s = msg.toString();
		
		return (s);

	}
	
	public int ASCIItoCHAR(String message, int head) {
		return ExtractBYTE(head, message);
	}
	
	/**
	 * Reads two hex digits at head and head+1. A digit maps by subtracting '0' and anything else
	 * by subtracting 0x37, so only uppercase 'A'–'F' give 10–15. Example: "7F" gives 7*16|15 =
	 * 127.
	 */
	public int ExtractBYTE(int head, String message) {
		int val = 0;
		int HI;
		int LO;
		HI = message.charAt(head);
		HI = (Character.isDigit(HI)) ? HI - 0x30 : HI - 0x37;
		LO = message.charAt(head+1);
		LO = (Character.isDigit(LO)) ? LO - 0x30 : LO - 0x37;
		HI = HI * 16;
		HI = HI | LO;
		val = HI;
		return val;	
	}
	
	public int ASCIItoINT(String message, int head) {
		return ExtractInt(head, message);
	}
	
	/**
	 * Reads four hex digits as a big-endian value from 0 to 65535, with the first pair as the high
	 * byte; "88B8" gives 0x88*256 + 0xB8 = 35000.
	 */
	public int ExtractInt(int head, String message) {
		int val = 0;

		
	    int HI;
	    int LO;
	    HI = message.charAt(head);
	    HI = (Character.isDigit(HI))? HI - 0x30 : HI - 0x37;
	    LO = message.charAt(head+1);
	    LO = (Character.isDigit(LO))? LO - 0x30 : LO - 0x37;
	    HI = HI * 16;
	    HI = HI | LO; 
	    int TempStorage = HI;

	    HI = message.charAt(head+2);
	    HI = (Character.isDigit(HI))? HI - 0x30 : HI - 0x37;
	    LO = message.charAt(head+3);
	    LO = (Character.isDigit(LO))? LO - 0x30 : LO - 0x37;
	    HI = HI * 16;
	    HI = HI | LO;
	    val = (TempStorage * 256) + (HI & 0x000000ff);

	    return val;
	}
	
	public float ASCIItoFLOAT(String message, int head) {
		return ExtractFloat(head, message);
	}
	
	/**
	 * Decodes eight hex digits into four bytes, most significant first, and reads them with
	 * ByteBuffer's default big-endian order as an IEEE 754 float; "3F800000" gives 1.0f and
	 * "BF800000" gives -1.0f.
	 */
	public float ExtractFloat(int head, String message) { 
		
	    float val = 0;
	    int HI;
	    int LO;
	    
	    byte[] ieee = new byte[4];
	    
	    for (int i = 0; i < 8; i++) {
	        HI = message.charAt(head + i);
	        HI = (Character.isDigit(HI))? HI - 0x30 : HI - 0x37;
	        // i advances twice per pass, so after this increment i/2 is the byte index 0–3.
	        i++;
	        LO = message.charAt(head + i);
	        LO = (Character.isDigit(LO))? LO - 0x30 : LO - 0x37;
	        HI = HI * 16;
	        HI = HI | LO;
	        ieee[i/2] = (byte) HI;
	    }

	    // data array is now ready
	    ByteBuffer wrapped = ByteBuffer.wrap(ieee);
	    val = wrapped.getFloat();

	    return val;
	    
	}
	
	/**
	 * Writes val as two uppercase hex digits at head, or nothing if head+2 exceeds the buffer. A
	 * value above 0xFF formats to more digits and only the leading two are copied, so 256 ("100")
	 * is written as "10".
	 */
	void CHARtoASCII(char[] transmittBuffer, int val, int head) {
        
		if (nxSch == null)
		nxSch = new NxSchedules(this); // Create linker to scheduler
		Formatter fmt=new Formatter();                 			// Local format
		String localMessage=fmt.format("%02X",val).toString();  // New format exe
		
		if (head+2 > transmittBuffer.length) return;  
		
		for (int i=0; i<2; i++) 				     // Copy the hex digits into the buffer
			transmittBuffer[head+i]=localMessage.charAt(i);
	}
	
	/**
	 * Same encoding as CHARtoASCII, but edits the StringBuilder in place and returns its contents,
	 * leaving a too-short message unchanged. Example: on "xx", head 1 changes nothing and head 0
	 * with 0x7F gives "7F".
	 */
	public String PutBYTE(int val, int head, StringBuilder message) { // this takes an ascii mesage and real or decimal byte
		
		Formatter fmt = new Formatter();                 		 // Local format 
		
		if (head+2 > message.length()) return (message.toString()); // would overrun the message
		
		String localMessage = fmt.format("%02X",val).toString(); // New format exe
		
		for (int i=0; i<2; i++) 				     	 // Copy the hex digits into the message
			message.setCharAt(head+i, localMessage.charAt(i));
		
		return (message.toString());
	}
	
	/**
	 * Four-digit form of CHARtoASCII; 0x10000 formats as "10000" and is written as "1000", which
	 * reads back as 4096.
	 */
	void INTtoASCII(char[] transmittBuffer, int val, int head) {
		
		Formatter fmt=new Formatter();                 // Local format
		String localMessage=fmt.format("%04X",val).toString();      // New format exe
		
		if (head+4>transmittBuffer.length) return;
		
		for (int i=0; i<4; i++) 	// Copy the hex digits into the buffer
			transmittBuffer[head+i]=localMessage.charAt(i);
		
	}
	
	/**
	 * StringBuilder counterpart of INTtoASCII, with the length check done before formatting.
	 */
	public String PutInt(int val, int head, StringBuilder message) {
		
		Formatter fmt=new Formatter(); // Local format
		
		if (head+4 > message.length()) return (message.toString()); // would overrun the message
		
		String localMessage = fmt.format("%04X",val).toString(); // New format exe
		
		for (int i=0; i<4; i++) 									// Copy the hex digits into the message
			message.setCharAt(head+i, localMessage.charAt(i));
		
		return (message.toString());
	}

	/**
	 * Writes the four big-endian IEEE 754 bytes of val as eight hex digits, high nibble then low
	 * nibble per byte, or nothing if head+8 exceeds the buffer; 1.0f is written as "3F800000".
	 */
	void FLOATtoASCII(char[] transmittBuffer, float val, int head) {
	
		int temp = 0;
		
	     if (head+8>transmittBuffer.length) 
	        return;
	
        ByteBuffer ieee = ByteBuffer.allocate(4);
        
        ieee.putFloat(val).array();

        for (int i=0; i< 8; i++) { // two hex digits per IEEE byte
            // Absolute get(i/2) reads the byte whatever the buffer's position after putFloat;
            // masking with 0xFF and dividing by 0x10 gives the high nibble.
            temp = (ieee.get(i/2) & 0x00FF) / 0x10;

            temp = (temp < 10) ? (temp + 0x30) : (temp - 0x0A + 'A');
                   
            transmittBuffer[head+i] = (char)temp;

            // The second increment moves to the low-nibble column, and i/2 still names the same
            // byte.
            i++;
            
            temp = ieee.get(i/2) & 0x000F;
            temp &= 0x00FF;
            temp = (temp < 10) ? (temp + 0x30) : (temp - 0x0A + 'A');
    
            transmittBuffer[head+i] = (char)temp;
        }
	
	}
	
	/**
	 * StringBuilder counterpart of FLOATtoASCII; a message shorter than head+8 is returned
	 * unchanged.
	 */
	public String PutFloat(float val, int head, StringBuilder message) {
	    
	    int temp = 0;
	    
	    if (head+8>message.length()) return (message.toString());
	    
	    ByteBuffer ieee = ByteBuffer.allocate(4);
	    
	    ieee.putFloat(val).array();
	    
	    for (int i = 0; i < 8; i++) { // two hex digits per IEEE byte

	        temp = (ieee.get(i/2) & 0x00FF) / 0x10;

	        temp = (temp < 10) ? (temp + 0x30) : (temp - 0x0A + 'A');
	        
	        message.setCharAt((head + i), (char)temp);

	        i++;
	        
	        temp = ieee.get(i/2) & 0x000F;
	        temp &= 0x00FF;
	        temp = (temp < 10) ? (temp + 0x30) : (temp - 0x0A + 'A');
	
	        message.setCharAt((head + i), (char)temp);
	    }

	    return (message.toString());
	}
	
	 /**
	  * Prints round trips of every encoder and decoder, including overflowing values and buffers
	  * that are too short. It then builds 18-character slave frames laid out as 'A', a byte at
	  * 1–2, an int at 3–6, a float at 7–14, the checksum at 15–16 and '\r' at 17.
	  */
	 public void testUnitInsertorsAndExtractors() {
		 
		 StringBuilder message = new StringBuilder("xxxxxxxx");
		 String localAcknowledge;
		 int by;
		 
		 System.out.println("\nConvert bytes:");
		 
		 PutBYTE(127, 0, message);	      localAcknowledge = message.toString();	 by = ExtractBYTE(0, localAcknowledge); System.out.println(by);
		 PutBYTE(0xFF, 0, message);	      localAcknowledge = message.toString();	 by = ExtractBYTE(0, localAcknowledge); System.out.println(by);
		 // 256 is written as "10" and reads back as 16.
		 PutBYTE(256, 0, message);	      localAcknowledge = message.toString();	 by = ExtractBYTE(0, localAcknowledge); 
		 		 
		 System.out.println(by + " Overflows!");  
		 
		 int in;
		 System.out.println("\nConvert ints:");
		 
		 PutInt(127, 0, message);	  localAcknowledge = message.toString();	 in = ExtractInt(0, localAcknowledge); System.out.println(in);
		 PutInt(0x00FF, 0, message);   localAcknowledge = message.toString();	 in = ExtractInt(0, localAcknowledge); System.out.println(in);
		 PutInt(35000, 0, message);   localAcknowledge = message.toString();	 in = ExtractInt(0, localAcknowledge); System.out.println(in);
		 PutInt(0xFFFF, 0, message);   localAcknowledge = message.toString();	 in = ExtractInt(0, localAcknowledge); System.out.println(in);
		 // 0x10000 is written as "1000" and reads back as 4096.
		 PutInt(0xFFFF+1, 0, message); localAcknowledge = message.toString();	 in = ExtractInt(0, localAcknowledge); 
		 
		 System.out.println(in + " Overflows!");
		 
		 float fl;
		 
		 PutFloat(0f, 0, message);
		 
		 System.out.println("\nConvert floats:");
		 
		 localAcknowledge = message.toString();	 fl = ExtractFloat(0, localAcknowledge); System.out.println(fl);
		 PutFloat(1.0f, 0, message); localAcknowledge = message.toString();	 fl = ExtractFloat(0, localAcknowledge); System.out.println(fl);
		 PutFloat(2.0f, 0, message); localAcknowledge = message.toString();	 fl = ExtractFloat(0, localAcknowledge); System.out.println(fl);
		 PutFloat(3.0f, 0, message); localAcknowledge = message.toString();	 fl = ExtractFloat(0, localAcknowledge); System.out.println(fl);
		 
		 PutFloat(100.5f, 0, message); localAcknowledge = message.toString();	 fl = ExtractFloat(0, localAcknowledge); System.out.println(fl);
		 PutFloat(0.5f, 0, message); localAcknowledge = message.toString();	 fl = ExtractFloat(0, localAcknowledge); System.out.println(fl);
		 
		 PutFloat(-1.0f, 0, message); localAcknowledge = message.toString();	 fl = ExtractFloat(0, localAcknowledge); System.out.println(fl);
		 PutFloat(-2.0f, 0, message); localAcknowledge = message.toString();	 fl = ExtractFloat(0, localAcknowledge); System.out.println(fl);
		 PutFloat(-3.0f, 0, message); localAcknowledge = message.toString();	 fl = ExtractFloat(0, localAcknowledge); System.out.println(fl);
		 
		 PutFloat(-100.5f, 0, message); localAcknowledge = message.toString();	 fl = ExtractFloat(0, localAcknowledge); System.out.println(fl);
		 PutFloat(-0.5f, 0, message); localAcknowledge = message.toString();	 fl = ExtractFloat(0, localAcknowledge); System.out.println(fl);
		 
		 System.out.println("\nTest overrun buffer bytes");
		 
		 message = new StringBuilder("xx"); char val = 0x7F ;
		 PutBYTE(val, 1, message); 
		 System.out.println (message);
		 PutBYTE(val, 0, message); 
		 System.out.println (message);
		 
		 System.out.println("\nTest overrun buffer ints");
		 
		 message = new StringBuilder("xxxx");
		 PutInt(0xFFFF, 1, message); 
		 System.out.println (message);
		 PutInt(0xFFFF, 0, message); 
		 System.out.println (message);
		 
		 char transmittBuffer[] = new char[65];
		 
		 transmittBuffer [0] = 'A';
		 
		 CHARtoASCII (transmittBuffer, 0, 1);
		 INTtoASCII  (transmittBuffer, 0, 3);
		 FLOATtoASCII(transmittBuffer, 0.0f, 7);
		 
		 String chk0 = AddChecksumSlave(transmittBuffer, 18);
		 
		 System.out.println("      ///////////////////");
		 System.out.println("CHKx: 0123456789012345678");
		 System.out.println("CHK0: " + chk0);
		 
		 String t = new String(transmittBuffer); 
		 // The float still reads back at 7 because AddChecksumSlave worked on a copy of the
		 // buffer.
		 fl = ExtractFloat(7, t); System.out.println(fl);
		 
		 CHARtoASCII (transmittBuffer, 127, 1);
		 INTtoASCII  (transmittBuffer, 0x7FFF, 3);
		 FLOATtoASCII(transmittBuffer, 1.0f, 7);
		 
		 String chk1 = AddChecksumSlave(transmittBuffer, 18);
		 
		 System.out.println("CHK1: " + chk1);
		 
		 t = new String(transmittBuffer); 
		 fl = ExtractFloat(7, t); System.out.println(fl);
		 
		 CHARtoASCII (transmittBuffer, 255, 1);
		 INTtoASCII  (transmittBuffer, 0xFFFF, 3);
		 FLOATtoASCII(transmittBuffer, -1.0f, 7);
		 
		 String chk2 = AddChecksumSlave(transmittBuffer, 18);
		 
		 System.out.println("CHK2: " + chk2);
		 
		 t = new String(transmittBuffer); 
		 fl = ExtractFloat(7, t); System.out.println(fl);
		 
		 // Reframes the slave reply for address 100, replacing 'A' and the byte digits at 1–2 with
		 // '>' and "64" and recomputing the checksum.
		 String chk3 = AddChecksum(chk2, 100);
		 System.out.println("CHKM: " + chk3);


		 
	 }

}
