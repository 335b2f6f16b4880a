/*
 * Paints the loading screens. paintScreen hands screens 0 to 3 to GameCore.paint and draws nothing
 * for other ids. drawProgress scales a 0 to 100 progress value into a bar, drawn either below a
 * centred splash image (type 0) or below a top frame (type 2). Any other type draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashRenderer {


    public static void paintScreen(final Graphics g) {

        switch (HG.getScreenId()) {
            case 0:
            case 1:
            case 2:
            case 3:
                GameCore.paint(g);
                break;
            default:
                break;
        }
    }

    /**
     * Returns 5 for mode 1 and 0 for any other mode; flag does not affect the result.
     */
    public static int getOffset(int flag, int mode) {
        int indent = 0;
        if (mode == 1) {
            indent = 5;
        }
        return indent;
    }

    public static void drawProgress(final Graphics g, final int type,
                                       final int progress) {
        // The bar is two thirds of the screen wide and centred. On a 240-pixel screen it is 160
        // wide at x 40, and progress 50 fills 80 pixels.
        final int barWidth = (Draw.screenWidth << 1) / 3;
        final int barX = (Draw.screenWidth - barWidth) / 2;
        int barEnd = 0;
        barEnd = (barWidth * progress) / 100;
        switch (type) {
            case 0: {
                Image slogan = HG.getSplashImage();
                Draw.fillScreen(g, 0xFFFFFF);
                g.drawImage(slogan, (Draw.screenWidth - slogan.getWidth()) / 2,
                        (Draw.screenHeight - slogan.getHeight()) / 2, 20);
                int barY = (
                        Draw.screenHeight + slogan.getHeight()) / 2 + 10;
                // blendColor is given progress out of 100 to mix white with 0x6989AF for both the
                // outline and the fill.
                g.setColor(Draw.blendColor(0xFFFFFF, 0x6989AF, progress, 100));
                // The outline starts 2 pixels above and to the left of the fill and encloses its
                // full width and its 5-pixel height.
                g.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
                g.fillRect(barX, barY, barEnd, 5);
                // If getting or drawing the caption fails, the exception is swallowed, so the
                // image and bar already drawn stay on screen.
                try {
                    String caption = Strings.get(236);
                    Draw.drawString(g, Draw.screenWidth / 2,
                            barY
                                    + 5
                                    + 5
                            , caption, 1, 17, 0, 0x6989AF, 0x6989AF);
                } catch (Exception e) {
                }
                break;
            }
            case 2: {
                Draw.fillScreen(g, Draw.color(9));
                Draw.drawImage(g, Draw.screenWidth / 2, 0, 0);

                int menuHeight = Draw.frameHeight(0);
                int workHeight = Draw.screenHeight - menuHeight;
                int lineHeight = Draw.fontHeight(1);
                // Centres the pair on the area below frame height 0. The bar sits a quarter line
                // above the middle plus 5 more pixels, and the caption a quarter line below.
                int barY = menuHeight +
                        (workHeight - (lineHeight / 2)) / 2 - 5;
                int captionY = menuHeight +
                        (workHeight + (lineHeight / 2)) / 2;
                int color = 0xffdd00;
                g.setColor(color);

                g.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
                g.fillRect(barX, barY, barEnd, 5);
                String text = Strings.get(236);
                Draw.drawString(g, Draw.screenWidth / 2,
                        captionY
                        , text, 1, 17, 0, color, color);
                break;
            }
        }
    }
}
