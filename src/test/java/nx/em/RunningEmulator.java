/*
 * Starts one emulator for the whole test JVM and gives the tests their ways into it. send calls
 * the message handler directly, and talk uses a real socket to port 4242. tick and press call
 * actionPerformed on the event thread, as the timer or a button would. onEdt runs work on the
 * Swing event thread and returns its result or rethrows its exception, while the find and wait
 * helpers locate components and windows by polling. get, reached through send, talk's callers,
 * tick and press, must have started the emulator before the other helpers have anything to find.
 */
package nx.em;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The emulator started once per test JVM as main starts it (go() on a daemon thread), with the
 * helpers the tests share. The one-second timer is stopped: the tests send its ticks themselves.
 */
final class RunningEmulator {

    /**
     * Set only after the server answers on its port and the timer is stopped. Because get is
     * synchronized, parallel callers cannot start two emulators.
     */
    private static NxEm nx;

    static synchronized NxEm get() throws Exception {
        if (nx == null) {
            NxEm started = new NxEm();
            NxEm.silent = true;
            Thread server = new Thread(started::go);
            server.setDaemon(true);
            server.start();
            // Polls the port every 100 ms for up to 30 s. Past the deadline, the last connection
            // failure is thrown.
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                try (Socket probe = new Socket("localhost", 4242)) {
                    break;
                } catch (Exception notYet) {
                    if (System.currentTimeMillis() > end) throw notYet;
                    Thread.sleep(100);
                }
            }
            // With the timer stopped, ticks come only from tick(), so a test counts exactly the
            // ticks it sends.
            onEdt(() -> { started.timer.stop(); return null; });
            nx = started;
        }
        return nx;
    }

    /** Sends one message through the emulator as the client handler does, with its checksum appended. */
    static String send(String message) throws Exception {
        // Goes straight to spiNX, without a socket. The answer is trimmed, so trailing line ends
        // never reach the assertions.
        return get().emulator.spiNX(withChecksum(message)).trim();
    }

    /**
     * Sums the characters after the leading '>' and appends the sum mod 256 as two hex digits:
     * ">00F0" sums to 48 + 48 + 70 + 48 = 214 and becomes ">00F0D6".
     */
    static String withChecksum(String message) {
        int sum = 0;
        for (char c : message.substring(1).toCharArray()) sum += c;
        return message + String.format("%02X", sum % 256);
    }

    /** Sends lines to port 4242 and reads one answer line for each. */
    static List<String> talk(String... lines) throws Exception {
        List<String> answers = new ArrayList<>();
        try (Socket socket = new Socket("localhost", 4242)) {
            // The 5 s timeout makes a missing answer fail the test instead of hanging it.
            socket.setSoTimeout(5000);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            for (String line : lines) {
                out.println(line);
                answers.add(in.readLine().trim());
            }
        }
        return answers;
    }

    /** The one-second tick, as the Swing timer delivers it. */
    static void tick() throws Exception {
        NxEm em = get();
        // The event's source is the timer object, as when the timer itself fires.
        onEdt(() -> { em.actionPerformed(new ActionEvent(em.timer, ActionEvent.ACTION_PERFORMED, null)); return null; });
    }

    /** Presses a window button by its action command. */
    static void press(String command) throws Exception {
        NxEm em = get();
        onEdt(() -> { em.actionPerformed(new ActionEvent(em.frame, ActionEvent.ACTION_PERFORMED, command)); return null; });
    }

    /**
     * Built on invokeAndWait, so it must not be called from the event thread itself. An exception
     * thrown by the work is rethrown on the caller's thread; otherwise the work's result is
     * returned.
     */
    static <T> T onEdt(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /** Waits for the showing modal dialog, closes it and returns its message. */
    static String closeDialog() throws Exception {
        // The dialog is found by polling because it is shown asynchronously. Disposing it and
        // reading its message both happen on the event thread.
        JDialog dialog = (JDialog) waitForWindow(w -> w instanceof JDialog && find((JDialog) w, JOptionPane.class) != null);
        return onEdt(() -> {
            dialog.dispose();
            return String.valueOf(find(dialog, JOptionPane.class).getMessage());
        });
    }

    static Window waitForWindow(Predicate<Window> wanted) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && wanted.test(w)) return w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such window showing");
    }

    /**
     * Returns the first match in depth-first order, a component before its children, or null if
     * there is none.
     */
    static <T> T find(Container root, Class<T> type) {
        List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    static <T> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(findAll((Container) c, type));
        }
        return found;
    }

    /**
     * Polls every 20 ms and fails after 5 s.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            Thread.sleep(20);
        }
    }
}
