// Stand-in for the host platform (not the real one): the operation's validators, to which a
// plug-in adds its own.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final DynamicObject[] dataEntities;
    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(DynamicObject[] dataEntities, List<AbstractValidator> validators) {
        this.dataEntities = dataEntities;
        this.validators = validators;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
