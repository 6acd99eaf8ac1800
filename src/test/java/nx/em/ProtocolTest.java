/*
 * Checks the configurator protocol one message at a time. Most tests pass a message straight to
 * the emulator's handler through send, which appends the checksum. They compare the trimmed answer
 * with an exact string or with ack of its data. Effects are also checked on the shared NxDb, so a
 * write is verified both by reading it back over the protocol and by looking at the object itself.
 * The last tests open real sockets to port 4242 to cover line handling, other request forms and
 * many clients at once. Where a test stops the PLC, it restarts it in a finally block.
 */
package nx.em;

import static nx.em.RunningEmulator.send;
import static nx.em.RunningEmulator.withChecksum;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Configurator protocol jobs, through Emulator.spiNX as NxEm.go() joins it, or the socket. */
class ProtocolTest {

    static NxEm nx;
    static NxDb db;

    @BeforeAll
    static void start() throws Exception {
        nx = RunningEmulator.get();
        db = nx.nxDB;
    }

    /** An answer: "A", its data and the checksum of the data. */
    static String ack(String data) {
        // withChecksum skips the first character, so only the data is summed: ack("40") is "A40"
        // plus the sum of '4' and '0', 52 + 48 = 100, giving "A4064".
        return withChecksum("A" + data);
    }

    @Test
    void identifyAndSystemCommand() throws Exception {
        // The identify answer is a bare "A1061" with no checksum appended, unlike ack.
        assertEquals("A1061", send(">00F0"));
        assertEquals(ack("4E583532332E313700010078" + "0700"), send(">0000"));
    }

    @Test
    void readMessageOfFloatAndBitRegionsAndTheObjectApi() throws Exception {
        db.write(1, 2, 21.5f);
        db.write(2, 2, 1f);
        // 41AC0000 is 21.5 as an IEEE 754 float, the value written to region 1 index 2.
        assertEquals(ack("0041AC0000"), send(">00110200"));   // AI-3 = 21.5
        assertEquals(ack("40"), send(">00120200"));           // BI-3 on
        assertEquals("N01", send(">00112800"));               // AI-41 does not exist

        String api = send(">0011020F");
        // Only characters 22 to 32 of the object API answer are compared; the rest of the record
        // is left unchecked.
        assertEquals("00" + "41AC0000", api.substring(22, 32)); // not overridden, current value
        assertEquals("N10", send(">0011280F"));
    }

    @Test
    void writeMessageOfEachRegion() throws Exception {
        assertEquals("A", send(">0024040001"));               // BO-5 on
        // Objects are checked through db by zero-based index, so BO-5 is bo[4], DF-4 is read(5, 3)
        // and TM-2 is tm[1].
        assertEquals(1f, db.bo[4].getCurrValue());
        assertEquals(ack("40"), send(">00140400"));           // reads back on
        assertEquals("A", send(">00250341200000"));         // DF-4 = 10.0
        assertEquals(10f, db.read(5, 3));
        assertEquals("A", send(">002A010005"));               // TM-2 = 5
        assertEquals(5f, db.tm[1].getCurrValue());
        assertEquals("A", send(">0026011234"));               // DW-2 = 0x1234
        assertEquals(ack("001234"), send(">00160100"));
        assertEquals("A", send(">0027012A"));                 // DB-2 = 42
        assertEquals(42f, db.read(7, 1));
        assertEquals("N01", send(">00280000"));               // result bits are not written this way
    }

    @Test
    void generalCommandForcesAndReleases() throws Exception {
        assertEquals("A", send(">0072010342480000"));         // force AI-4 to 50.0
        assertEquals(50f, db.ai[3].getCurrValue());
        // While AI-4 is forced, a plain db.write to it returns false; after the release it returns
        // true again.
        assertFalse(db.write(1, 3, 1f));
        assertEquals("A", send(">0072020401"));               // force BI-5 on
        // A forced BI-5 reads back as 42, unlike the 40 that an unforced on bit gives in the read
        // test.
        assertEquals(ack("42"), send(">00120400"));
        assertEquals("A", send(">00730103"));                 // release AI-4
        assertTrue(db.write(1, 3, 1f));
        assertEquals("A", send(">00730204"));
        assertEquals("N01", send(">00720C00"));

        // 0x31 is 49, the zero-based number of AI-50, and the force lands on rf[9]. Likewise 0x3B
        // is 59 for AO-60, which lands on rm[9].
        assertEquals("A", send(">0072013142480000"));         // AI-50 is RF-10
        assertEquals(50f, db.rf[9].getCurrValue());
        assertEquals("A", send(">0072033B41200000"));         // AO-60 is RM-10
        assertEquals(10f, db.rm[9].getCurrValue());
        assertTrue(db.rm[9].isOverride());
        assertEquals("A", send(">0073033B"));
        assertFalse(db.rm[9].isOverride());
    }

    @Test
    void labelTagsTheDatabaseObject() throws Exception {
        StringBuilder text = new StringBuilder();
        // Pads the tag to 18 characters and hex-encodes each one, 'P' becoming "50", so the
        // message carries 36 hex digits of text.
        for (char c : String.format("%-18s", "PUMP").toCharArray()) text.append(String.format("%02X", (int) c));
        assertEquals("A", send(">002E68050000" + "0204" + text));   // label 6 names BI-5
        assertEquals("PUMP", db.bi[4].getTag().trim());
        // The read answer repeats the object reference and the text, then adds one trailing byte.
        assertEquals(ack("0204" + text + "05"), send(">001E68050000"));
        assertEquals("N10", send(">001E68C80000"));
    }

    @Test
    void logicIsWrittenAndReadBack() throws Exception {
        String instruction = "09" + "0100" + "0C05" + "0000" + "0000" + "00"; // PLC-3 #101: AI-1 + 5 -> RF-1
        // Slot 0x064 is 100, so this writes #101. The answer echoes the instruction and then the
        // slot.
        assertEquals(ack(instruction + "0064"), send(">002E6900" + "2064" + instruction));
        assertEquals(ack(instruction), send(">001E6900" + "2064"));
        assertEquals("Add", nx.nxPlc.describeInstruction((short) 2, (short) 100, (short) 0));
        // 0x190 is 400, which makes slot #401; the emulator refuses it with N1011.
        assertEquals("N1011", send(">002E6900" + "2190" + instruction)); // #401
    }

    @Test
    void xeepromReadAndWrite() throws Exception {
        assertEquals("A", send(">002E6B000200" + "5A"));
        assertTrue(send(">001E6B000200").startsWith("A5A"));
        assertEquals("N10", send(">002E6B008000" + "01"));
        // 0xF000 is 61440. The write below with a zero count is refused with N1023.
        assertEquals("A", send(">002E7100F000" + "02" + "1122"));  // XP: 2 bytes at 61440
        assertTrue(send(">001E7100F000").startsWith("A1122"));
        assertEquals("N1023", send(">002E7100F000" + "00"));
        assertEquals("N01", send(">001E72000000"));              // password
    }

    @Test
    void scheduleIsWrittenAndReadBack() throws Exception {
        String schedule = "18" + "03" + "0A1E" + "7F00" + "0B00" + "0001"; // on at 10:30 every day
        assertEquals("A", send(">002E66000005" + schedule));
        assertEquals(ack(schedule), send(">001E66000005"));
    }

    @Test
    void resultBitsAndApiRecords() throws Exception {
        assertEquals("A", send(">002E6F030010" + "01"));    // RB-17 on
        assertEquals(ack("0001"), send(">001E6C100000"));
        assertTrue(send(">001E6F030010").startsWith("A01"));  // 8 bits from RB-17
        assertEquals("N10", send(">002E6F0300FF" + "01"));

        assertEquals("A", send(">002E6F040002" + "0A0B0C"));
        assertEquals("0A0B0C", send(">001E6F040002").substring(11, 17));
        assertEquals("A", send(">002E6F0A0003" + "01020304"));
        assertEquals("01020403", send(">001E6F0A0003").substring(11, 19)); // word 0x0403, low byte first
    }

    @Test
    void bacnetPriorityAndClearingThem() throws Exception {
        assertEquals("A", send(">002E6F110002" + "05" + "02"));  // relay 3, level 5, on
        assertEquals(ack("0205"), send(">001E6F110002" + "05"));
        assertTrue(db.bo[2].isOverride());
        assertEquals(1f, db.bo[2].getCurrValue());

        // The clear is answered with exactly "A0060". Afterwards level 5 reads 000B instead of the
        // 0205 written above.
        assertEquals("A0060", send(">002E6F0F0083"));      // clear the priorities
        assertEquals(ack("000B"), send(">001E6F110002" + "05"));
        assertEquals(ack("010B"), send(">001E6F110002" + "0B"));
        // The release is needed because the priority write left bo[2] overridden.
        assertEquals("A", send(">00730402"));                // release relay 3

        // The local level shows in the override status word: writing on gives 8001, and writing 00
        // gives 0001.
        assertEquals("A", send(">002E6F110003" + "01" + "02"));  // relay 4, level 1 (local), on
        assertEquals(ack("8001"), send(">001E6F060003"));      // local override status, on
        assertEquals("A", send(">002E6F110003" + "01" + "00"));
        assertEquals(ack("0001"), send(">001E6F060003"));
    }

    @Test
    void disconnectPasswordStopsThePlc() throws Exception {
        try {
            assertEquals("A", send(">002E73000000" + "005A00"));
            // Character 37 of the status answer is '0' while the PLC is stopped and '1' after it
            // runs again.
            assertEquals('0', send(">001E73000000").charAt(37));
            Thread.sleep(20);
            short blocks = nx.nxPlc.logic.blockCount;
            Thread.sleep(100);
            // An unchanged blockCount over 100 ms shows that the PLC thread ran no blocks while
            // stopped.
            assertEquals(blocks, nx.nxPlc.logic.blockCount);
        } finally {
            // Running the PLC again in finally keeps it working for the other tests even if an
            // assertion fails.
            assertEquals("A", send(">002E73000000" + "0000A5"));
        }
        assertEquals('1', send(">001E73000000").charAt(37));
    }

    @Test
    void versionClockAddressAndComStatus() throws Exception {
        assertEquals(ack("33313730"), send(">001E77000000"));
        String clock = send(">001E6F070000");
        assertTrue(clock.startsWith("A" + String.format("%04X", LocalDate.now().getYear())));
        // getValue gives Monday 1 through Sunday 7, so mod 7 plus 1 makes Sunday 1 and Monday 2.
        // That is the day byte at characters 9 to 11.
        assertEquals(String.format("%02X", LocalDate.now().getDayOfWeek().getValue() % 7 + 1), clock.substring(9, 11)); // Sunday 1
        assertTrue(send(">001E74000000").startsWith("A3132372E2020302E2020302E202031"));
        assertTrue(send(">001E79000000").startsWith("A000000000000"));
    }

    @Test
    void ddxReadsBlocksOfObjects() throws Exception {
        db.write(9, 60, 1.5f);
        db.write(8, 60, 1f);
        // 3FC00000 is 1.5 in IEEE 754, the float written to region 9 index 60 (0x3C). It is
        // followed by the bit "1" of region 8 index 60.
        assertEquals(ack("3FC00000" + "1"), send(">001E7B" + "20" + "913C" + "813C"));
        assertEquals("N05", send(">001E7B" + "10" + "0100"));
        assertEquals("N11", send(">001E7B" + "50" + "9114"));
    }

    @Test
    void errorsOtherPortsAndTheMonitorLog() throws Exception {
        // ">00F0D7" carries a wrong checksum: the right one is D6, from 48 + 48 + 70 + 48 = 214.
        // All lines travel over one connection, and one answer line is read for each.
        List<String> answers = RunningEmulator.talk(">00F0D7", withChecksum(">00E0"),
                "GET /opto22.htm?cmd=" + withChecksum(">00F0") + "&btn=1",
                "eth_22.htm?a", "com1_e.htm?b", "com2_e.htm?c", "hello", "",
                withChecksum(">001E67000000"), withChecksum(">001E64000000"), withChecksum(">00F0"));
        assertEquals(List.of("N02", "N01", "A1061", "ETH3: eth_22.htm?a", "eCOM1: com1_e.htm?b",
                "eCOM2: com2_e.htm?c", "NotSupportedEmulator", "NotSupportedEmulator", "N01", "N01", "A1061"), answers);
        // The monitor log records the request and the answer given to it.
        assertTrue(nx.emulCommLog.getText().contains("hello\n ACK: NotSupportedEmulator"));
    }

    @Test
    void answersGoOnWhileOtherClientsConnect() throws Exception {
        // This thread opens and closes 200 connections while the main connection sends 200
        // identify messages. Every answer must still arrive, in order.
        Thread others = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                try (Socket s = new Socket("localhost", 4242)) {
                } catch (Exception ignored) {
                }
            }
        });
        others.start();
        List<String> answers = RunningEmulator.talk(Collections.nCopies(200, withChecksum(">00F0")).toArray(new String[0]));
        others.join();
        assertEquals(Collections.nCopies(200, "A1061"), answers);
    }
}
