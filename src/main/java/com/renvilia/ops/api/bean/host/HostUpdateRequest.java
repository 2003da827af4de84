/*
 * Carries the single enabled flag for a host update, with a getter, a setter and a chaining
 * with-method.
 */
package com.renvilia.ops.api.bean.host;

import com.renvilia.suite.action.Validator;

/**
 * Enables or disables a {@link Host}
 */
public class HostUpdateRequest {

    /**
     * A Boolean wrapper rather than a boolean, so an unset flag reads as null instead of false;
     * the annotation marks it as required.
     */
    @Validator.FieldProperty(displayName = "enabled", required = true)
    private Boolean enabled;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public HostUpdateRequest withEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public String toString() {
        return "HostUpdateRequest [" + "enabled=" + enabled + "]";
    }
}
