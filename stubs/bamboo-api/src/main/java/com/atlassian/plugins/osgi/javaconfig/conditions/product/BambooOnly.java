// Stand-in for Bamboo's API (Atlassian OSGi Java config).
package com.atlassian.plugins.osgi.javaconfig.conditions.product;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.ClassUtils;

public class BambooOnly implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return ClassUtils.isPresent("com.atlassian.bamboo.task.TaskManager", context.getClassLoader());
    }
}
