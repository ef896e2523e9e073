/* Stand-in of the host platform's MessageBoxResult, written from what this project calls. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
