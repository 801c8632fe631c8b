// Stand-in for Bamboo's API.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.i18n.I18nBean;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTaskConfigurator implements TaskConfigurator {
    protected TaskConfiguratorHelper taskConfiguratorHelper;
    protected BambooAuthenticationContext bambooAuthenticationContext;

    @Override
    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition) {
        return new HashMap<>();
    }

    @Override
    public void populateContextForCreate(Map<String, Object> context) {
    }

    @Override
    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition) {
    }

    @Override
    public void validate(ActionParametersMap params, ErrorCollection errorCollection) {
    }

    protected I18nBean getI18nBean() {
        return bambooAuthenticationContext.getI18NBean();
    }

    public void setTaskConfiguratorHelper(TaskConfiguratorHelper taskConfiguratorHelper) {
        this.taskConfiguratorHelper = taskConfiguratorHelper;
    }

    public void setBambooAuthenticationContext(BambooAuthenticationContext bambooAuthenticationContext) {
        this.bambooAuthenticationContext = bambooAuthenticationContext;
    }
}
