/* Stand-in of the host platform's OperationStatus, written from what this project calls. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
