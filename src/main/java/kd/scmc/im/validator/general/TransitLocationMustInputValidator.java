package kd.scmc.im.validator.general;

/**
 * 在途仓位必录性校验：调出单的调入仓库启用仓位管理时调入仓位必录，未启用时不允许录入
 * <p>
 * The location rule of LocationMustInputValidator on the transfer-out rows' in-transit fields.
 */
public class TransitLocationMustInputValidator extends LocationMustInputValidator {

    public TransitLocationMustInputValidator(String warehouse, String location) {
        super(warehouse, location);
    }
}
