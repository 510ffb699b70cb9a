// Stand-in for the host platform (not the real one): the type of an entity or an entry.
// Its properties are the fields the data declares; a reference property names the entity it
// points at, an entry property holds the entry's own type.
package kd.bos.dataentity.metadata.dynamicobject;

import host.Store;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String caption;
    private final DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private boolean plain;

    public DynamicObjectType(String name, DynamicObjectType parent) {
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

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String key) {
        return properties.get(key);
    }

    /** The property of this type or of one of its entries, by key; null when unknown. */
    public IDataEntityProperty findProperty(String key) {
        DynamicProperty p = properties.get(key);
        if (p != null) {
            return p;
        }
        for (DynamicProperty e : properties.values()) {
            IDataEntityProperty inEntry = e.getEntryType() == null ? null : e.getEntryType().findProperty(key);
            if (inEntry != null) {
                return inEntry;
            }
        }
        return null;
    }

    /** Declares a property (a plain field) unless it is there already. */
    public DynamicProperty declare(String key) {
        DynamicProperty p = properties.get(key);
        if (p == null) {
            p = new DynamicProperty(key, this);
            if (!plain) {
                Store.get().describe(this, p);
            }
            properties.put(key, p);
        }
        return p;
    }

    /** Declares an entry property and gives its row type. */
    public DynamicObjectType declareEntry(String key) {
        DynamicProperty p = declare(key);
        if (p.getEntryType() == null) {
            p.setEntryType(new DynamicObjectType(key, this));
            p.getEntryType().setCaption(p.getDisplayName().getLocaleValue());
        }
        return p.getEntryType();
    }

    /** A type whose values stay as they are given (query rows: references read as ids). */
    public void setPlain(boolean plain) {
        this.plain = plain;
    }

    /** The property's path from the main entity down, such as billentry.material. */
    public String path(String key) {
        return parent == null ? key : parent.path(name + "." + key);
    }

    public DynamicObjectType getRoot() {
        return parent == null ? this : parent.getRoot();
    }

    public boolean isEntry(String key) {
        DynamicProperty p = properties.get(key);
        return p != null && p.getEntryType() != null;
    }
}
