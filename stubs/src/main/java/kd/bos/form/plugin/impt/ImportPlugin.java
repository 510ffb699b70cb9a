// Stand-in for the host platform (not the real one): the base of an import plug-in. The host
// reads the file into bills, calls beforeSave on them all, turns the bills the logger did not
// fail into data entities and saves them with the form's save operation.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public abstract class ImportPlugin {
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
