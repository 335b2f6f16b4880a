/*
 * Holds the level sequence and the current level's hint as static state. nextLevel walks through
 * levelData and passes each entry to setupLevel, which rolls a hint type with its variant and
 * count. buildHint turns those values into hintText, and drawHint shows that text in a framed
 * panel at the bottom of the screen. setupLevel must set hintType, variant and count before
 * buildHint reads them, and it clears the cached textLayout so the next drawHint lays out the new
 * text. levelData must be assigned before any method that reads its length or entries is called.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;


public final class LevelHint {
    /**
     * Cached result of Draw.layoutText for hintText; null means drawHint must build it again.
     */
    static int[] textLayout;

    static int rows;
    /**
     * Zero-based position in levelData; getLevelNumber and the mode-1 text prefix both report it
     * plus one.
     */
    static int levelIndex;
    static int total;
    static byte[] levelData;
    static int hintType;
    static String hintText;
    static boolean highlighted;
    static int variant;
    static int count;

    public static int getRows() {
        return rows;
    }

    public static int getTotal() {
        return total;
    }

    public static int getDataLength() {
        return levelData.length;
    }

    public static int getLevelNumber() {
        return levelIndex + 1;
    }

    /**
     * Advances only while a later entry exists, so at the last index it returns false and changes
     * nothing. The pre-increment passes the new index's byte to setupLevel. With 10 entries, index
     * 8 moves to 9 and returns true, while index 9 returns false.
     */
    public static boolean nextLevel() {
        if (levelIndex < levelData.length - 1) {
            setupLevel(levelData[++levelIndex]);
            return true;
        }
        return false;
    }

    static void setupLevel(int levelValue) {
        variant = 0;
        count = 0;
        // pick a random slot whose level code matches; the slot encodes hint type and modifier
        int rand;
        // Retries until it draws a slot holding levelValue. From then on the slot index alone
        // decides the hint, so levelCodes is read as groups of five entries per hint type.
        do {
            rand = GameRandom.nextInt(LevelData.levelCodes.length);
        } while (LevelData.levelCodes[rand] !=
                levelValue);

        // Example: slot 17 gives hintType 3 and modificator 17 % 5 + 1 = 3. Because rand is an
        // array index, the modificator always lies between 1 and 5.
        hintType = rand / 5;
        int modificator = rand % 5 + 1;
        switch (hintType) {
            case 0:
                variant = 0;
                count
                        =
                        modificator;
                break;
            case 1:
                variant = 0;
                count = modificator;
                break;
            case 2:
                variant = 0;
                count = modificator;
                break;
            case 3:
                variant = modificator;
                count = 0;
                break;
            case 4:
                variant = modificator;
                count = 0;
                break;
            case 5:
                variant = modificator;
                count =
                        2;
                break;
            case 6:
                variant = 0;
                count = 7;
                break;
            case 7:
                // Modificators 4 and 5 map to fixed pairs that buildHint recognises by variant 12
                // and variant 3. Values 1 to 3 keep variant 15 and use the modificator as the
                // count.
                switch (modificator) {
                    case 4:
                        variant = 12;
                        count = 1;
                        break;
                    case 5:
                        variant = 3;
                        count = 1;
                        break;
                    default:
                        variant = 15;
                        count = modificator;
                        break;
                }
                break;
            case 8:
                variant = GameRandom.nextInt(4);
                // Example: modificator 2 and a random draw of 4 give 4 + 3 + 4 = 11.
                count = GameRandom.nextInt(5) + 3 + (modificator << 1);
                break;
            case 9:
                variant = GameRandom.nextInt(4);
                count = 0;
                break;
            case 10:
                // The modificator becomes the number of cells to trigger. Modificator 4 with a
                // draw of 2 gives 2 * 4 + 3 = 11 passes of the loop below.
                modificator = GameRandom.nextInt(3) * modificator + 3;
                while (--modificator >= 0) {
                    int randRow;
                    int randCol;
                    short[] cell;
                    // look for a cell whose state field is still empty
                    do {
                        randRow = GameRandom.nextInt(6);
                        randCol = GameRandom.nextInt(6);
                        cell = GameCore.getCell(randRow, randCol);
                    } while (cell[8] != 0);
                    GameCore.triggerCell(cell);

                }
                break;
            case 11:
                count = modificator;
                variant = GameRandom.nextInt(4);
                break;
            case 12:
                variant = 0;
                count = GameRandom.nextInt(3) * modificator + 5;
                break;
        }
        // Clears the flag and rebuilds the text before nulling textLayout, so the next drawHint
        // lays out the fresh hintText without the highlight overrides.
        highlighted = false;
        buildHint();
        textLayout = null;
    }

    /**
     * Chooses a string index from hintType, using variant or count to pick among neighbouring
     * indices. It fills the count placeholder where the string needs one and formats the result
     * into hintText. It reads only static fields, so calling it again regenerates the same text.
     */
    public static void buildHint() {
        Hashtable tempTable = new Hashtable();
        int stringIndex = -1;
        switch (hintType) {
            case 0:
                stringIndex = count > 1 ?
                        61 : 60;
                tempTable.put("count", Integer.toString(count));
                break;
            case 1:
                stringIndex = count
                        > 1 ? 63 : 62;
                tempTable.put("count", Integer.toString(count));
                break;
            case 2:
                stringIndex = count > 1 ?
                        65 : 64;
                tempTable.put("count", Integer.toString(count));
                break;
            case 3:
                stringIndex = 67;
                tempTable.put("count", Integer.toString(variant));
                break;
            case 4:
                stringIndex = 66;
                tempTable.put("count", Integer.toString(variant));
                break;
            case 5:
                stringIndex = 71;
                tempTable.put("count", Integer.toString(variant));
                break;
            case 6:
                // setupLevel always stores count 7 for this type, which gives 71 + 7 = 78, the
                // same index as the zero case.
                stringIndex = count == 0
                        ? 78 : 71 + count;
                break;
            case 7:
                tempTable.put("count", Integer.toString(count));
                switch (variant) {
                    case 12:
                        stringIndex = 69;
                        break;
                    case 3:
                        stringIndex = 70;
                        break;
                    default:
                        stringIndex = count > 1 ? 84
                                : 68;
                        break;
                }
                break;
            case 8:
                // Each variant owns two adjacent indices, and the second is used when count is 1.
                // For example, variant 2 gives 89, or 90 when count is 1.
                stringIndex = 85 + (variant
                        << 1);
                if (count == 1) {
                    stringIndex++;
                }
                tempTable.put("count", Integer.toString(count));
                break;
            case 9:
                stringIndex = 79 + variant;
                break;
            case 10:
                stringIndex = 83;
                break;
            case 11:
                stringIndex = 93 + variant;
                tempTable.put("count", Integer.toString(count));
                break;
            case 12:
                stringIndex = 97;
                tempTable.put("count", Integer.toString(count));
                break;
        }
        StringBuffer buffer = new StringBuffer();
        // In mode 1 the level position is put in front of the hint. For example, levelIndex 2 with
        // 10 entries gives "3/10: ".
        if (GameCore.getMode()
                == 1) {
            buffer.append(levelIndex + 1).append('/').append(levelData.length).append(':').append(' ');
        }
        hintText = Strings.format(buffer.append(Strings.get(stringIndex)).toString(),
                tempTable);
    }

    /**
     * The frame spans the width minus a margin on each side and is 1.5 lines tall.
     */
    public static void drawHint(Graphics graphics) {
        // Example: frame widths 4 and 3 give a margin of 8, so a 240-pixel screen yields a
        // 224-pixel panel.
        int margin = Draw.frameWidth(11) + Draw.frameWidth(8) + 1;
        int panelWidth = Draw.screenWidth - (margin << 1);
        int panelHeight = (Draw.fontHeight(1) * 3) / 2;
        Draw.drawFrame(graphics, margin,
                Draw.screenHeight - panelHeight, panelWidth, panelHeight,
                11, 28, -1);

        // The layout is computed once per hintText and reused every frame until setupLevel clears
        // it.
        if (textLayout == null) {
            textLayout =
                    Draw.layoutText(null, hintText, 1, margin, Draw.screenHeight - panelHeight, panelWidth, panelHeight,
                            20, 1, 0xffffff, 0x000000);
        }
        // The override is written into the cached layout, so it stays in effect until the layout
        // is rebuilt, even if highlighted later becomes false.
        if (highlighted) {
            textLayout[10] = 0xff00;
            textLayout[11] = 0x4000;
        }
        Draw.drawText(graphics, textLayout,
                hintText, 1);

        Draw.resetClip(graphics);
    }

}
