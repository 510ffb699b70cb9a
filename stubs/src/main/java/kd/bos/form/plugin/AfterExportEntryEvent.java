// Stand-in for the host platform (not the real one): the export of an entry, as its plug-ins see
// it after the rows are gathered.
package kd.bos.form.plugin;

public class AfterExportEntryEvent {
    private String fileName;

    public AfterExportEntryEvent(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
