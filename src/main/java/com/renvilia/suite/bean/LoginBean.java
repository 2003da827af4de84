package com.renvilia.suite.bean;

import com.renvilia.jdk.util.StringUtil;
import com.renvilia.suite.action.Validator;
import com.renvilia.suite.security.User;

/**
 * UI login bean, holding the login form data.
 */
public class LoginBean {

    /**
     * User name is mandatory and limited to 500 characters.
     */
    @Validator.FieldProperty(displayName = "User name", maxLength = 500, required = true)
    private String mUser;

    /**
     * Password may be left empty, but it is still limited to 500 characters.
     */
    @Validator.FieldProperty(displayName = "Password", maxLength = 500, required = false)
    private String mPassword;

    /**
     * Transient keeps this flag out of Java serialization.
     */
    private transient boolean mAjax;

    private boolean mRememberMe;

    /**
     * User password, with null masked.
     */
    public String getPassword() {
        return StringUtil.maskNullString(mPassword);
    }

    /**
     * Sets the user password.
     */
    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * User name, with null masked.
     */
    public String getUser() {
        return StringUtil.maskNullString(mUser);
    }

    /**
     * Sets the user name.
     */
    public void setUser(String user) {
        mUser = user;
    }

    /**
     * Translates the bean data into the representative business object.
     * @return a User populated with the bean data.
     */
    public User getBusinessObject() {
        // Only the user name goes into the User; the password and remember-me flag are not carried
        // over.
        return new User(getUser());
    }

    public boolean isRememberMe() {
        return mRememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        mRememberMe = rememberMe;
    }
}
