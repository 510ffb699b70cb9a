// Stand-in for the base-data app (not the real one): the conversion direction between a
// material's inventory unit and its auxiliary unit, as a material's "unitconvertdir" holds it.
package kd.bd.sbd.enums;

public enum UnitConvertDirEnum {
    /** The auxiliary quantity follows the inventory quantity while it is empty. */
    UINV_U2ND("A"),
    /** Both quantities follow each other. */
    UINVANDU2ND("B");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
