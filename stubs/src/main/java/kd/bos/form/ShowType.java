/* Stand-in of the host platform's ShowType, written from what this project calls. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
