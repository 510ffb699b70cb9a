// Stand-in for the host platform (not the real one): opens transaction scopes.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }
}
