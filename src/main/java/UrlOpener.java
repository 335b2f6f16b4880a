/**
 * Asks the platform to open a non-empty URL, ignoring failures, then always sends command 4100.
 */
public final class UrlOpener {
    public static void openUrl(String url) {
        if (url != null && url.length() > 0) {
            try {
                HG.instance.platformRequest(url);
            } catch (Exception e) {
                // Ignore
            }
        }
        HG.handleCommand(4100, 0);
    }

}
