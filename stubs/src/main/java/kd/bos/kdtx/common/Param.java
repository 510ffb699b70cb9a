// Stand-in for the host platform (not the real one): the parameters of a distributed-transaction call.
package kd.bos.kdtx.common;

public interface Param {
}
