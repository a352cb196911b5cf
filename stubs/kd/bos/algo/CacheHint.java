// Stand-in for the host platform (kd.bos): options of a DataSet cache.
package kd.bos.algo;

public class CacheHint {
}
