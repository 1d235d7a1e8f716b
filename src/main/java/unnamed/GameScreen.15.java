package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the saved-entry screen, decodes day and date labels from fixed-size records in buffer2,
 * runs the view-shake effect and handles the 4608–4615 commands through the state machine.
 */
public class GameScreen extends Scene
    implements Tables, UiConstants, Drawable {

  // NPC-slot flags (8-entry blocks)
  private static final int FLAG_SLOT_BASE = 95;
  private static final int FLAG_PRESENCE_A = 103;
  private static final int FLAG_SEQUENCE_A = 111;
  private static final int FLAG_VALUE_A = 119;
  private static final int FLAG_PRESENCE_E = 127;
  private static final int FLAG_SEQUENCE_E = 135;

  // Screen shake state
  private static final int STATE_CURSOR_PHASE = 183;
  private static final int STATE_CURSOR_AXIS = 184;

  /**
   * This is the month length used when turning a day counter into a month and date.
   */
  private static final int WEEKDAYS_PER_MONTH = 29;
  private static final int DAYS_PER_WEEK = 7;
  private static final int BASE_WEEKDAY = 1;

  /**
   * The shake direction alternates each step depending on whether the phase is divisible by this
   * value.
   */
  private static final int CURSOR_ANIM_DURATION = 2;
  private static final int CURSOR_HORIZONTAL = 1;
  private static final int CURSOR_VERTICAL = 2;

  private static final int UI_DIALOG_TEXT_X = 6;

  /*
   * cellGrid is cleared by command 4613, which also sets column 3 of each row to -10.
   */

  public void drawState(Graphics g, int eventType) {
    if (eventType == 8960) {
      final int midX = 120;
      int topMargin = 20;
      int textHeight = this.state[22] + 8;
      fillBackground(g, 16777215, 2);

      this.painter.applyColor(g, 5343487);
      fillRect(g, 0, 0, 240, 24, 1, 20);
      this.painter.applyColor(g, 16744703);
      fillRect(g, 0, 3, 240, 18, 1, 20);

      this.painter.applyColor(g, 0);
      if (this.flags[176] == 1) {
        drawLabel(g, this.labels[214], 6, 15, 1, 6);
      } else {
        drawLabel(g, this.labels[215], 6, 15, 1, 6);
      }
      drawFilledFrame(g, 3, 25, 234, 116, 16746990, 16777116);

      // The box is two text lines tall plus padding; state[22] + 8 is the height of one line.
      int boxHeight = textHeight * 2 + 8;
      int boxY = 40;
      int lightColor = 5924765;
      int darkColor = 7841696;
      Object firstLine = null;
      Object secondLine = null;
      Object dateLine = null;

      if (this.PAGE == 0) {
        int itemColor = 4943359;
        int borderColor = 8323054;

        drawArrow(g, midX - 105 - 3, boxY - 12 + boxHeight / 2, 16723326, 1, 1, 3);
        drawArrow(g, midX - 105 - 3, boxY + boxHeight / 2, 16723326, 2, 1, 3);
        drawFilledFrame(g, midX - 105 + 6, boxY - 2, 210, boxHeight - 4 + 35, itemColor, borderColor);

        this.painter.applyColor(g, 0);
        String dayLabel = getDayLabel(this.PAGE);
        String dateText = formatDate(getDayTimestamp(this.PAGE));
        // With a date, the label is split at half its character count (7 characters give 3 + 4)
        // and drawn on two lines, with the date below. Without one, the label is drawn once on a
        // single line.
        if (dateText != null) {
          String firstHalf = getDayLabel(this.PAGE).substring(0, getDayLabel(this.PAGE).length() / 2);
          String secondHalf = getDayLabel(this.PAGE).substring(getDayLabel(this.PAGE).length() / 2, getDayLabel(this.PAGE).length());
          drawLabel(g, firstHalf, midX, boxY + 4, 1, 17);
          drawLabel(g, secondHalf, midX, boxY + 25, 1, 17);
          drawLabel(g, dateText, midX, boxY + textHeight + 16, 1, 17);
        } else {
          drawLabel(g, dayLabel, midX, boxY + textHeight / 2 - 5, 1, 17);
        }
        int boxBottom = boxY + boxHeight;
        drawAnimFrame(g, 208, 164, 1, 33);
      } else if (this.PAGE == 1) {
        int itemColor = 4943359;
        int borderColor = 8323054;

        drawArrow(g, midX - 105 - 3, boxY - 12 + boxHeight / 2, 16723326, 1, 1, 3);
        drawArrow(g, midX - 105 - 3, boxY + boxHeight / 2, 16723326, 2, 1, 3);
        drawFilledFrame(g, midX - 105 + 6, boxY - 2, 210, boxHeight - 4 + 35, itemColor, borderColor);

        this.painter.applyColor(g, 0);
        String dayLabel = getDayLabel(this.PAGE);
        String dateText = formatDate(getDayTimestamp(this.PAGE));
        if (dateText != null) {
          String firstHalf = getDayLabel(this.PAGE).substring(0, getDayLabel(this.PAGE).length() / 2);
          String secondHalf = getDayLabel(this.PAGE).substring(getDayLabel(this.PAGE).length() / 2, getDayLabel(this.PAGE).length());
          drawLabel(g, firstHalf, midX, boxY + 4, 1, 17);
          drawLabel(g, secondHalf, midX, boxY + 25, 1, 17);
          drawLabel(g, dateText, midX, boxY + textHeight + 16, 1, 17);
        } else {
          drawLabel(g, dayLabel, midX, boxY + textHeight / 2 - 5, 1, 17);
        }
        int boxBottom = boxY + boxHeight;
        drawAnimFrame(g, 208, 164, 1, 33);
        System.out.println((new StringBuffer()).append("drawid1===========").append(this.PAGE).toString());
      } else if (this.PAGE == 2) {
        int itemColor = 4943359;
        int borderColor = 8323054;

        drawArrow(g, midX - 105 - 3, boxY - 12 + boxHeight / 2, 16723326, 1, 1, 3);
        drawArrow(g, midX - 105 - 3, boxY + boxHeight / 2, 16723326, 2, 1, 3);
        drawFilledFrame(g, midX - 105 + 6, boxY - 2, 210, boxHeight - 4 + 35, itemColor, borderColor);

        this.painter.applyColor(g, 0);
        String dayLabel = getDayLabel(this.PAGE);
        String dateText = formatDate(getDayTimestamp(this.PAGE));
        if (dateText != null) {
          String firstHalf = getDayLabel(this.PAGE).substring(0, getDayLabel(this.PAGE).length() / 2);
          String secondHalf = getDayLabel(this.PAGE).substring(getDayLabel(this.PAGE).length() / 2, getDayLabel(this.PAGE).length());
          drawLabel(g, firstHalf, midX, boxY + 4, 1, 17);
          drawLabel(g, secondHalf, midX, boxY + 25, 1, 17);
          drawLabel(g, dateText, midX, boxY + textHeight + 16, 1, 17);
        } else {
          drawLabel(g, dayLabel, midX, boxY + textHeight / 2 - 5, 1, 17);
        }
        int boxBottom = boxY + boxHeight;
      }

      drawAnimFrame(g, 208, 164, 1, 33);
      System.out.println((new StringBuffer()).append("drawid2===========").append(this.PAGE).toString());
    }
    if (eventType == 8964) {
      int labelIndex = 216;
      // A value of 2 in flags[176] selects the alternate label in each pair.
      if (this.flags[176] == 2)
        labelIndex = 217;
      this.painter.applyColor(g, 16777215);
      drawLine(g, this.labels[labelIndex], 0, 16777215);
    }
    if (eventType == 8961) {
      int labelIndex = 212;
      if (this.flags[176] == 2)
        labelIndex = 213;
      drawConfirmDialog(g, this.labels[labelIndex], this.flags[18]);
    }
    if (eventType == 8962) {
      this.painter.applyColor(g, 16777215);
      drawLine(g, this.labels[210], 0, 16777215);
    }
    if (eventType == 8963) {
      this.painter.applyColor(g, 16777215);
      drawLine(g, this.labels[211], 0, 16777215);
    }
  }

  public void drawLine(Graphics g, String text, int lineNumber, int color) {
    int lineH = 19;

    System.out.println((new StringBuffer()).append("lineH=============").append(lineH).toString());

    // Line 0 is drawn at y = 180 + 9 - 8 = 181, and each further line adds 19 pixels.
    drawMarkupText(g, text, UI_DIALOG_TEXT_X * 1 + 1, 180 + lineNumber * lineH + lineH / 2 - 8, color, true, 1, UI_DIALOG_TEXT_X);
  }

  // Each saved entry occupies 1224 bytes of buffer2; a zero first byte marks an empty entry.
  public String getDayLabel(int slot) {
    // Entries are fixed 1224-byte blocks in buffer2, and a zero first byte marks an empty entry. A
    // slot with a zero first byte, or a record that fails to read, yields the same fixed
    // placeholder string.
    if (this.buffer2[1224 * slot] == 0)
      return "\u7121\u6578\u64da";
    int itemEntrySize = 1224;

    DataInputStream dataInputStream = null;
    String name;
    int day;
    int labelIndex;
    try {
      dataInputStream = new DataInputStream(new ByteArrayInputStream(this.buffer2));
      StreamUtil.skip(dataInputStream, slot * itemEntrySize);

      // Record layout: a flag byte, a long timestamp, two UTF strings joined with a space, an int
      // entry type, six skipped ints, the day, then the label index. Reads must stay in this
      // order.
      dataInputStream.read();
      dataInputStream.readLong();
      String firstName = dataInputStream.readUTF();

      name = (new StringBuffer()).append(firstName).append(" ").append(dataInputStream.readUTF()).toString();

      int entryType = dataInputStream.readInt();

      for (int i = 54; i < 60; i++)
        dataInputStream.readInt();

      day = dataInputStream.readInt();
      labelIndex = dataInputStream.readInt();

      // Entry type 4877 always uses label index 7, whatever value was stored.
      if (entryType == 4877)
        labelIndex = 7;
    } catch (Exception exception) {
      StreamUtil.close(dataInputStream);
      return "\u7121\u6578\u64da";
    }
    StreamUtil.close(dataInputStream);

    String dayName;
    // Sunday entries take their names from labels[154 + index], all other days from labels[145 +
    // index].
    if (isSunday(day)) {
      dayName = this.labels[154 + labelIndex];
    } else {
      dayName = this.labels[145 + labelIndex];
    }

    return (new StringBuffer()).append(name).append(" ").append(formatLabel(day)).append(" ").append(dayName).toString();
  }

  private long getDayTimestamp(int day) {
    if (this.buffer2[1224 * day] == 0)
      return 0L;

    DataInputStream dataInputStream = null;
    long timestamp;
    try {
      dataInputStream = new DataInputStream(new ByteArrayInputStream(this.buffer2));
      int offset = 1224;
      int position = day * offset;
      StreamUtil.skip(dataInputStream, position);
      dataInputStream.read();
      // The timestamp is the long right after the flag byte. It returns 0 for an empty slot or a
      // read error, which formatDate turns into null.
      timestamp = dataInputStream.readLong();
    } catch (Exception exception) {
      StreamUtil.close(dataInputStream);
      return 0L;
    }
    StreamUtil.close(dataInputStream);
    return timestamp;
  }

  private String formatDate(long timeMs) {
    if (timeMs == 0L)
      return null;

    // Calendar fields used are YEAR, MONTH (zero-based, hence the +1), DAY_OF_MONTH, HOUR_OF_DAY,
    // MINUTE and SECOND. Nothing is zero-padded, so 9:05:03 prints as "9:5:3".
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(timeMs));

    String formattedDate = "" + calendar.get(1) + "/" + (calendar.get(2) + 1) + "/" + calendar.get(5) + " " + calendar.get(11) + ":" + calendar.get(12) + ":" + calendar.get(13);

    return formattedDate;
  }

  private String formatLabel(int day) {
    int month = getMonthNumber(day);
    int date = getDayOfMonth(day);
    int weekday = getWeekday(day);

    String formattedDate = (new StringBuffer()).append("").append(month).append("\u6708").append(date).append("\u65e5").append("(").append(this.labels[393 + weekday]).append(")").toString();
    return formattedDate;
  }

  private boolean isSunday(int day) {
    if (getWeekday(day) == 0)
      return true;

    return false;
  }

  private int getMonthNumber(int day) {
    // The day counter is offset by 20 and split into 29-day months starting at month 2. Day 0
    // gives 20/29 = 0, so month 2; day 9 gives 29/29 = 1, so month 3.
    int monthIndex = (day + 20) / WEEKDAYS_PER_MONTH;
    return monthIndex + 2;
  }

  private int getWeekIndex(int day) {
    return day / 7;
  }

  private int getDayOfMonth(int day) {
    int monthOffset = day + 20;
    int baseDate = getMonthNumber(day);
    int datum = baseDate - 2;

    // Day 0 gives 20 % 29 + 0 = 20; day 9 gives 0 + 1 = 1.
    return monthOffset % WEEKDAYS_PER_MONTH + datum;
  }

  private int getWeekday(int day) {
    // Day 0 gives weekday 1 and day 6 gives 0, which isSunday treats as Sunday. Java % keeps the
    // sign, so day must not be negative, or the labels[393 + weekday] lookup in formatLabel goes
    // below 393.
    int shifted = day + BASE_WEEKDAY;
    int weekday = shifted % DAYS_PER_WEEK;
    return weekday;
  }

  private void setCursor2(int anim, int axis) {
    this.flags[STATE_CURSOR_PHASE] = anim;
    this.flags[STATE_CURSOR_AXIS] = axis;
    this.stateMachine.push(12288);
  }

  // Shakes the view by alternating +/-20 offsets on the selected axes until the phase runs out.
  private void animateCursor(int axis) {
    // The phase counts down once per call, and each call pushes 12288 again until the phase drops
    // below zero. Setting phase 4 gives shifts of +20, -20, +20, -20, after which the offsets are
    // restored.
    this.flags[STATE_CURSOR_PHASE]--;
    if (this.flags[STATE_CURSOR_PHASE] < 0) {
      // Once the shake is over, the screen position goes back to MainCanvas's stored offsets.
      GameState.screenWidth = MainCanvas.offsetX;
      GameState.screenHeight = MainCanvas.offsetY;
    } else {
      int x = MainCanvas.offsetX;
      int y = MainCanvas.offsetY;
      int shift = 20;
      if (this.flags[STATE_CURSOR_PHASE] % CURSOR_ANIM_DURATION == 0)
        shift = -20;
      // Axis is a bit mask: 1 shakes horizontally, 2 vertically, 3 both.
      if ((this.flags[STATE_CURSOR_AXIS] & CURSOR_HORIZONTAL) == CURSOR_HORIZONTAL)
        x += shift;
      if ((this.flags[STATE_CURSOR_AXIS] & CURSOR_VERTICAL) == CURSOR_VERTICAL)
        y += shift;
      GameState.screenWidth = x;
      GameState.screenHeight = y;
      this.stateMachine.push(12288);
    }

    // These events are pushed on every call, including the one that ends the shake.
    this.state[55] = 16777215;
    pushEvent(5393);
    pushEvent(5389);
    pushEvent(5376);
    pushEvent(5379);

    if (this.state[152] != 0)
      pushEvent(3075);
  }

  public void handleCommand(int command) {
    switch (command) {
    case 4608:
      this.state[54] = 0;
      this.state[63] = -1;
      this.state[61] = 0;

      // A nonzero state[181] means command 4612 has already chosen this.sprite, so it is reused
      // instead of chosen again. The flag is cleared either way.
      if (this.state[181] == 0)
        this.sprite = chooseAction(1, this.state[62], this.state[61]);
      this.state[181] = 0;

      if (this.sprite != null) {
        this.state[179] = this.sprite.getValue(1);

        // Action value 2 is 1-based. It selects one of six counters at state[135..140], which
        // command 4612 resets.
        int actionIndex = this.sprite.getValue(2) - 1;
        this.state[135 + actionIndex]++;

        selectAction(actionIndex);
        this.stateMachine.push(4352);
        break;
      }

      if (this.state[158] == 2) {
        this.stateMachine.push(3587);
        break;
      }
      // otherwise continues with command 4609

    case 4609:
      this.state[54] = 0;
      this.state[63] = -1;
      this.state[61] = 1;

      this.sprite = chooseAction(1, this.state[62], this.state[61]);
      if (this.sprite != null) {
        this.state[179] = this.sprite.getValue(1);

        int actionIndex = this.sprite.getValue(2) - 1;
        this.state[135 + actionIndex]++;

        selectAction(actionIndex);
        this.stateMachine.push(4352);
      }
      else {
        int skill = pickWeightedIndex();

        // A negative result means nothing could be picked.
        if (skill < 0) {
          this.state[62] = 24;

          setScriptPosition(1);
          this.stateMachine.push(3841);
        }
        else {
          int roll = GameState.nextRandom(2);

          if (roll != 0) {
            this.state[62] = 37;
          }
          else {
            this.state[62] = 18;
          }

          // Skill 5 always uses 18, whatever the roll gave.
          if (skill == 5)
            this.state[62] = 18;

          selectAction(skill);
          adjustValue(skill, 1, 0);
          this.state[135 + skill]++;

          this.stateMachine.push(3842);
        }
      }
      break;

    case 4610:
      this.state[54] = 0;

      this.sprite = chooseAction(1, this.state[62], this.state[61]);
      if (this.sprite != null) {
        this.state[179] = this.sprite.getValue(1);
        int actionIndex = this.sprite.getValue(2) - 1;
        this.state[135 + actionIndex]++;
        selectAction(actionIndex);
        this.stateMachine.push(4352);
      }
      else {
        this.state[86] = 8989;

        int skill = pickWeightedIndex();

        if (skill < 0) {
          this.stateMachine.push(3587);
        }
        else {
          int roll = GameState.nextRandom(2);

          if (roll != 0) {
            this.state[62] = 24;
          }
          else {
            this.state[62] = 18;
          }

          if (skill == 5)
            this.state[62] = 18;

          selectAction(skill);
          adjustValue(skill, 1, 0);

          this.state[135 + skill]++;

          this.stateMachine.push(3843);
        }
      }
      break;

    case 4611:
      this.state[54] = 0;
      this.state[63] = -1;
      this.state[61] = 7;

      this.sprite = chooseAction(1, this.state[62], this.state[61]);
      if (this.sprite != null) {
        this.state[179] = this.sprite.getValue(1);

        int actionIndex = this.sprite.getValue(2) - 1;
        this.state[135 + actionIndex]++;

        selectAction(actionIndex);
        this.stateMachine.push(4352);
      }
      else {
        this.state[87] = 4096;
        this.state[86] = 3587;
        this.state[27] = 5;

        this.stateMachine.push(1282);
        this.state[176] = this.state[61];
      }
      break;

    case 4612:
      // The counter stops at Integer.MAX_VALUE so it cannot wrap to negative.
      if (this.state[60] < Integer.MAX_VALUE) {
        ++this.state[60];
        refreshItemInfo();
      }

      this.state[62] = 33;
      this.state[61] = 0;

      this.state[160] = 0;
      this.state[181] = 0;

      for (int p = 0; p < 6; p++) {
        this.state[135 + p] = 0;
      }

      // state[95..102] is copied to state[119..126], and state[103..110] to state[127..134], so
      // each pass starts from the base slot values.
      for (int q = 0; q < 8; q++) {
        this.state[119 + q] = this.state[95 + q];
        this.state[127 + q] = this.state[103 + q];
      }

      this.state[63] = -1;

      this.sprite = chooseAction(1, this.state[62], this.state[61]);
      if (this.sprite != null) {
        // This must be set before pushing 4608, or 4608 would choose a new action and replace this
        // one.
        this.state[181] = 1;
        this.stateMachine.push(4608);
      }
      else {
        this.state[181] = 0;
        this.state[87] = 4096;
        this.state[86] = 3587;
        this.state[174] = 99;
        this.state[27] = 4;

        this.stateMachine.push(1282);
        this.state[176] = this.state[61];
        startWipe(0, 16777215, 2);
      }
      break;

    case 4613:
      openMenu();
      this.cachedLen = 512;

      // Value slots are zeroed along with their base, and the copied presence slots along with
      // presence A.
      for (int s = 0; s < 8; s++) {
        this.state[FLAG_SLOT_BASE + s] = 0;
        this.state[FLAG_VALUE_A + s] = this.state[FLAG_SLOT_BASE + s];
        this.state[FLAG_PRESENCE_A + s] = 0;
        this.state[FLAG_PRESENCE_E + s] = this.state[FLAG_PRESENCE_A + s];
        this.state[FLAG_SEQUENCE_A + s] = 0;
        this.state[FLAG_SEQUENCE_E + s] = 0;
      }

      for (int t = 143; t <= 150; t++)
        this.state[t] = 0;

      this.state[173] = 0;

      // Clear the 9x13 grid, column 3 of each row starts at -10
      for (int row = 0; row < 9; row++) {
        for (int col = 0; col < 13; col++)
          this.cellGrid[row][col] = 0;
        // After the reset, column 3 of every row holds -10 while all other cells hold 0.
        this.cellGrid[row][3] = -10;
      }

      for (int ii = 0; ii < 30; ii++) {
        this.pendingTimers[ii] = 0;
      }
      this.state[169] = 0;
      this.state[170] = 0;
      this.state[171] = 0;

      this.state[88] = 0;

      this.bgSprite.clear();
      this.animTimers.clear();

      this.state[60] = 0;
      this.state[61] = 0;
      this.state[160] = 0;
      this.state[181] = 0;

      this.state[189] = 0;
      this.state[191] = 0;
      refreshItemInfo();

      this.state[174] = 99;
      // After the full reset, the flow continues with command 4611.
      this.stateMachine.push(4611);
      startWipe(0, 16777215, 2);
      break;

    case 4614:
      this.state[54] = 0;
      this.state[63] = -1;
      this.state[87] = 4096;
      this.state[86] = 3587;
      this.state[27] = 7;

      this.stateMachine.push(1282);
      this.state[176] = this.state[61];
      break;

    case 4615:
      this.state[54] = 0;
      this.state[63] = -1;
      this.state[87] = 4096;
      this.state[86] = 4864;
      this.state[27] = 8;

      this.stateMachine.push(1282);
      startWipe(1, 16777215, 2);
      break;

    default:
      break;
    }
  }

  public int getCompletionPercent() {
    int unusedCount = 0;
    int setCount = 0;
    int totalCount = 0;

    for (int index = 0; index < this.actions.length; index++) {
      // Only actions with a nonzero value 2 count toward the total. Value 1 is the board flag
      // checked for completion.
      if (this.actions[index].getValue(2) != 0) {
        totalCount++;
        if (this.board.isSet(this.actions[index].getValue(1)))
          setCount++;
      }
    }

    int percent = setCount * 100 / totalCount;

    // Any nonzero progress shows at least 1%. For example, 1 of 150 counted actions rounds down to
    // 0 and is shown as 1.
    if (setCount > 0 && percent == 0)
      percent = 1;
    return percent;
  }
}
