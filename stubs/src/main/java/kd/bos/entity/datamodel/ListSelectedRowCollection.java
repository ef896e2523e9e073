/* Stand-in of the host platform's ListSelectedRowCollection, written from what this project calls. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;
}
