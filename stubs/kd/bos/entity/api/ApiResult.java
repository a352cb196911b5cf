// Stand-in for the host platform (kd.bos): the answer of an import save.
package kd.bos.entity.api;

public class ApiResult {
}
