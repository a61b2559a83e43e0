package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

/**
 * One input of a command and whether the command can go without it.
 */
class ParameterMapping {

    private final Parameter parameter;
    private final boolean mandatory;

    ParameterMapping(Parameter parameter, boolean mandatory) {
        this.parameter = parameter;
        this.mandatory = mandatory;
    }

    Parameter getParameter() {
        return parameter;
    }

    boolean isMandatory() {
        return mandatory;
    }
}
