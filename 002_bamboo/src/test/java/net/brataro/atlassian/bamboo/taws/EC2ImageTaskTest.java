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
import software.amazon.awssdk.services.ec2.model.Image;
import standin.host.TaskRun;

public class EC2ImageTaskTest {
    private static final String TASK = "aws.ec2.image";
    private static final Map<String, String> CREATE_FORM = Map.of("backupSet", "default", "backupRetention", "1",
            "ignoreEmptyResourceFilterResult", "false", "noReboot", "false");

    private static TaskRun run(String action, String... pairs) throws Exception {
        return EC2Jobs.run(TASK, TawsTestHost.fields(CREATE_FORM, action, pairs));
    }

    private static List<Image> images(String filter, String value) {
        return ec2().describeImages(b -> b.owners("self").filters(Filter.builder().name(filter).values(value).build())).images();
    }

    @Test
    public void createImages() throws Exception {
        String instances = EC2Jobs.stack("ami1");
        EC2Jobs.assertLicenceRefusal(TASK, TawsTestHost.fields(CREATE_FORM, "CreateStandard", "filterJson", instances, "imageName", "release"));
        TaskRun run = run("CreateStandard", "filterJson", instances, "imageName", "release-${brataro.aws.instanceId}",
                "imageDescription", "release build", "imageTags", "[{\"Key\":\"kind\",\"Value\":\"release\"}]", "noReboot", "true");
        assertEquals(TaskState.SUCCESS, run.getState());
        Map<String, String> variables = run.getLocalVariables();
        assertEquals("release-" + EC2Jobs.physicalId("ami1", "Web"), variables.get("custom.aws.ec2.image.first.Name"));
        assertEquals("available", variables.get("custom.aws.ec2.image.first.State"));
        assertEquals("release", variables.get("custom.aws.ec2.image.first.tags.kind"));
    }

    @Test
    public void deleteImagesWithTheirSnapshots() throws Exception {
        EC2Jobs.stack("ami2");
        String imageId = ec2().createImage(b -> b.instanceId(EC2Jobs.physicalId("ami2", "Web")).name("old-release")).imageId();
        String snapshotId = images("image-id", imageId).get(0).blockDeviceMappings().get(0).ebs().snapshotId();
        TaskRun run = run("DeleteStandard", "imageFilterJson", "[{\"Name\":\"name\",\"Values\":[\"old-*\"]}]");
        assertEquals(TaskState.SUCCESS, run.getState());
        assertTrue(log(run).contains("... deleting image '" + imageId + "' ...\n... deleting snapshots of '" + imageId
                + " (/dev/xvda)' (1 available, retaining 0) ...\n... deleting snapshot '" + snapshotId + "' ..."));
        assertEquals(0, images("image-id", imageId).size());
    }

    @Test
    public void growBackupSet() throws Exception {
        String instances = EC2Jobs.stack("ami3");
        assertEquals(TaskState.SUCCESS, run("Create", "filterJson", instances, "backupSet", "daily").getState());
        Image image = images("tag:Backup Policy", "daily").get(0);
        assertEquals("Created by Bamboo EC2 Image Task from " + EC2Jobs.physicalId("ami3", "Web"), image.description());
        assertTrue(image.tags().get(0).value().startsWith("ami3-web."));
    }

    @Test
    public void pruneBackupSet() throws Exception {
        String instances = EC2Jobs.stack("ami4");
        run("Create", "filterJson", instances, "backupSet", "weekly");
        Thread.sleep(1100); // backup AMI names end in the second they were made
        run("Create", "filterJson", instances, "backupSet", "weekly");
        TaskRun run = run("Delete", "filterJson", instances, "backupSet", "weekly", "backupRetention", "1");
        assertEquals(TaskState.SUCCESS, run.getState());
        assertTrue(log(run).contains("(2 available, retaining 1):\n... deleting image"));
        assertEquals(1, images("tag:Backup Policy", "weekly").size());
    }

    @Test
    public void backupGrowsThenPrunes() throws Exception {
        String instances = EC2Jobs.stack("ami5");
        run("Backup", "filterJson", instances, "backupSet", "monthly");
        Thread.sleep(1100);
        TaskRun run = run("Backup", "filterJson", instances, "backupSet", "monthly");
        assertEquals(TaskState.SUCCESS, run.getState());
        List<Image> kept = images("tag:Backup Policy", "monthly");
        assertEquals(1, kept.size());
        assertEquals(run.getLocalVariables().get("custom.aws.ec2.image.first.ImageId"), kept.get(0).imageId());
    }

    @Test
    public void malformedFields() throws Exception {
        assertEquals(List.of("Please enter a valid image name."),
                run("CreateStandard", "resourceId", "i-0123", "imageName", "x").getErrors().get("imageName"));
        assertEquals(List.of("Please enter a valid image ID or filter JSON."), run("DeleteStandard").getErrors().get("imageId"));
    }
}
