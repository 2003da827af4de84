/*
 * Wraps the list of templates returned together. The list reference is stored as given, and
 * getTemplates returns null until a list is set.
 */
package com.renvilia.ops.api.bean.notification;

import java.util.List;

/**
 * All templates
 */
public class TemplateListing {

    private List<Template> templates;

    public List<Template> getTemplates() {
        return templates;
    }

    public void setTemplates(List<Template> templates) {
        this.templates = templates;
    }

    public TemplateListing withTemplates(List<Template> templates) {
        this.templates = templates;
        return this;
    }

    @Override
    public String toString() {
        return "TemplateListing [" + "templates=" + templates + "]";
    }
}
