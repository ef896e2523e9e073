/* Stand-in of the host platform's ConfirmTypes, written from what this project calls. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
