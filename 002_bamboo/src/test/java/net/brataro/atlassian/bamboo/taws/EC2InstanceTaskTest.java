package net.brataro.atlassian.bamboo.taws;

import static net.brataro.atlassian.bamboo.taws.EC2Jobs.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.host.TaskRun;

public class EC2InstanceTaskTest {
    private static final String TASK = "aws.ec2.instance";
    private static final Map<String, String> CREATE_FORM = Map.of("forceStop", "false", "ignoreEmptyResourceFilterResult", "false");

    private static TaskRun run(String action, String... pairs) throws Exception {
        return EC2Jobs.run(TASK, TawsTestHost.fields(CREATE_FORM, action, pairs));
    }

    @Test
    public void stopInstances() throws Exception {
        String instances = EC2Jobs.stack("stop");
        EC2Jobs.assertLicenceRefusal(TASK, TawsTestHost.fields(CREATE_FORM, "Stop", "filterJson", instances));
        TaskRun run = run("Stop", "filterJson", instances, "forceStop", "true");
        assertEquals(TaskState.SUCCESS, run.getState());
        String instanceId = EC2Jobs.physicalId("stop", "Web");
        assertTrue(log(run).contains("Stopping 1 instances (force: true, hibernate: false):\n... instance '" + instanceId + "': running -> stopped"));
        assertEquals("stopped", run.getLocalVariables().get("custom.aws.ec2.instance.resources." + instanceId + ".State"));
        assertEquals("stop-web", run.getLocalVariables().get("custom.aws.ec2.instance.first.tags.Name"));
    }

    @Test
    public void startInstances() throws Exception {
        EC2Jobs.stack("start");
        String instanceId = EC2Jobs.physicalId("start", "Web");
        run("Stop", "instanceId", instanceId);
        TaskRun run = run("Start", "instanceId", instanceId);
        assertEquals(TaskState.SUCCESS, run.getState());
        assertTrue(log(run).contains("... instance '" + instanceId + "': stopped -> running\n... instances transitioned (running: 1)."));
        assertEquals("running", run.getLocalVariables().get("custom.aws.ec2.instance.first.State"));
    }

    @Test
    public void rebootInstances() throws Exception {
        String instances = EC2Jobs.stack("reboot");
        TaskRun run = run("Reboot", "filterJson", instances);
        assertEquals(TaskState.SUCCESS, run.getState());
        assertTrue(log(run).contains("... rebooting instance '" + EC2Jobs.physicalId("reboot", "Web") + "' ..."));
        run("Stop", "filterJson", instances);
        TaskRun stopped = run("Reboot", "filterJson", instances);
        assertEquals(TaskState.ERROR, stopped.getState());
        assertTrue(log(stopped).contains("error Instance request rejected by AWS!"));
    }

    @Test
    public void emptyAndMalformedSelections() throws Exception {
        assertEquals(List.of("Please enter a valid instance ID."), run("Start", "instanceId", "web").getErrors().get("instanceId"));
        assertEquals(List.of("Please enter a valid instance ID or filter JSON."), run("Start").getErrors().get("filterJson"));
        String nothing = "[{\"Name\":\"tag:Name\",\"Values\":[\"nothing\"]}]";
        assertEquals(TaskState.ERROR, run("Start", "filterJson", nothing).getState());
        assertEquals(TaskState.SUCCESS, run("Start", "filterJson", nothing, "ignoreEmptyResourceFilterResult", "true").getState());
    }
}
