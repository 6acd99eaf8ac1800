/*
 * Maps numeric command codes to command types. valueOf(int) looks them up in a map filled once at
 * class load, and returns null for unlisted codes such as 3.
 */
package nx.em;

import java.util.HashMap;
import java.util.Map;

public enum NxCmd {
	SYSTEM_COMMAND_MESSAGE (0),
	READ_MESSAGE (1),
	WRITE_MESSAGE (2),
	GENERAL_COMMAND_MESSAGE (7),
	UPLOAD_MESSAGE (8),
	DOWNLOAD_MESSAGE (9),
	IDENTIFY_SELF_MESSAGE (15);
	
	private int value;
	private static Map map = new HashMap<>();

	private NxCmd(int type) {
		this.value = type;
	} 
	
	static {
	    for (NxCmd cmdType : NxCmd.values()) {
	        map.put(cmdType.value, cmdType);
	    }
	}

	public int getCmd() {
		return this.value;
	}
	
	public static NxCmd valueOf(int cmdType) {
		return (NxCmd)map.get(cmdType);

	}
}
