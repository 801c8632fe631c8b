package net.brataro.atlassian.bamboo.taws;

import static net.brataro.atlassian.bamboo.taws.EC2Jobs.ec2;
import static net.brataro.atlassian.bamboo.taws.EC2Jobs.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;

import software.amazon.awssdk.services.cloudformation.model.ChangeSetNotFoundException;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import standin.host.TaskRun;

public class CloudFormationStackTaskTest {
    private static final String TASK = "aws.cloudformation.stack";
    private static final Map<String, String> CREATE_FORM = Map.of("ignoreNoOpUpdateExceptionCreate", "true",
            "ignoreNoOpUpdateExceptionUpdate", "true", "templateSource", "URL", "templateSourceOnUpdate", "URL",
            "stackPolicySource", "URL", "stackPolicyDuringUpdateSource", "URL", "onFailureOption", "ROLLBACK",
            "changeSetType", "CREATE_OR_UPDATE", "ignoreNoopCreateChangeSetFailure", "false");
    private static final String TEMPLATE = "{\"Description\":\"app disk\",\"Parameters\":{\"Size\":{\"Type\":\"Number\",\"Default\":\"10\"}},"
            + "\"Resources\":{\"Disk\":{\"Type\":\"AWS::EC2::Volume\",\"Properties\":{\"Size\":{\"Ref\":\"Size\"}}}},"
            + "\"Outputs\":{\"DiskId\":{\"Value\":{\"Ref\":\"Disk\"}}}}";

    private static TaskRun run(String action, String... pairs) throws Exception {
        return EC2Jobs.run(TASK, TawsTestHost.fields(CREATE_FORM, action, pairs));
    }

    private static TaskRun create(String stack) throws Exception {
        return run("Create", "stackName", stack, "templateSource", "BODY", "templateBody", TEMPLATE);
    }

    private static String[] update(String stack, String size, String... more) {
        return Stream.concat(Stream.of("stackNameOrId", stack, "templateSourceOnUpdate", "BODY", "templateBodyOnUpdate", TEMPLATE,
                "templateParametersJson", "[{\"ParameterKey\":\"Size\",\"ParameterValue\":\"" + size + "\"}]"), Stream.of(more)).toArray(String[]::new);
    }

    private static TaskRun createChangeSet(String stack, String changeSet, String size, String... more) throws Exception {
        return run("CreateChangeSet", update(stack, size, Stream.concat(Stream.of("changeSetName", changeSet), Stream.of(more)).toArray(String[]::new)));
    }

    private static int volumeSize(String volumeId) {
        return ec2().describeVolumes(b -> b.volumeIds(volumeId)).volumes().get(0).size();
    }

    @Test
    public void validateTemplate() throws Exception {
        EC2Jobs.assertLicenceRefusal(TASK, TawsTestHost.fields(CREATE_FORM, "Validate", "templateURL", "https://templates.s3.amazonaws.com/app.json"));
        TaskRun run = run("Validate", "templateSource", "BODY", "templateBody", TEMPLATE);
        assertEquals(TaskState.SUCCESS, run.getState());
        assertTrue(log(run).contains("... template is valid (description: app disk)\n... parameter 'Size' (default: 10)"));
        TaskRun iam = run("Validate", "templateSource", "BODY", "templateBody", "{\"Resources\":{\"Role\":{\"Type\":\"AWS::IAM::Role\"}}}");
        assertTrue(log(iam).contains("... requires capabilities [CAPABILITY_IAM]: The following resource(s) require capabilities: [AWS::IAM::Role]"));
    }

    @Test
    public void createStack() throws Exception {
        TaskRun run = run("Create", "stackName", "cfn1", "templateSource", "BODY", "templateBody", TEMPLATE,
                "templateParametersJson", "[{\"ParameterKey\":\"Size\",\"ParameterValue\":\"20\"}]", "roleArn", "arn:aws:iam::123456789012:role/cfn_deploy.ci");
        assertEquals(TaskState.SUCCESS, run.getState());
        Map<String, String> variables = run.getLocalVariables();
        assertEquals("CREATE_COMPLETE", variables.get("custom.aws.cloudformation.stack.first.StackStatus"));
        String volumeId = variables.get("custom.aws.cloudformation.stack.resources.cfn1.outputs.DiskId");
        assertEquals(volumeId, variables.get("custom.aws.cloudformation.stack.first.resources.Disk"));
        assertEquals(20, volumeSize(volumeId));
    }

    @Test
    public void updateStack() throws Exception {
        create("cfn2");
        TaskRun run = run("Update", update("cfn2", "30"));
        assertEquals(TaskState.SUCCESS, run.getState());
        assertEquals("UPDATE_COMPLETE", run.getLocalVariables().get("custom.aws.cloudformation.stack.first.StackStatus"));
        assertEquals(30, volumeSize(run.getLocalVariables().get("custom.aws.cloudformation.stack.first.outputs.DiskId")));
        TaskRun again = run("Update", update("cfn2", "30"));
        assertEquals(TaskState.SUCCESS, again.getState());
        assertTrue(log(again).contains("... ignoring 'No updates are to be performed.' for stack 'cfn2' ..."));
        assertEquals(TaskState.ERROR, run("Update", update("cfn2", "30", "ignoreNoOpUpdateExceptionUpdate", "false")).getState());
    }

    @Test
    public void deleteStack() throws Exception {
        String volumeId = create("cfn3").getLocalVariables().get("custom.aws.cloudformation.stack.first.outputs.DiskId");
        TaskRun run = run("Delete", "stackNameOrId", "cfn3");
        assertEquals(TaskState.SUCCESS, run.getState());
        assertEquals("DELETE_COMPLETE", run.getLocalVariables().get("custom.aws.cloudformation.stack.first.StackStatus"));
        assertThrows(Ec2Exception.class, () -> volumeSize(volumeId));
        assertEquals(TaskState.ERROR, run("Delete", "stackNameOrId", "cfn3").getState());
        assertTrue(log(run("Delete", "stackNameOrId", "cfn3", "doNotFailIfNotExists", "true"))
                .contains("Stack 'cfn3' does not exist, skipping delete to prevent task failure."));
    }

    @Test
    public void createChangeSet() throws Exception {
        TaskRun run = createChangeSet("cfn5", "first", "10");
        assertEquals(TaskState.SUCCESS, run.getState());
        assertTrue(log(run).contains("Creating change set 'first' of type 'CREATE' for stack 'cfn5':"));
        assertTrue(log(run).contains("... change: Add 'Disk' (AWS::EC2::Volume), replacement: null"));
        assertEquals("AVAILABLE", run.getLocalVariables().get("custom.aws.cloudformation.changeset.first.ExecutionStatus"));
    }

    @Test
    public void executeChangeSet() throws Exception {
        create("cfn6");
        createChangeSet("cfn6", "grow", "40");
        TaskRun run = run("ExecuteChangeSet", "changeSetNameOrArn", "grow", "stackNameOrIdWithChangeSetName", "cfn6");
        assertEquals(TaskState.SUCCESS, run.getState());
        assertEquals("UPDATE_COMPLETE", run.getLocalVariables().get("custom.aws.cloudformation.stack.first.StackStatus"));
        assertEquals(40, volumeSize(run.getLocalVariables().get("custom.aws.cloudformation.stack.first.outputs.DiskId")));
    }

    @Test
    public void deleteChangeSet() throws Exception {
        create("cfn7");
        String arn = createChangeSet("cfn7", "drop", "50").getLocalVariables().get("custom.aws.cloudformation.changeset.first.ChangeSetId");
        TaskRun run = run("DeleteChangeSet", "changeSetNameOrArn", arn);
        assertEquals(TaskState.SUCCESS, run.getState());
        assertTrue(log(run).contains("... deleted change set '" + arn + "'."));
        assertThrows(ChangeSetNotFoundException.class, () -> EC2Jobs.cloudFormation().describeChangeSet(b -> b.changeSetName(arn)));
    }

    @Test
    public void failuresTheTaskReports() throws Exception {
        assertEquals(List.of("Please enter a valid stack name."), run("Create", "stackName", "1st", "templateBody", TEMPLATE).getErrors().get("stackName"));
        TaskRun rolledBack = run("Create", "stackName", "broken", "templateSource", "BODY",
                "templateBody", "{\"Resources\":{\"Web\":{\"Type\":\"AWS::EC2::Instance\"}}}");
        assertEquals(TaskState.FAILED, rolledBack.getState());
        assertTrue(log(rolledBack).contains("error Stack 'broken' ended in status 'ROLLBACK_COMPLETE': The following resource(s) failed to create: [Web]."));
        TaskRun noCapability = run("Create", "stackName", "iam", "templateSource", "BODY", "templateBody", "{\"Resources\":{\"Role\":{\"Type\":\"AWS::IAM::Role\"}}}");
        assertTrue(log(noCapability).contains("error CloudFormation request rejected by AWS!"));
        create("cfn8");
        assertEquals(TaskState.FAILED, createChangeSet("cfn8", "same", "10").getState());
        TaskRun noOp = createChangeSet("cfn8", "same2", "10", "ignoreNoopCreateChangeSetFailure", "true");
        assertEquals(TaskState.SUCCESS, noOp.getState());
        assertTrue(log(noOp).contains("... change set 'same2' contains no changes, succeeding anyway"));
    }
}
