/*
 * Measures and draws text with Painter's font, runs a blocking name editor, and stores one byte
 * record per record store. inputText pauses sound, shows a NameInputBox, polls until it closes,
 * resumes sound and then checks the entered name. saveRecord and openRecord both use record 1 of a
 * store opened with creation enabled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class TextRenderer extends Painter {

    /**
     * Set only while inputText waits, and null again once the name is read.
     */
    public static NameInputBox editor;

    public int textWidth(final String str) {
        return Painter.font.stringWidth(str);
    }

    public int textHeight() {
        return Painter.font.getHeight();
    }

    public int charWidth(final char c) {

        return font.charWidth(c);
    }

    public static void clearState() {
    }

    public static String inputText(final String originalString) {
        String str = null;
        String fallback = null;
        if (originalString == null) {
            fallback = "";
        } else {
            fallback = originalString;
        }
        try {
            // Stop the background sound.
            SoundPlayer.pauseCurrent();

            // Display the text editor.
            TextRenderer.editor = new NameInputBox(BaseCanvas.midlet, BaseCanvas.returnCanvas);
            // The editor starts empty rather than with originalString, which serves only as the
            // fallback.
            TextRenderer.editor.setString("");

            TextRenderer.editor.show();

            // Wait until the editor closed.
            while (TextRenderer.editor.active)
                BaseCanvas.sleep(100);

            // Re-start the background sound.
            SoundPlayer.releaseLock();

            // A null name skips the checks below and null is returned.
            str = editor.enteredName;
            TextRenderer.editor = null;

            if (str != null) {
                // Blank input gives the fallback, which is "" when originalString is null.
                if (str.trim().equals("")) {
                    return fallback;
                }
                try {
                    final byte[] buf = str.getBytes("SJIS");
                    System.out.println("buf==========" + new String(buf));
                    if (buf != null && buf.length <= 0) {
                        return str;
                    }
                    // Accepts only text whose Shift_JIS form takes two bytes per character: two
                    // full-width letters give 4 bytes and pass, while "AB" gives 2 bytes instead
                    // of 4 and is replaced by the fallback.
                    if (!(buf.length == str.length() * 2)) {
                        str = fallback;
                    }
                } catch (final Throwable t) {
                    // If SJIS encoding is not available, the name is kept unchecked unless it is
                    // blank.
                    if (str != null) {
                        if (str.trim().equals("")) {
                            str = fallback;
                        }
                    } else {
                        str = fallback;
                    }
                }
            }

        } catch (final Throwable ex) {
            // Any failure while showing or waiting for the editor returns the fallback.
            return fallback;
        }
        return str;
    }

    public final void drawTextBox(final Graphics g, final String str, final int x, final int y, final int foreground, final int background, final int anchor,
            final int mode) {
        final int strWidth = this.textWidth(str);
        final int strHeight = this.textHeight();
        this.applyColor(g, background);
        // The box starts one pixel left of and above the text and is two pixels wider, but only
        // one text line tall.
        this.fillRectAligned(g, x - 1, y - 1, strWidth + 2, strHeight, anchor, mode);
        this.applyColor(g, foreground);
        System.out.println("str2===========" + str);
        this.drawStringAligned(g, str, x, y, anchor, mode);
    }

    public void drawChar(final Graphics g, final char ch, int x, int y, final int anchor, final int mode) {

        // Mode 1 measures the position from the drawing origin rather than from the canvas.
        if (mode == 1) {
            x = x + originX;
            y = y + originY;
        }
        // Alignment is worked out here from the char width and Painter.lineHeight, so the draw
        // call uses TOP | LEFT.
        g.drawChar(ch, alignX(x, charWidth(ch), anchor), alignY(y, Painter.lineHeight, anchor),
                Graphics.TOP | Graphics.LEFT
        );
    }

    /**
     * Writes a record to persistent data.
     */
    public void saveRecord(final String filename, final byte[] b) throws Throwable {
        RecordStore rec = null;
        try {
            rec = RecordStore.openRecordStore(filename, true);
            // An empty store gets its first record; otherwise record 1 is overwritten, so the
            // store holds one logical record.
            if (rec.getNumRecords() <= 0) {
                rec.addRecord(b, 0, b.length);
            } else {
                rec.setRecord(1, b, 0, b.length);
            }
        } catch (final RecordStoreNotFoundException ex) {
            throw new RecordNotFoundException();
        } finally {
            if (rec != null) {
                // The store is closed whether the write succeeds or fails.
                rec.closeRecordStore();
            }
        }
    }

    /**
     * Returns an input stream for the persistent data record with the given file name.
     *
     * @throws RecordNotFoundException
     *             The record store was not found or has no records.
     */
    public DataInputStream openRecord(final String filename) throws Exception, RecordNotFoundException {
        RecordStore rec = null;
        try {
            // With creation enabled, a missing store is created empty and then reported as
            // RecordNotFoundException.
            rec = RecordStore.openRecordStore(filename, true);
            if (rec.getNumRecords() <= 0) {
                try {
                    rec.closeRecordStore();
                } catch (final Exception e) {
                }
                throw new RecordNotFoundException();
            }
            final byte[] buffer = rec.getRecord(1);
            // The record is copied into memory and the store closed before returning, so the
            // stream stays readable afterwards.
            rec.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(buffer));
        } catch (final RecordStoreNotFoundException ex) {
            throw new RecordNotFoundException();
        }
    }

    public static Image createBlankImage(final int width, final int height) {
        // Gives a mutable image that can be drawn on.
        return Image.createImage(width, height);
    }

    /**
     * Creates an image from the given encoded image data.
     */
    public static Image createImage(final byte[] b, final int off, final int len) {
        return Image.createImage(b, off, len);
    }

}
