package net.brataro.atlassian.bamboo.taws;

import static net.brataro.atlassian.bamboo.taws.EC2Jobs.ec2;
import static net.brataro.atlassian.bamboo.taws.EC2Jobs.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.task.TaskState;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Snapshot;
import standin.host.TaskRun;

public class EBSSnapshotTaskTest {
    private static final String TASK = "aws.ebs.snapshot";
    private static final Map<String, String> CREATE_FORM = Map.of("backupSet", "default", "backupRetention", "1",
            "ignoreEmptyResourceFilterResult", "false");

    private static TaskRun run(String action, String... pairs) throws Exception {
        return EC2Jobs.run(TASK, TawsTestHost.fields(CREATE_FORM, action, pairs));
    }

    private static List<Snapshot> backupSet(String volumeId, String backupSet) {
        return ec2().describeSnapshots(b -> b.ownerIds("self").filters(Filter.builder().name("volume-id").values(volumeId).build(),
                Filter.builder().name("tag:Backup Policy").values(backupSet).build())).snapshots();
    }

    @Test
    public void createSnapshots() throws Exception {
        String volumes = EC2Jobs.stack("ebs1");
        EC2Jobs.assertLicenceRefusal(TASK, TawsTestHost.fields(CREATE_FORM, "CreateStandard", "filterJson", volumes));
        TaskRun run = run("CreateStandard", "filterJson", volumes, "snapshotDescription", "nightly of ${brataro.aws.volumeId}",
                "snapshotTags", "[{\"Key\":\"kind\",\"Value\":\"nightly\"}]");
        assertEquals(TaskState.SUCCESS, run.getState());
        String volumeId = EC2Jobs.physicalId("ebs1", "Data");
        assertEquals("nightly of " + volumeId, run.getLocalVariables().get("custom.aws.ec2.snapshot.first.Description"));
        assertEquals("nightly", run.getLocalVariables().get("custom.aws.ec2.snapshot.first.tags.kind"));
        assertEquals("completed", run.getLocalVariables().get("custom.aws.ec2.snapshot.first.State"));
    }

    @Test
    public void deleteSnapshots() throws Exception {
        EC2Jobs.stack("ebs2");
        String snapshotId = ec2().createSnapshot(b -> b.volumeId(EC2Jobs.physicalId("ebs2", "Data"))).snapshotId();
        TaskRun run = run("DeleteStandard", "snapshotId", snapshotId);
        assertEquals(TaskState.SUCCESS, run.getState());
        assertTrue(log(run).contains("Deleting 1 snapshots:\n... deleting snapshot '" + snapshotId + "' ..."));
        assertEquals(0, ec2().describeSnapshots(b -> b.filters(Filter.builder().name("snapshot-id").values(snapshotId).build())).snapshots().size());
    }

    @Test
    public void growBackupSet() throws Exception {
        String volumes = EC2Jobs.stack("ebs3");
        TaskRun run = run("Create", "filterJson", volumes, "backupSet", "daily");
        assertEquals(TaskState.SUCCESS, run.getState());
        Snapshot snapshot = backupSet(EC2Jobs.physicalId("ebs3", "Data"), "daily").get(0);
        assertEquals("Created by Bamboo EBS Snapshot Task from " + snapshot.volumeId(), snapshot.description());
        assertTrue(snapshot.tags().get(0).value().startsWith("ebs3-data."));
    }

    @Test
    public void pruneBackupSet() throws Exception {
        String volumes = EC2Jobs.stack("ebs4");
        run("Create", "filterJson", volumes, "backupSet", "weekly");
        run("Create", "filterJson", volumes, "backupSet", "weekly");
        TaskRun run = run("Delete", "filterJson", volumes, "backupSet", "weekly", "backupRetention", "1");
        assertEquals(TaskState.SUCCESS, run.getState());
        assertTrue(log(run).contains("(2 available, retaining 1):"));
        assertEquals(1, backupSet(EC2Jobs.physicalId("ebs4", "Data"), "weekly").size());
    }

    @Test
    public void backupGrowsThenPrunes() throws Exception {
        String volumes = EC2Jobs.stack("ebs5");
        run("Backup", "filterJson", volumes, "backupSet", "monthly", "backupRetention", "1");
        TaskRun run = run("Backup", "filterJson", volumes, "backupSet", "monthly", "backupRetention", "1");
        assertEquals(TaskState.SUCCESS, run.getState());
        List<Snapshot> kept = backupSet(EC2Jobs.physicalId("ebs5", "Data"), "monthly");
        assertEquals(1, kept.size());
        assertEquals(run.getLocalVariables().get("custom.aws.ec2.snapshot.first.SnapshotId"), kept.get(0).snapshotId());
    }

    @Test
    public void emptyAndMalformedSelections() throws Exception {
        TaskRun neither = run("CreateStandard");
        assertEquals(List.of("Please enter a valid volume ID or filter JSON."), neither.getErrors().get("resourceId"));
        assertEquals(List.of("Please enter a valid backup retention."),
                run("Delete", "resourceId", "vol-0123", "backupRetention", "0").getErrors().get("backupRetention"));
        String nothing = "[{\"Name\":\"tag:Name\",\"Values\":[\"nothing\"]}]";
        TaskRun failed = run("CreateStandard", "filterJson", nothing);
        assertEquals(TaskState.ERROR, failed.getState());
        assertTrue(log(failed).contains("Found '0' volumes matching the filter criteria\nerror "));
        assertEquals(TaskState.SUCCESS, run("CreateStandard", "filterJson", nothing, "ignoreEmptyResourceFilterResult", "true").getState());
        TaskRun unknown = run("CreateStandard", "resourceId", "vol-0123");
        assertEquals(TaskState.ERROR, unknown.getState());
        assertTrue(log(unknown).contains("error Snapshot request rejected by AWS!"));
    }
}
