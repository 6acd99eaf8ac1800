/*
 * Maps numeric object-region codes 0 to 15 to named types, with MAX_REGIONS holding the count 16
 * rather than a type. Two lookups exist: an instance switch that falls back to OBJECT_TYPE_NULL,
 * and a static map lookup that returns null for unknown codes.
 */
package nx.em;

import java.util.HashMap;
import java.util.Map;

public enum NxObjectTypes {
    OBJECT_TYPE_NULL(0),
    OBJECT_TYPE_AI(1),
    OBJECT_TYPE_BI(2),
    OBJECT_TYPE_AO(3),
    OBJECT_TYPE_BO(4),
    OBJECT_TYPE_DF(5),
    OBJECT_TYPE_DW(6),
    OBJECT_TYPE_DB(7),
    OBJECT_TYPE_RES_BIT(8),
    OBJECT_TYPE_RES_FLT(9),
    OBJECT_TYPE_TMR_STAT(10),
    OBJECT_TYPE_RMT_PT(11),
    OBJECT_TYPE_SCHED(12),
    OBJECT_TYPE_GRAPH(13),
    OBJECT_TYPE_DO(14),
    OBJECT_TYPE_RESERVED(15),
    /**
     * maxregions returns this value, so it works as a region count.
     */
    MAX_REGIONS(16);

    private final int value;
    /**
     * Raw map keyed by boxed int values, filled once by the static block below.
     */
    private static Map map = new HashMap<>();

    private NxObjectTypes(int v) {
        this.value = v;
    }

    public int maxregions() { return MAX_REGIONS.getValue(); }

    public int getValue() {
        return this.value;
    }

    /**
     * Any value outside 0 to 15, including 16 and negatives, yields OBJECT_TYPE_NULL; it never
     * returns MAX_REGIONS.
     */
    public NxObjectTypes getEnumFromInt(int region) {
        switch (region) {
            case (0):
                return OBJECT_TYPE_NULL;
            case (1):
                return OBJECT_TYPE_AI;
            case (2):
                return OBJECT_TYPE_BI;
            case (3):
                return OBJECT_TYPE_AO;
            case (4):
                return OBJECT_TYPE_BO;
            case (5):
                return OBJECT_TYPE_DF;
            case (6):
                return OBJECT_TYPE_DW;
            case (7):
                return OBJECT_TYPE_DB;
            case (8):
                return OBJECT_TYPE_RES_BIT;
            case (9):
                return OBJECT_TYPE_RES_FLT;
            case (10):
                return OBJECT_TYPE_TMR_STAT;
            case (11):
                return OBJECT_TYPE_RMT_PT;
            case (12):
                return OBJECT_TYPE_SCHED;
            case (13):
                return OBJECT_TYPE_GRAPH;
            case (14):
                return OBJECT_TYPE_DO;
            case (15):
                return OBJECT_TYPE_RESERVED;
        }
        return OBJECT_TYPE_NULL;
    }

    static {
        // Runs after every constant is built, so values() is complete here; each value is
        // distinct, so no entry overwrites another.
        for (NxObjectTypes cmdType : NxObjectTypes.values()) {
            map.put(cmdType.value, cmdType);
        }
    }

    /**
     * Unlike the switch, valueOf(16) gives MAX_REGIONS and valueOf(17) gives null.
     */
    public static NxObjectTypes valueOf(int cmdType) {
        return (NxObjectTypes) map.get(cmdType);
    }

}
