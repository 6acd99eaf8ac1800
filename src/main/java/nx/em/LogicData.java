/*
 * Working state for logic execution, kept in public fields that callers read and write directly.
 * It holds clock counters and the T1–T4 terms with their value and valid bits. It also holds 16
 * timer slots with oscillator reload, keep-alive and target region and number, plus PID and
 * special-function parameters and totalizer bits.
 */
package nx.em;

public class LogicData {

    public int clk_blogicCOS;
    public int clk_b30secFlag;
    public int clk_sec;
    public int clk_min;
    public int clk_hour;
    public int clk_hrTickCtrFreeze;
    public int clk_hrTickCtr;
    /**
     * Two counters, both starting at zero.
     */
    public int[] clk_hsCtr = { 0, 0 };
    public short gLogicTermValidateIdx;
    public short blockBeingExecuted;	
    public short g_plcNr;
    public short gLogicTermValidate;
    public float gLogicT1;
    public float gLogicT2;
    public float gLogicT3;
    public float gLogicT4;
    public short gLogicBlockBeingUsed;
    public short gStackPtr;
    public short gStackPtrPLC;
    public short setOfflineN1M;
    public short energiaSecFlag;
    public short activePLC;
    public short idx;
    public short blockCount;
    public short loopCount;
    public short blockSegundo;
    public short loopSegundo;
    public short loopSegundoCtr;
    public short plcInstructionsPerSecond;
    public float t1;
    public float t2;
    public float t3;
    public float t4;
    public boolean term_bits_t1;
    public boolean term_bits_t2;
    public boolean term_bits_t3;
    public boolean term_bits_t4;
    public boolean term_bits_validT1;
    public boolean term_bits_validT2;
    public boolean term_bits_validT3;
    public boolean term_bits_validT4;
    public short[] timer;
    public short[] timerResolution;
    public short[] tmrOsc;
    public short[] tmrOsc_reload;
    public short[] tmrOsc_keepAlive;
    public short[] tmrOsc_dRegion;
    public short[] tmrOsc_dNr;
    public float processVariable;
    public float previousValue;
    public float setPoint;
    public float propBand;
    public float integration;
    public float minimum;
    public float maximum;
    public short[] totalizerBits = new short[40];
    public short resolMin;
    public float special_pv;
    public float special_result;
    public short special_setPtNr;
    public short special_operand1;
    public float[] special_setPoints;
    public short ms50SecCounter;
    public short last50msCount;
    public float PID_Kp;
    public float PID_Ki;
    public float PID_Kd;
    public float PID_min;
    public float PID_max;
    public short PID_ptrIdxResFlts;
    public float PID_scale;
    public float PID_numberOfStages;
    public float PID_offset;
    public float PID_fixedSP;
    
   /**
    * Every per-timer array gets 16 slots, so a timer index from 0 to 15 addresses the same slot in
    * each.
    */
   public LogicData() {
       timer = new short[16];
       timerResolution = new short[16];
       tmrOsc = new short[16];
       tmrOsc_reload = new short[16];
       tmrOsc_dRegion = new short[16];
       tmrOsc_dNr = new short[16];
       tmrOsc_keepAlive = new short[16];
	   special_setPoints = new float[10];
   }

   /**
    * Clears only the four term bits and their valid flags; the float terms t1–t4 and
    * gLogicT1–gLogicT4 keep their values.
    */
   public void termValidateClear() {
       term_bits_t1 = false;
       term_bits_t2 = false;
       term_bits_t3 = false;
       term_bits_t4 = false;
       term_bits_validT1 = false;
       term_bits_validT2 = false;
       term_bits_validT3 = false;
       term_bits_validT4 = false;
   }
}
