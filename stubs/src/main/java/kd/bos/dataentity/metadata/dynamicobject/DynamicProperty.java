// Stand-in for the host platform (not the real one): one declared property of a type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType parent;
    private String caption;
    private String refEntity;
    private DynamicObjectType entryType;

    public DynamicProperty(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The entity a base-data property refers to, or null for a plain field. */
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }
}
