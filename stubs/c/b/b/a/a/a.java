// Stand-in for the app maker's analytics SDK (obfuscated names): thrown when a log is sent before
// the SDK is initialized.
package c.b.b.a.a;

public class a extends RuntimeException {
    public a(String message) {
        super(message);
    }
}
