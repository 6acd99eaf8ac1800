/*
 * Drives the emulator's PLC end to end. writeLogic stores instructions through the configurator
 * protocol and runPlc restarts the PLC thread. Each test then watches results appear in the shared
 * NxPLC and NxDb, reading them through getters and waitUntil polling. The @BeforeAll program is
 * written while the PLC is stopped: PLC-1 holds arithmetic, logic, jump, subroutine and timer
 * slots, PLC-2 an energy totalizer, and PLC-3 a refrigerant superheat step. All tests share one
 * running emulator, so each sets the inputs it reads and restores what it stops.
 */
package nx.em;

import static nx.em.RunningEmulator.send;
import static nx.em.RunningEmulator.tick;
import static nx.em.RunningEmulator.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PLC, schedule and one-second tick jobs: logic written through the protocol, run by the PLC thread. */
class PlcTest {

    /**
     * Filled once by writePrograms from the single emulator that RunningEmulator.get() starts, and
     * shared by every test.
     */
    static NxEm nx;
    static NxDb db;
    static NxPLC plc;

    /**
     * The slot goes after the PLC number as three hex digits, so PLC 0 slot 20 becomes "0" +
     * "014". Only the leading 'A' is checked, because the answer carries more data after it.
     */
    static void writeLogic(int plcNr, int slot, String instruction) throws Exception {
        assertEquals('A', send(">002E6900" + plcNr + String.format("%03X", slot) + instruction).charAt(0));
    }

    /**
     * The 20 ms pause gives the PLC thread time to see the stop before the caller goes on to write
     * logic or schedules.
     */
    static void stopPlc() throws Exception {
        assertEquals("A", send(">002E73000000" + "005A00"));
        Thread.sleep(20);
    }

    static void runPlc() throws Exception {
        assertEquals("A", send(">002E73000000" + "0000A5"));
    }

    @BeforeAll
    static void writePrograms() throws Exception {
        nx = RunningEmulator.get();
        db = nx.nxDB;
        plc = nx.nxPlc;
        // Stopping first keeps the PLC from running slots while the program is only partly
        // written.
        stopPlc();
        // type, 4 x (region, number), result
        writeLogic(0, 0, "09" + "0105" + "0C07" + "0000" + "0000" + "01"); // RF-2 = AI-6 + 7
        writeLogic(0, 1, "0C" + "0901" + "0C00" + "0000" + "0000" + "02"); // RF-3 = RF-2 / 0
        writeLogic(0, 2, "0D" + "0901" + "0C05" + "0000" + "0000" + "1E"); // RB-31 = RF-2 > 5
        writeLogic(0, 3, "02" + "081E" + "081F" + "0000" + "0000" + "20"); // RB-33 = RB-31 and RB-32
        writeLogic(0, 4, "04" + "081E" + "081F" + "0000" + "0000" + "21"); // RB-34 = RB-31 or RB-32
        writeLogic(0, 5, "15" + "0821" + "0409" + "0000" + "0000" + "00"); // BO-10 = RB-34
        writeLogic(0, 6, "14" + "0000" + "0000" + "0000" + "0000" + "00"); // jump over #8
        writeLogic(0, 7, "09" + "0C63" + "0000" + "0000" + "0000" + "03"); // RF-4 = 99
        writeLogic(0, 8, "1E" + "0000" + "0000" + "0014" + "0000" + "00"); // call #21
        writeLogic(0, 9, "13" + "0107" + "0000" + "0000" + "0000" + "02"); // TM-3 from DW-8, seconds
        writeLogic(0, 10, "FF" + "0000" + "0000" + "0000" + "0000" + "00");
        writeLogic(0, 20, "09" + "0C03" + "0C04" + "0000" + "0000" + "04"); // RF-5 = 3 + 4
        writeLogic(0, 21, "FF" + "0000" + "0000" + "0000" + "0000" + "00");
        writeLogic(1, 0, "09" + "090A" + "0C00" + "0000" + "0000" + "0E"); // RF-15 = RF-11 + 0
        writeLogic(1, 1, "17" + "090A" + "FE00" + "090B" + "0514" + "0C"); // energy: RF-13 += RF-11
        writeLogic(1, 2, "FF" + "0000" + "0000" + "0000" + "0000" + "00");
        writeLogic(2, 0, "7E" + "0C44" + "0910" + "0000" + "0106" + "00"); // RF-17 = AI-7 less R22 at 68 psig (40)
        writeLogic(2, 1, "FF" + "0000" + "0000" + "0000" + "0000" + "00");
        runPlc();
    }

    @Test
    void programRunsOnTheDatabase() throws Exception {
        // Trace: AI-6 = 2.5 gives RF-2 = 2.5 + 7 = 9.5. So RB-31 (9.5 > 5) is 1, RB-33 is 0
        // because RB-32 is 0, and RB-34, and with it BO-10, is 1. The getters take zero-based
        // indices, so RF-2 is index 1 and BO-10 is relay 9.
        db.write(1, 5, 2.5f);
        waitUntil(() -> plc.getResultFloat((short) 4) == 7f);   // the subroutine ran
        waitUntil(() -> plc.getResultFloat((short) 1) == 9.5f);
        // The extra 50 ms lets the rest of the scan after RF-2 finish before the single reads
        // below.
        Thread.sleep(50);
        assertEquals(0f, plc.getResultFloat((short) 2));
        assertEquals(1, plc.getResultBit((short) 30));
        assertEquals(0, plc.getResultBit((short) 32));
        assertEquals(1, plc.getResultBit((short) 33));
        assertEquals(1, plc.getRelay((short) 9));
        assertEquals(0f, plc.getResultFloat((short) 3));        // jumped over
        // AI-7 = 50, less the 40 that the program's comment gives for R22 at 68 psig, leaves RF-17
        // = 10, read at index 16.
        db.write(1, 6, 50f);
        waitUntil(() -> plc.getResultFloat((short) 16) == 10f); // superheat

        // Slot 7 is still described as "Add" even though the jump skips it, because
        // describeInstruction reads the stored slots, not what ran.
        String[] names = {"Add", "Divide", "Compare >", "And", "Or", "Output assignment", "Jump", "Add",
            "Subroutine call", "Timer", "End"};
        for (short i = 0; i < names.length; i++) {
            assertEquals(names[i], plc.describeInstruction((short) 0, i, (short) 0));
        }
        // Tab 2 is PLC-1. The tick lets the window refresh that tab's first button with the
        // description of slot 0.
        RunningEmulator.onEdt(() -> { nx.tabbedPanel.setSelectedIndex(2); return null; });
        tick();
        assertEquals("PLC1-1 = Add", RunningEmulator.onEdt(() -> RunningEmulator.find(nx.plc1panel, JButton.class).getText()));
    }

    @Test
    void timerLoadsFromItsDwAndCountsDownOnTheTick() throws Exception {
        // Region 6 index 7 is DW-8, which slot 9 loads into TM-3; TM-3 is read back as db.tm[2].
        db.write(6, 7, 30f);
        plc.setResultBit((short) 22, 1);                          // keep alive
        waitUntil(() -> db.tm[2].getCurrValue() == 30f);
        // With the bit cleared and a pause for the scan, one tick must take exactly one second off
        // the timer, from 30 to 29.
        plc.setResultBit((short) 22, 0);
        Thread.sleep(50);
        tick();
        assertEquals(29f, db.tm[2].getCurrValue());
    }

    @Test
    void debugReadShowsTheTermsOfTheAskedPlc() throws Exception {
        db.write(1, 5, 2.5f);
        // RF-11 is the input of PLC-2 slot 0. As an IEEE 754 float, 2f is 40000000, the eight hex
        // digits expected at characters 23 to 31 of the answer.
        plc.setResultFloat((short) 10, 2f);
        // The answer to this first request is ignored. After a pause for the PLC to run, the
        // repeated request is the one checked.
        send(">001E6901" + "1000");                                // PLC-2 #1
        Thread.sleep(100);
        assertEquals("40000000", send(">001E6901" + "1000").substring(23, 31));
    }

    @Test
    void energyTotalizerAddsItsInputOncePerTick() throws Exception {
        Thread.sleep(100);
        plc.setResultFloat((short) 10, 2f);
        // RF-12 and RF-13 are zeroed so the totals start from a known state, whatever earlier
        // tests left in them.
        plc.setResultFloat((short) 11, 0f);
        plc.setResultFloat((short) 12, 0f);
        // Each tick adds RF-11 once to RF-13: 0 + 2 = 2, and the second tick gives 4. The 100 ms
        // pause shows that the total does not grow between ticks.
        tick();
        waitUntil(() -> plc.getResultFloat((short) 12) == 2f);
        Thread.sleep(100);
        assertEquals(2f, plc.getResultFloat((short) 12));
        assertEquals(1f, plc.getResultFloat((short) 11));
        tick();
        waitUntil(() -> plc.getResultFloat((short) 12) == 4f);
    }

    @Test
    void debugResultBitStopsThePlc() throws Exception {
        try {
            // 0x28 is 40, the zero-based index of RB-41, which is the bit set to 1 below.
            assertEquals("A", send(">002E6B000012" + "28"));     // XEEPROM 18: RB-41
            tick();
            assertEquals("A", send(">002E6F030028" + "01"));
            // The test takes pantalla reaching 0xFF as the sign that the PLC has stopped.
            waitUntil(() -> plc.pantalla == 0xFF);
        } finally {
            // Clearing the bit and the XEEPROM entry before runPlc keeps the stop from carrying
            // over into other tests.
            send(">002E6F030028" + "00");
            send(">002E6B000012" + "FF");
            tick();
            runPlc();
        }
    }

    @Test
    void schedulesSwitchBitsRelaysAndValuesForTheCurrentMinute() throws Exception {
        // Waiting out the last seconds of a minute keeps the schedules' hour and minute equal to
        // the clock when they are checked.
        if (LocalDateTime.now().getSecond() > 55) Thread.sleep(6000);
        LocalDateTime now = LocalDateTime.now();
        String time = String.format("%02X%02X", now.getHour(), now.getMinute());
        // getValue gives Monday 1 through Sunday 7, so mod 7 maps Sunday to 0. On a Wednesday,
        // today is "0800" and otherDay is "1000".
        int day = now.getDayOfWeek().getValue() % 7;
        String today = String.format("%02X00", 1 << day);
        String otherDay = String.format("%02X00", 1 << ((day + 1) % 7));
        // The PLC is stopped so its program cannot overwrite the bits and values that the
        // schedules set.
        stopPlc();
        try {
            // RB-7 starts off and RB-8 on. So only a schedule that runs can change RB-7, and a
            // schedule that wrongly runs would change RB-8.
            plc.setResultBit((short) 6, 0);
            plc.setResultBit((short) 7, 1);
            assertEquals("A", send(">002E6600000A" + "1806" + time + today + "00000000"));  // RB-7 on
            assertEquals("A", send(">002E6600000B" + "1819" + time + today + "00000000"));  // relay 26 on
            assertEquals("A", send(">002E6600000C" + "0807" + time + otherDay + "00000000")); // RB-8 off, not today
            assertEquals("A", send(">002E660000FA" + "4907" + time + today + "41480000"));  // RF-8 = 12.5
            // Setting lastMin to -1 makes the current minute look new. The loop then spins until
            // horarioCheck reports that it handled a minute.
            nx.omx.nxSch.lastMin = -1;
            while (nx.omx.nxSch.horarioCheck() == 0) { }
        } finally {
            runPlc();
        }
        assertEquals(1, plc.getResultBit((short) 6));
        assertEquals(1, plc.getRelay((short) 25));
        // Index 7 still reads 1 because its off schedule is for another day.
        assertEquals(1, plc.getResultBit((short) 7));
        assertEquals(12.5f, plc.getResultFloat((short) 7));
    }

    @Test
    void tickSetsTheFixedResultBitsAndTheClock() throws Exception {
        // The counters are zeroed on the event thread, where the tick runs, so the expected
        // patterns start at the first tick.
        RunningEmulator.onEdt(() -> { nx.timerResBit = 0; nx.resetResBit = 0; nx.timerSeconds1min = 0; nx.timer1minute = 0; return null; });
        db.write(8, 248, 0f);
        // Bits 36 to 38 count ticks in binary, low bit first. After tick t the count is (t + 1)
        // mod 8, so t = 2 gives 3, "110", and t = 7 wraps to "000".
        String[] seconds = {"100", "010", "110", "001", "101", "011", "111", "000"};
        // Bits 250 to 252 stay 111 for two ticks, 011 for four and 001 for five, then read 000 at
        // the twelfth tick, the last one checked.
        String[] powerOn = {"111", "111", "011", "011", "011", "011", "001", "001", "001", "001", "001", "000"};
        for (int t = 0; t < 61; t++) {
            int minute = LocalDateTime.now().getMinute();
            tick();
            assertEquals(seconds[t % 8], bits(36));
            if (t < powerOn.length) assertEquals(powerOn[t], bits(250));
            // Bit 248 turns on only at the sixtieth tick, t = 59.
            assertEquals(t < 59 ? 0 : 1, plc.getResultBit((short) 248));
            int clock = plc.logic.clk_min;
            // Accepting the minute read either before or after the tick covers the clock minute
            // changing in between.
            assertEquals(true, clock == minute || clock == LocalDateTime.now().getMinute());
        }
    }

    /**
     * Returns three bits as digits, from first upward, for example "100".
     */
    static String bits(int first) {
        return "" + plc.getResultBit((short) first) + plc.getResultBit((short) (first + 1)) + plc.getResultBit((short) (first + 2));
    }
}
