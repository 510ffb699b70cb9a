// Stand-in for the host platform (not the real one): how a distributed transaction runs its calls.
package kd.bos.kdtx.sdk.constant;

public enum GlobalSessionType {
    DEFAULT, COMBINATION
}
