/*
 * Routes incoming text messages by destination and decodes command packets. spiNX unwraps a
 * message or takes it raw and verifies its checksum. It then decodes command and subcommand digits
 * into shared fields of omx and dispatches to omx's handlers. Each reply is also kept in
 * acknowledge. The eth3, eCom1 and eCom2 methods only echo the message with a prefix.
 */
package nx.em;

public class Emulator {
	
	/**
	 * Holds the last reply; the early N01/N02 returns in spiNX leave it unchanged.
	 */
	String acknowledge = "NFF_ERROR\r";	// Error must be replaced immediately by either ACK, NAK or "data"
	String sMessage;
	ProtocolOptomux omx = null;

	public Emulator(ProtocolOptomux omx) {
		this.omx = omx;
	}
	
	/**
	 * Checks run in order and the first match wins; only a message matching no page name is tested
	 * for a leading '>'.
	 */
	public EmulatorTYPE getDestination(String message) {
	  if (message.contains("opto22.htm"))
		  return EmulatorTYPE.SPI_NX;
	  if (message.contains("com1_e.htm"))
		  return EmulatorTYPE.eCOM1;
	  if (message.contains("com2_e.htm"))
		  return EmulatorTYPE.eCOM2;
	  if (message.contains("eth_22.htm"))
		  return EmulatorTYPE.ETH3;
	  if (message.startsWith(">"))
		  return EmulatorTYPE.PLAIN_OMX;
	  return EmulatorTYPE.UKNOWN;
	}
	
	 /**
	  * Returns the text between "cmd=" and "&btn=", e.g. "p?cmd=>12AB&btn=x" gives ">12AB"; a
	  * missing "cmd=" throws ArrayIndexOutOfBoundsException.
	  */
	 String stripMessage(String message) {
		String parts[] = message.split("cmd=");
		String part2[] = parts[1].split("&btn=");
		return part2[0];
	 }
	 
	 /**
	  * msg_size counts up to and including the first '\\', CR or LF, and is bumped by one when
	  * none exists. This makes an unterminated message act as if terminated. Chars from index 1 to
	  * msg_size-4 are summed mod 256 and compared with the value at msg_size-3. For example,
	  * ">12AB\r" gives msg_size 6 and sums '1'+'2'=99. That sum is compared with ASCIItoCHAR at
	  * index 3.
	  */
	 private boolean verifyChecksum(String message){
			short checksum = 0;
			short msg_size = 0;
			boolean EOMfound = false;
			int length = message.length();
			short i;
			for (i = 0; i < length; i++) {
				msg_size++;
				if ((message.charAt(i) == '\\') || (message.charAt(i) == '\r') || (message.charAt(i) == '\n')) {
					EOMfound = true;
					break;
				}
			}
			if (!EOMfound)
				msg_size++;
			for (i = 1; i < msg_size - 3; i++) {
				checksum = (short)(checksum + message.charAt(i));
			}
			checksum = (short)(checksum % 256);    			

 			i = (short) omx.ASCIItoCHAR(message,msg_size - 3);
			
			if (checksum != i)
				return false;
			else
				return true;
	 }
	
	String spiNX(String message) {
		if (message.charAt(0) == '>') {
			sMessage = message;
		}
		else {
			sMessage = stripMessage(message);
			if (sMessage.charAt(NxMsgDecode.START.getPos()) != '>')
				return "N01\r";  // Bad packet, cofuguration error, lets NAK that
		}
		
			if (!verifyChecksum(sMessage))			
			return "N02\r";  // Bad packet, cofuguration error, lets NAK that
		
		omx.command = sMessage.charAt(NxMsgDecode.COMMAND.getPos());
		// '0'-'9' map to 0-9 and other chars to char-'A'+10, so 'F' gives 15,
		// IDENTIFY_SELF_MESSAGE.
		omx.command = (omx.command >= '0' && omx. command <= '9') ?
				(omx.command - '0') : (omx.command - 'A' + 10); 

		omx.subCommand = sMessage.charAt(NxMsgDecode.SUBCOMMAND.getPos());
		omx.subCommand = (omx.subCommand >= '0' && omx. subCommand <= '9') ?
				(omx.subCommand - '0') : (omx.subCommand - 'A' + 10);
		omx.region = omx.subCommand; // For command decode
		
		// Returns null for codes missing from NxCmd, e.g. 3.
		NxCmd cmdType = NxCmd.valueOf(omx.command);
		if (cmdType == null) {
			/* unknown command code, NAK and exit */
			acknowledge = "N01\r";
			return acknowledge;
		}
		switch(cmdType){

			 case SYSTEM_COMMAND_MESSAGE:
				acknowledge = omx.sc.function_SYSTEM_COMMAND_MESSAGE(sMessage);
				break;

			case READ_MESSAGE:
		    case WRITE_MESSAGE:
				// Read and write both take object number and attribute from offsets 5 and 7;
				// region DO goes to the object handlers, every other region to the message
				// handlers.
				omx.objectNumber = omx.ExtractBYTE(5,sMessage);
				omx.attribute = omx.ExtractBYTE(7,sMessage);
				if (cmdType == NxCmd.READ_MESSAGE) {
					if (omx.region == NxObjectTypes.OBJECT_TYPE_DO.getValue())
						acknowledge = omx.ro.function_READ_OBJECT(sMessage);
					else
						acknowledge = omx.rm.function_READ_MESSAGE(sMessage);
				}
				else {
					if (omx.region == NxObjectTypes.OBJECT_TYPE_DO.getValue())
						acknowledge = omx.wo.function_WRITE_OBJECT(sMessage);
			   		else
						acknowledge = omx.wm.function_WRITE_MESSAGE(sMessage);
				}
	    	break;

		   case GENERAL_COMMAND_MESSAGE:
				acknowledge = omx.gc.function_GENERAL_COMMAND_MESSAGE(sMessage);
				break;						

			case IDENTIFY_SELF_MESSAGE:
				acknowledge = "A1061\r";	
				break;

		   // UPLOAD_MESSAGE and DOWNLOAD_MESSAGE decode but have no case, so they get N01 here.
		   default:
				/* command not valid, NAK and exit */
				acknowledge = "N01\r";
				break;
			}
		return acknowledge;
	}
	
	 String eth3(String message) {
	   acknowledge = "ETH3: " + message;
	   return acknowledge;
	 }
	
	String eCom1(String message) {
	  acknowledge =  "eCOM1: " + message;
	  return acknowledge;
	}
	
	String eCom2(String message) {
	  acknowledge = "eCOM2: " + message;
	  return acknowledge;
	}
}
