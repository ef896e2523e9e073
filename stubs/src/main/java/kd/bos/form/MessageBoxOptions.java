/* Stand-in of the host platform's MessageBoxOptions, written from what this project calls. */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
