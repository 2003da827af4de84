/*
 * Carries form data for the parameter and host actions: parameter id, revision and new value for
 * parameter updates, and host name and requested active state for host changes.
 * Validator.FieldProperty annotations supply display names and length limits, and none of them
 * marks a field as required.
 */
package com.renvilia.ops.action.param;

import com.renvilia.suite.action.Validator;

import java.io.Serializable;

public class DashboardParameterBean implements Serializable {
    private static final long serialVersionUID = 1L;

    @Validator.FieldProperty(displayName="Parameter ID", maxLength=20,required=false)
    private Long mParameterId;

    @Validator.FieldProperty(displayName="Revision",maxLength=100,required=false)
    private Long mRevision;

    @Validator.FieldProperty(displayName="Value",maxLength=255,required=false)
    private String mValue;

    @Validator.FieldProperty(displayName="HostName",maxLength=255,required=false)
    private String mHostName;

    /**
     * Being a primitive boolean, this field reads as false when a request omits it, which the host
     * actions treat as a request to disable or pause the host.
     */
    @Validator.FieldProperty(displayName="HostActive",maxLength=255,required=false)
    private boolean mHostActive;

    /**
     * Has no validation annotation, unlike the other fields.
     */
    private String mCategory;

    public Long getParameterId() { return mParameterId; }

    public void setParameterId(Long parameterId) { mParameterId = parameterId; }

    public String getValue() { return mValue; }

    public void setValue(String value) { mValue = value; }

    public Long getRevision() { return mRevision; }

    public void setRevision(Long revision) { mRevision = revision; }

    public String getCategory() { return mCategory; }

    public void setCategory(String category) { mCategory = category; }

    public String getHostName() { return mHostName; }

    public void setHostName(String hostName) { mHostName = hostName; }

    public boolean isHostActive() { return mHostActive; }

    public void setHostActive(boolean hostActive) { mHostActive = hostActive; }

}
