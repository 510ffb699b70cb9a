// Stand-in for the host platform (not the real one): a form's plug-in on the export of an entry.
package kd.bos.form.plugin;

public interface IExportEntryPlugin {
    /** After the entry's rows are gathered, before the file is written: the name may change. */
    default void afterExportEntry(AfterExportEntryEvent args) {
    }
}
