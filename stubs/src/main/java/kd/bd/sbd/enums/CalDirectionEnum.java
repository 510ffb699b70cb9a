// Stand-in for the base-data app (not the real one): the calculation direction of a material's
// shelf life, as a material's "caldirection" field holds it.
package kd.bd.sbd.enums;

public enum CalDirectionEnum {
    /** Production date and expiry date are each computed from the other. */
    CALBOTH("1"),
    /** The expiry date is computed from the production date. */
    CALENDDATE("2"),
    /** The production date is computed from the expiry date. */
    CALSTARTDATE("3"),
    /** Neither date is computed. */
    CALNONE("4");

    private final String value;

    CalDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
