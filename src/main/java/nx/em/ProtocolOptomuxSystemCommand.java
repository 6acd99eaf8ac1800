package nx.em;

/**
 * ProtocolOptomuxSystemCommand handles Optomux system command messages.
 */
public class ProtocolOptomuxSystemCommand 
{

	ProtocolOptomux omx = null;
	String acknowledge = "N01\r";
	char[] transmittBuffer ;
	
	
	public ProtocolOptomuxSystemCommand(ProtocolOptomux omx)
	{
		this.omx = omx; // Own the back reference to get the actual reference of the object called in emulator.
	}
	

	/**
	 * System command function	
	 * 
	 * Every accepted command is answered with the station identification block.
	 * 
	 * @param message
	 * @return
	 */
	String function_SYSTEM_COMMAND_MESSAGE(String message)
	{

		// A fresh 65-char buffer is allocated on every call, so nothing from an earlier reply
		// carries over.
		transmittBuffer = new char [65] ;

		switch (omx.command)
		{
		   // All six accepted commands build the same identification reply.
		   case 0:
		   case 1:
		   case 4:
		   case 5:
		   case 8:
		   case 9:
			   acknowledge = "A\r";
		   


		   transmittBuffer[0] = 'A' ;
		   for (int i = 1; i < 65; i++)
			   transmittBuffer[i] = '\0' ; 
		   transmittBuffer[0] = 'A' ;  
		   
		   // Offset 25 is written again below with the configuration flag, and the later write
		   // wins for the chars it covers.
		   omx.INTtoASCII(transmittBuffer, 0, 25) ;
		   
		   omx.CHARtoASCII(transmittBuffer,  'N' ,   1) ;    // Protocol type N
		   omx.CHARtoASCII(transmittBuffer, 'X', 3) ; // MFG CODE: X, 0x58
		   omx.CHARtoASCII(transmittBuffer, '5', 5) ; // NODE ADDR
		   
		   transmittBuffer[27] = '0';
		   omx.CHARtoASCII(transmittBuffer,  '2', 7) ; // EM CODE 1

		   // '0'+3 is the character '3'. The same pattern is used for '1' and '7' below.
		   omx.CHARtoASCII(transmittBuffer, '0'+3,9) ; // MFG CODE
		   omx.CHARtoASCII(transmittBuffer, '.', 11) ; 
		   omx.CHARtoASCII(transmittBuffer, '0'+1, 13) ; // STATION TYPE

		   omx.CHARtoASCII(transmittBuffer, '0'+7, 15) ;    // REVISION
		   omx.INTtoASCII(transmittBuffer, 1, 17) ;

		   omx.INTtoASCII(transmittBuffer, 120, 21) ;  // BB, total bytes in database

		   omx.CHARtoASCII(transmittBuffer, 7, 25) ;  // CF , configuration flag
		   acknowledge = omx.AddChecksumSlave(transmittBuffer, 32);            // 16+10+5+1
		   break;

		// Any other command code is answered N01.
		default:
			acknowledge ="N01\r" ; // invalid function code
		}
		
		return acknowledge;
	}
}
