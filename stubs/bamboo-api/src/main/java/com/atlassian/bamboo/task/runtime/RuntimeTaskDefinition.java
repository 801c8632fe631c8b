// Stand-in for Bamboo's API.
package com.atlassian.bamboo.task.runtime;

import com.atlassian.bamboo.serialization.WhitelistedSerializable;
import com.atlassian.bamboo.task.TaskDefinition;

import java.util.Map;

public interface RuntimeTaskDefinition extends TaskDefinition {
    Map<String, WhitelistedSerializable> getRuntimeData();
}
