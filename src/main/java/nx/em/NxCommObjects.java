/*
 * Lists object command codes 102 to 124, with no 120, and maps each code back to its constant. The
 * static block fills the map when the enum class loads, after every constant exists. From then on,
 * valueOf(int) returns null only for unlisted codes.
 */
package nx.em;

import java.util.HashMap;
import java.util.Map;

public enum NxCommObjects {

	  OBJ_COMMAND_SCHEDULE (102),
	  OBJ_COMMAND_GRAPHS (103),
	  OBJ_COMMAND_LABEL (104),
	  OBJ_COMMAND_LOGIC (105),
	  OBJ_COMMAND_LOG (106),
	  OBJ_COMMAND_XEEPROM (107),
	  OBJ_COMMAND_BIT (108),
	  OBJ_COMMAND_TIMER (109),
	  OBJ_COMMAND_HOLIDAYS (110),
	  OBJ_COMMAND_NX5 (111),
	  OBJ_COMMAND_WIRELESS (112),
	  OBJ_COMMAND_XEEPROM_XP (113),
	  OBJ_COMMAND_PASSWORD (114),
	  OBJ_NX5_EXTENDED_STATUS (115),
	  OBJ_NX5_IP_STRING_READ (116),
	  OBJ_COMMAND_NX5_DualCORE_RAM (117),
	  OBJ_COMMAND_LCD_SHOW (118),
	  OBJ_COMMAND_VERSION (119),
	  OBJ_COMMAND_COM_STAT (121),
	  OBJ_COMMAND_ID_COS_RESET (122),
	  OBJ_COMMAND_NX_DDX (123),
	  OBJ_COMMAND_GRAPHS_8X (124);

    private int value;
	private static Map map = new HashMap<>();

	private NxCommObjects(int type) {
		this.value = type;
	} 
	
	static {
	    for (NxCommObjects cmdType : NxCommObjects.values()) {
	        map.put(cmdType.value, cmdType);
	    }
	}

	public int getCmd() {
		return this.value;
	}
	
	/**
	 * Overloads the built-in valueOf(String) with a lookup by code; for example, 120 or 125
	 * returns null.
	 */
	public static NxCommObjects valueOf(int cmdType) {
		return (NxCommObjects)map.get(cmdType);

	}
}
