/*
 * Fills and updates menu screens by command id. handleCommand resets the given MenuForm, and for
 * the statistics commands it builds a text block from GameCore.stats using Strings templates
 * before adding a title and the text. Other ids adjust menu state, block access or set actions.
 * updateItem, applyValue and handleInput serve single menu items, where the req array carries an
 * item's setting id, bounds, step and event ids. Built text is registered through Strings.add, and
 * the returned id is passed to menu.addText or into an item array.
 */
import java.util.Hashtable;

public final class ScreenRouter {
    public static void handleCommand(MenuForm menu, int commandId) {
        // Clearing the menu first means each case builds its content from scratch.
        Ui.reset(menu);

        switch (commandId) {
            case 0:
                HG.handleCommand(0x2001, 0);
                break;
            case 1:
                StringBuffer stringBuffer = new StringBuffer();
                // Each stat name is followed by a fixed suffix and, on the next line, the matching
                // GameCore.stats entry, with a blank line between entries. stats is read at the
                // same index as statNames.
                for (int i = 0; i < LevelData.statNames.length; i++) {
                    stringBuffer =
                            stringBuffer.append(LevelData.statNames[i])
                                    .append(" : 00")
                                    .append('\n')
                                    .append(GameCore.stats[i])
                                    .append('\n')
                                    .append('\n');
                }
                menu.setTitle(101, 200);
                menu.addText(109, 4);
                menu.addText(Strings.add(stringBuffer.toString()), 4);
                break;
            case 2:
                stringBuffer = new StringBuffer();
                Hashtable stringTable = new Hashtable();
                // Lists three groups, each headed by string i + 104. Group 1 reads won from
                // stats[13] and total from stats[10], and group 3 reads stats[15] and stats[12].
                // The table is reused, so each put replaces the previous group's value.
                for (int i = 1; i <= 3; i++) {
                    stringTable.put("won",
                            Integer.toString(GameCore.stats[i + 12]));
                    stringTable.put("total",
                            Integer.toString(GameCore.stats[i + 9]));

                    stringBuffer =
                            stringBuffer
                                    .append(Strings.get(i + 104))
                                    .append('\n')
                                    .append(Strings.format(Strings.get(256),
                                            stringTable))
                                    .append('\n').append('\n');
                }

                menu.setTitle(101, 201);
                menu.addText(244, 4);
                menu.addText(Strings.add(
                        stringBuffer.toString()), 4);
                break;
            case 3:
                stringBuffer = new StringBuffer();
                stringTable = new Hashtable();
                for (int i = 1; i <= 3; i++) {
                    // Splits the stored seconds into hours, minutes and seconds. For example, 3725
                    // gives 5 seconds, 62 % 60 = 2 minutes and 1 hour, shown as "1 : 02 : 05". For
                    // 125 the hour part is left out and it reads "02 : 05".
                    int secs = GameCore.stats[i + 19];
                    int seconds = secs % 60;
                    int minutes = (secs /= 60) % 60;
                    int hours = secs / 60;

                    // Kills come from stats[24] to stats[26], and the times from stats[21] to
                    // stats[23].
                    stringTable.put("kills",
                            Integer.toString(GameCore.stats[i + 22]));

                    stringTable.put("time",
                            (hours == 0 ? "" : (hours
                                    + " : "))
                                    + (minutes < 10 ? "0" : "")
                                    + minutes
                                    + " : "
                                    + (seconds < 10 ? "0" : "")
                                    + seconds);


                    stringBuffer =
                            stringBuffer
                                    .append(Strings.get(i + 104))
                                    .append('\n')
                                    .append(Strings.format(Strings.get(250),
                                            stringTable))
                                    .append('\n').append('\n');
                }

                // This summary line is formatted while the table still holds kills and time from
                // the last group, plus won from stats[27] and total from stats[26].
                stringTable.put("won",
                        Integer.toString(GameCore.stats[27]));
                stringTable.put("total",
                        Integer.toString(GameCore.stats[26]));
                stringBuffer =
                        stringBuffer
                                .append(Strings.format(Strings.get(253),
                                        stringTable))
                                .append('\n').append('\n');

                // Removing total leaves only won, from stats[28], plus the leftover kills and time
                // for the last template.
                stringTable.remove("total");
                stringTable.put("won",
                        Integer.toString(GameCore.stats[28]));
                stringBuffer =
                        stringBuffer
                                .append(Strings.format(Strings.get(246),
                                        stringTable))
                                .append('\n').append('\n');

                menu.setTitle(101, 202);
                menu.addText(251, 4);
                menu.addText(Strings.add(
                        stringBuffer.toString()), 4);
                break;
            case 4:
                stringBuffer = new StringBuffer();
                stringTable = new Hashtable();
                // Uses the same layout as command 2, with won from stats[33] to stats[35] and
                // total from stats[30] to stats[32].
                for (int i = 1; i <= 3; i++) {
                    stringTable.put("won",
                            Integer.toString(GameCore.stats[i + 32]));
                    stringTable.put("total",
                            Integer.toString(GameCore.stats[i + 29]));

                    stringBuffer =
                            stringBuffer
                                    .append(Strings.get(i + 104))
                                    .append('\n')
                                    .append(Strings.format(Strings.get(256),
                                            stringTable))

                                    .append('\n').append('\n');
                }

                menu.setTitle(101, 203);
                menu.addText(247, 4);
                menu.addText(Strings.add(
                        stringBuffer.toString()), 4);
                break;
            case 5:
                stringBuffer = new StringBuffer();
                stringTable = new Hashtable();
                // Uses the same layout again, with won from stats[43] to stats[45] and total from
                // stats[40] to stats[42].
                for (int i = 1; i <= 3; i++) {
                    stringTable.put("won",
                            Integer.toString(GameCore.stats[i + 42]));
                    stringTable.put("total",
                            Integer.toString(GameCore.stats[i + 39]));

                    stringBuffer =
                            stringBuffer
                                    .append(Strings.get(i + 104))
                                    .append('\n')
                                    .append(Strings.format(Strings.get(256),
                                            stringTable))

                                    .append('\n').append('\n');
                }

                menu.setTitle(101, 204);
                menu.addText(255, 4);
                menu.addText(Strings.add(
                        stringBuffer.toString()), 4);
                break;
            case 6:
                stringBuffer = new StringBuffer();

                for (int i = 1; i <= 3; i++) {
                    // Times in stats[46] to stats[48] are shown as minutes:seconds. Seconds are
                    // padded to two digits and minutes are not, so 65 gives "1:05" and 600 gives
                    // "10:00".
                    int time = GameCore.stats[i + 45];

                    int minutes = time / 60;
                    int seconds = time % 60;

                    stringBuffer =
                            stringBuffer
                                    .append(Strings.get(i + 104))
                                    .append('\n').append(minutes)
                                    .append(':');
                    if (seconds < 10) {
                        stringBuffer =
                                stringBuffer.append('0');
                    }

                    stringBuffer =
                            stringBuffer.append(seconds)
                                    .append('\n').append('\n');
                }

                menu.setTitle(101, 205);
                menu.addText(254, 4);
                menu.addText(Strings.add(
                        stringBuffer.toString()), 4);
                break;

            case 7:
                stringBuffer = new StringBuffer();

                // Shows five single values, stats[50] to stats[54], each under its own label
                // string, with no heading text.
                stringBuffer =
                        stringBuffer.append(Strings.get(245))
                                .append('\n').append(GameCore.stats[50])
                                .append('\n').append('\n');

                stringBuffer =
                        stringBuffer.append(Strings.get(243))
                                .append('\n').append(GameCore.stats[51])
                                .append('\n').append('\n');

                stringBuffer =
                        stringBuffer.append(Strings.get(252))
                                .append('\n').append(GameCore.stats[52])
                                .append('\n').append('\n');


                stringBuffer =
                        stringBuffer.append(Strings.get(242))
                                .append('\n').append(GameCore.stats[53])
                                .append('\n').append('\n');

                stringBuffer =
                        stringBuffer.append(Strings.get(249))
                                .append('\n').append(GameCore.stats[54])
                                .append('\n').append('\n');

                menu.setTitle(101, 248);
                menu.addText(Strings.add(
                        stringBuffer.toString()), 4);
                break;


            case 8:
                // On stage index 0, one menu level is popped before the unlock check.
                if (GameCore.stageIndex == 0) {
                    menu.pop(1);
                }

                // When an unlock is pending, the menu gets a new title and a single item, and the
                // method returns at once.
                if (GameCore.hasPendingUnlock()) {
                    menu.setTitle(107, 10);
                    menu.addItem(201, 258, 20489, 0);
                    return;
                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Field 3 of the first item names the flag to test. If it is unset, the menu is
                // unwound to depth 1, its action and focus are reset, and text 214 is shown
                // instead.
                if (!GameCore.hasFlagA(
                        menu.getItem(0)[3])) {
                    while (menu.getDepth() > 1) {
                        menu.pop(1);
                    }
                    menu.action = -1;
                    menu.focus =
                            0;
                    menu.addText(214, 4);
                    return;
                }
                break;
            case 17:

                // Setting 14 selects the slot, which offsets the title (15 + slot) and, when flag
                // B is set, the text (slot + 23). For example, slot 2 gives title 17 and text 25.
                byte currentSlot = HG.readSetting(14);
                menu.setTitle(101, 15 +
                        currentSlot);
                if (GameCore.hasFlagB(
                        currentSlot)) {
                    menu.addText(currentSlot + 23, 4);

                    // Only this branch keeps the action, with lastId as its argument; the other
                    // branch sets the action to -1.
                    menu.actionArg = menu.lastId;
                } else {
                    menu.addText(193, 4);

                    menu.action = -1;
                }
                break;
            case 18:
                // The offset is slot * 3 plus rank - 1, and rank 0 gives the same offset as rank
                // 1. For example, slot 2 at rank 3 gives 8, so the title is 39, the item text 157
                // and the item value 51.
                int rank = GameCore.currentPlayer.getUpgradeLevel(GameCore.selectedSlot);
                int offsetIndex = GameCore.selectedSlot * 3;
                if (rank != 0) {
                    offsetIndex += rank - 1;
                }
                menu.setTitle(101, 31 +
                        offsetIndex);
                menu.addItem(105, 149 +
                        offsetIndex, 0, 43 +
                        offsetIndex);
                menu.delayedAction = 4101;
                menu.delay = 2;
                break;
            case 21:
                HG.backupSettings();
                break;
            case 40:
                // Takes four characters starting at offset 6 of the embedded timestamp string and
                // puts "(c) " in front of them for item 0.
                stringBuffer =
                        new StringBuffer().append("(c) ").append(
                                "20-05-2009 17:02:56".substring(6, 6 + 4));
                menu.setItem(new int[]{102, 0, 0,
                        Strings.add(stringBuffer.toString()), 20},
                        0);
                // Item 3 shows the MIDlet-Version attribute, read from the application descriptor
                // through getAppProperty.
                menu.setItem(
                        new int[]{
                                102,
                                0,
                                0,
                                Strings.add(
                                        HG.instance.getAppProperty("MIDlet-Version")),
                        20}, 3);
                break;
            case 42:
                // A loaded level (levelIndex not -1) selects action 7. Otherwise action 2 is
                // chosen with the game mode as its argument, and modes 7 and 8 are passed as 2.
                if (GameCore.levelIndex != -1) {
                    menu.action = 7;
                } else {
                    int promptCode = GameCore.getMode();
                    switch (promptCode) {
                        case 7:
                        case 8:
                            promptCode = 2;
                        default:
                            break;
                    }

                    menu.action = 2;
                    menu.actionArg = promptCode;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Adjusts an item's size request or the menu's action by field id; fields not listed change
     * nothing.
     */
    public static void updateItem(MenuForm menu, int command, int field,
                                                  int[] itemReq, boolean isCurr) {

        switch (field) {
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
                // For fields 206 to 211 only a pending action 4102 is cleared; other actions are
                // left alone.
                if (menu.action == 4102) {
                    menu.action = -1;
                }
                return;
            case 203:
                // itemReq[1] becomes one font line, plus one line per getLines entry when the item
                // is current. For example, 3 entries at font height 12 give 12 + 36 = 48.
                itemReq[1] = Draw.fontHeight(1);

                if (isCurr && (menu.getLines(command) != null)) {
                    itemReq[1] += menu.getLines(
                            command).length *
                            Draw.fontHeight(1);
                }
                return;
            case 205:
                return;
        }
    }

    /**
     * For command 204 it writes req[6] to the setting with id req[5] when req[7] is nonzero, and 0
     * otherwise. Every path returns false.
     */
    public static boolean applyValue(int command, int[] req) {
        switch (command) {
            case 204:
                HG.writeSetting(req[5],
                        req[7] != 0 ? req[6] : 0);
                break;
            default:

        }
        return false;
    }


    /**
     * Returns whether a state-3 or state-4 input was consumed. Any other state changes nothing and
     * returns false.
     */
    public static boolean handleInput(MenuForm menu, int command, int[] req, int state) {
        boolean consumed = false;


        switch (command) {
            case 206:
                switch (state) {
                    case 3:
                        // For command 206, req[4] and req[5] are the events queued for states 3
                        // and 4. A value of -1 means no event, and the input is then not consumed.
                        if (req[4] != -1) {
                            menu.queueEvent(req[4], -1, false);
                            consumed = true;
                        }
                        break;
                    case 4:
                        if (req[5] != -1) {
                            menu.queueEvent(req[5], -1, false);
                            consumed = true;
                        }
                        break;
                }
                return consumed;

            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
                switch (state) {
                    case 3:
                    case 4:
                        consumed = true;
                    default:
                        break;
                }

                // step the setting down or up, clamped to the item's bounds
                if (state == 3) {
                    // Example: a setting of 5 with step req[7] = 2 and minimum req[3] = 4 gives 3,
                    // which is clamped to 4. req[5] mirrors the stored value.
                    int value = HG.readSetting(req[6]) - req[7];
                    if (value < req[3]) {
                        value = req[3];
                    }
                    req[5] = value;
                    HG.writeSetting(req[6], value);
                    MenuForm.onSettingsChanged();
                } else if (state == 4) {
                    // The upper bound is req[4]. For example, a setting of 9 with step 2 and
                    // maximum 10 stores 10.
                    int value = HG.readSetting(req[6]) + req[7];
                    if (value > req[4]) {
                        value = req[4];
                    }
                    req[5] = value;
                    HG.writeSetting(req[6], value);
                    MenuForm.onSettingsChanged();
                }

                // Only command 211 refreshes the menu after a consumed change.
                if (command == 211 && consumed) {
                    menu.refresh(false);
                }
                break;
            default:
                break;

        }
        return consumed;
    }
}
