/* Stand-in of the host platform's IOperateInfo, written from what this project calls. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
