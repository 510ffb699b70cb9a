// Stand-in for the host platform (not the real one): whether a session joins or opens a transaction.
package kd.bos.kdtx.sdk.constant;

public enum Propagation {
    REQUIRED, REQUIRES_NEW
}
