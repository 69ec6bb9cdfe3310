/* Small working replacement for the update-check library, under the names its caller uses (no registry serves it): called members only. */
package e.c.b.a.j;

/** The update that the store offers. */
public class b {
    private final String latestVersion;

    public b(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String a() {
        return latestVersion;
    }
}
