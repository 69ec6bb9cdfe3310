/* Stand-in for the app store that the update check asks (the store is not rebuilt). */
package e.c.b.a;

/** Answers the installed version, so no update, unless a test's own call sets a latest version. */
public class StoreStandIn {
    private static String publishedVersion;

    public static void setLatestVersion(String version) {
        publishedVersion = version;
    }

    static String latestVersion(String installedVersion) {
        return publishedVersion != null ? publishedVersion : installedVersion;
    }
}
