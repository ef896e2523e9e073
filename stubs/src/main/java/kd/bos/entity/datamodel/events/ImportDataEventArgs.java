/* Stand-in of the host platform's ImportDataEventArgs, written from what this project calls. */
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs {

    private final Object sourceData;

    public ImportDataEventArgs(Object sourceData) {
        this.sourceData = sourceData;
    }

    public Object getSourceData() {
        return sourceData;
    }
}
