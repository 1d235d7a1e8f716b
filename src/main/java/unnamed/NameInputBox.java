/*
 * Shows a text box that takes a name of up to two characters and waits until it is on screen
 * before it attaches its listener. On the OK command it stores the text in the static enteredName
 * and switches the display back to the stored canvas. active stays true from show until that
 * submit.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class NameInputBox extends TextBox implements CommandListener {
  private static MIDlet midlet;
  private static Canvas returnCanvas;
  public static String enteredName;
  public static boolean active;
  private static Command okCommand = new Command("\u6c7a\u5b9a", Command.BACK, 0);

  public NameInputBox(MIDlet midlet, Canvas returnCanvas) {
    super("\u8f38\u5165\u59d3\u540d(\u5169\u500b\u5b57\u7b26)", "", 2, 0);
    // Both fields are static, so each new box replaces the MIDlet and the return canvas for every
    // instance.
    NameInputBox.midlet = midlet;
    NameInputBox.returnCanvas = returnCanvas;
  }

  public void show() {
    active = true;
    addCommand(okCommand);
    Display.getDisplay(midlet).setCurrent(this);
    // Wait until the box is on screen before listening for commands
    while (!isShown())
      try {
        Thread.sleep(100L);
      } catch (Exception e) {
      }
    setCommandListener(this);
  }

  private void submit() {
    // enteredName keeps the last submitted text until the next submit overwrites it.
    enteredName = getString();
    Display.getDisplay(midlet).setCurrent(returnCanvas);
    active = false;
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == okCommand)
      submit();
  }
}
