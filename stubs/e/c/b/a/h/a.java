/* Small working replacement for the update-check library, under the names its caller uses (no registry serves it): called members only. */
package e.c.b.a.h;

/** What stopped the update check. */
public class a extends Exception {

    public a(String message) {
        super(message);
    }
}
