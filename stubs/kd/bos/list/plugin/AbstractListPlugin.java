// Stand-in for the host platform (kd.bos): the base of a list plug-in.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void addItemClickListeners(String... keys) {
    }
}
