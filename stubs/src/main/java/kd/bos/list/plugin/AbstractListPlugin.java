/* Stand-in of the host platform's AbstractListPlugin, written from what this project calls: the events a list fires, empty here. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
