/*
 * Shows modal MIDP forms for a message or a two-way choice, then puts back the screen that was
 * current before. Each form either blocks the calling thread until an outside listener sets
 * dismissed, or runs a given Runnable while the form is on screen. The static display, choices,
 * dismissed and choice fields are shared with the CommandListener that is passed in. The file also
 * splits text on a delimiter and loads resources whose bytes are unmasked with a key resource.
 * readParameters chains these and uses the byte count that loadKeyed leaves in length.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;

public class DialogUtil {

    public static ChoiceGroup choices;

    public static Display display;

    /**
     * Volatile because the waiting thread polls it while another thread sets it; each blocking
     * dialog resets it to false before showing.
     */
    public static volatile boolean dismissed;

    public static int choice;

    public static void showForm(final String title, final String message, final String acceptText, final Runnable onAccept, final Display display,
            final CommandListener commandListener) {
        DialogUtil.display = display;
        // Captured before the form replaces it so it can be shown again once the dialog ends.
        final Displayable prevDisp = DialogUtil.display.getCurrent();
        sleep(200);
        final Form form = new Form(title);
        form.append(message);
        // With no Runnable the wait ends only when the listener sets dismissed, so the calling
        // thread must not be the one that delivers commandAction.
        if (onAccept == null) {
            form.addCommand(new Command(acceptText, Command.OK, 1));
            form.setCommandListener(commandListener);
            dismissed = false;
            show(form);
            while (!dismissed) {
                sleep(200);
            }
        } else {
            show(form);
            // Runs on the calling thread while the form is on screen; the previous screen returns
            // as soon as it finishes.
            onAccept.run();
        }
        show(prevDisp);
    }

    public static void showChoice(final String title, final String message, final String secondChoice, final String firstChoice,
            final Runnable onAccept, final Display display, final CommandListener commandListener) {
        DialogUtil.display = display;
        final Displayable prevDisp = DialogUtil.display.getCurrent();
        sleep(200);
        final Form form = new Form(title);
        DialogUtil.choices = new ChoiceGroup(message, Choice.EXCLUSIVE);
        // firstChoice goes in at index 0 and secondChoice at index 1, the reverse of their
        // parameter order.
        DialogUtil.choices.append(firstChoice, null);
        DialogUtil.choices.append(secondChoice, null);
        form.append(DialogUtil.choices);
        if (onAccept == null) {
            form.addCommand(new Command("確認", Command.OK, 1));
            form.setCommandListener(commandListener);
            // The same listener object is cast to ItemStateListener, so it must implement both
            // interfaces or this throws ClassCastException.
            form.setItemStateListener((ItemStateListener) commandListener);
            dismissed = false;
            show(form);
            choice = ChoiceIndex.getFirst();
            while (!dismissed) {
                sleep(200);
            }
        } else {
            show(form);
            onAccept.run();
        }
        show(prevDisp);
    }

    public static int getChoice() {
        return choice;
    }

    /**
     * Blocks until the Display reports n as current, checking every 100 ms, since setCurrent may
     * take effect after it returns.
     */
    public static void show(final Displayable n) {
        display.setCurrent(n);
        while (display.getCurrent() != n) {
            sleep(100);
        }
    }

    public static void sleep(final long msec) {
        try {
            Thread.sleep(msec);
        } catch (final InterruptedException ie) {
        }
    }

    /** 文字列を区切って配列に変換 */
    public static final String[] split(final String source, final char delim) {
        // Null or empty input gives null, not an empty array.
        if (source == null || source.length() == 0)
            return null;
        final Vector list = new Vector();
        int lastIdx = 0;
        // Every delimiter ends a field, so empty fields are kept: "a,,b" with ',' gives {"a", "",
        // "b"}, and "a," gives {"a", ""}.
        while (lastIdx != -1) {
            final int idx = source.indexOf(delim, lastIdx);
            if (idx == -1) {
                list.addElement(source.substring(lastIdx));
                lastIdx = -1;
            } else {
                list.addElement(source.substring(lastIdx, idx));
                lastIdx = idx + 1;
            }
        }
        final String[] lines = new String[list.size()];
        for (int cnt = 0; cnt < list.size(); cnt++)
            lines[cnt] = (String) list.elementAt(cnt);
        return lines;
    }

    /*
     キーで P を解読します。
     */
    public static byte[] unmask(final byte[] a, final byte[] p) {
        if (a == null || p == null)
            throw new IllegalArgumentException();
        int j = 0;
        final byte[] b = new byte[p.length];
        System.arraycopy(p, 0, b, 0, p.length);
        // Subtracts the key bytes cyclically from a copy, so p is left untouched. With a 3-byte
        // key and 7 bytes of p, two passes cover bytes 0 to 5 and byte 6 has a[0] subtracted. A
        // zero-length key throws ArithmeticException.
        for (int i = 0; i < p.length / a.length; i++)
            for (int k = 0; k < a.length; k++)
                b[j++] -= a[k];
        for (int i = 0; i < p.length % a.length; i++)
            b[j++] -= a[i];
        return b;
    }

    /*
     キーで fn を解読します。
     */
    public static byte[] loadKeyed(final String fn, final String key) {
        DataInputStream in = null;
        DataInputStream cry = null;
        byte[] p = null;
        byte[] tgt = null;
        boolean b = true;
        try {
            in = MidiLoader.openStream(fn);
            // The buffer is sized by available(), and n is the count actually read.
            p = new byte[in.available()];
            final int n = in.read(p);
            tgt = new byte[n];

            //解読器を用意します。
            try {
                cry = MidiLoader.openStream(key);
                final byte[] a = new byte[cry.available()];
                cry.read(a);
                // If the key cannot be read, b turns false and the raw bytes are returned instead.
                tgt = unmask(a, p);

            } catch (final Exception e) {
                b = false;
                System.out.println("Get key error: keyname=" + key + "Exception=" + e.toString());
            }
            // Records n because the returned array can be longer than the data read.
            setLength(n);
        } catch (final Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                    cry.close();
                } catch (final Exception e) {
                }
            }
        }
        // If opening fn fails, b stays true and tgt is still null, so null is returned.
        if (b) {
            return tgt;
        } else {
            return p;
        }
    }

    /**
     * Static and overwritten by every loadKeyed call, so readParameters reads it right after its
     * own call.
     */
    private static int length;

    private static int getLength() {
        return length;
    }

    private static void setLength(final int i) {
        length = i;
    }

    public static String[] readParameters(final int n) {
        final String[] param = new String[n];
        final byte[] fib = loadKeyed("fi", "key");
        final String fis = new String(fib, 0, getLength());
        String[] params = null;
        params = split(fis, '\n');
        try {
            for (int i = 0; i < n; i++) {

                // Keeps the text after the first '=' and drops the line's last character, so
                // "speed=12;" gives "12". If there are fewer than n lines, the loop stops at the
                // error and the remaining entries stay null.
                param[i] = params[i].substring(params[i].indexOf("=") + 1, params[i].length() - 1);
            }
        } catch (final Exception e) {
            System.out.println("parameters Fi Error Exception=" + e.toString());
        }
        return param;
    }
}
