// Stand-in for AWS EC2 (EC2 query protocol): instances, volumes, snapshots, images and their tags kept in memory
// for the run, per region. Instances and volumes come from CloudFormation stacks; transitions end at once.
package standin.aws;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static standin.aws.Xml.el;

public class Ec2 implements Service {

    private static final String XMLNS = "http://ec2.amazonaws.com/doc/2016-11-15/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Integer> STATE_CODES = Map.of("pending", 0, "running", 16, "shutting-down", 32,
            "terminated", 48, "stopping", 64, "stopped", 80);

    private abstract static class Res {
        final String id;
        final String region;
        final String owner;
        final Instant created;
        final Map<String, String> tags = new LinkedHashMap<>();
        String state;

        Res(String prefix, String region, String owner, Instant created, String state) {
            this.id = prefix + "-0" + hex();
            this.region = region;
            this.owner = owner;
            this.created = created;
            this.state = state;
        }

        abstract String type();

        /** Values per filter name this kind of resource answers to. */
        abstract Map<String, List<String>> filters();

        abstract String xml();

        String tagSet() {
            return "<tagSet>" + tags.entrySet().stream().map(t -> "<item>" + el("key", t.getKey()) + el("value", t.getValue())
                    + "</item>").collect(Collectors.joining()) + "</tagSet>";
        }
    }

    private static final class Volume extends Res {
        final int size;
        final String zone;
        String instanceId;
        String device;

        Volume(String region, String owner, Instant created, int size, String zone) {
            super("vol", region, owner, created, "available");
            this.size = size;
            this.zone = zone;
        }

        String type() {
            return "volume";
        }

        Map<String, List<String>> filters() {
            return Map.of("volume-id", List.of(id), "status", List.of(state), "size", List.of(String.valueOf(size)),
                    "availability-zone", List.of(zone), "attachment.instance-id", listOf(instanceId));
        }

        String xml() {
            return el("volumeId", id) + el("size", size) + el("availabilityZone", zone) + el("status", state)
                    + el("createTime", created) + "<attachmentSet>" + (instanceId == null ? "" : "<item>"
                    + el("volumeId", id) + el("instanceId", instanceId) + el("device", device)
                    + el("status", "attached") + el("deleteOnTermination", true) + "</item>") + "</attachmentSet>"
                    + el("volumeType", "gp3") + el("encrypted", false) + tagSet();
        }
    }

    private static final class Instance extends Res {
        final String reservationId = "r-0" + hex();
        final String imageId;
        final String instanceType;
        final String zone;
        final String privateIp = "10.0." + RANDOM.nextInt(256) + "." + (1 + RANDOM.nextInt(254));
        final List<Volume> volumes = new ArrayList<>();

        Instance(String region, String owner, Instant created, String imageId, String instanceType, String zone) {
            super("i", region, owner, created, "running");
            this.imageId = imageId;
            this.instanceType = instanceType;
            this.zone = zone;
        }

        String type() {
            return "instance";
        }

        String privateDns() {
            return "ip-" + privateIp.replace('.', '-') + (region.equals("us-east-1") ? ".ec2.internal" : "." + region + ".compute.internal");
        }

        Map<String, List<String>> filters() {
            return Map.of("instance-id", List.of(id), "instance-state-name", List.of(state), "instance-type", List.of(instanceType),
                    "image-id", List.of(imageId), "root-device-type", List.of("ebs"), "availability-zone", List.of(zone),
                    "private-ip-address", List.of(privateIp), "reservation-id", List.of(reservationId));
        }

        String xml() {
            return el("instanceId", id) + el("imageId", imageId) + "<instanceState>" + el("code", STATE_CODES.get(state))
                    + el("name", state) + "</instanceState>" + el("privateDnsName", privateDns()) + el("dnsName", "")
                    + el("instanceType", instanceType) + el("launchTime", created) + "<placement>"
                    + el("availabilityZone", zone) + "</placement>" + el("privateIpAddress", privateIp)
                    + el("architecture", "x86_64") + el("rootDeviceType", "ebs") + el("rootDeviceName", "/dev/xvda")
                    + "<blockDeviceMapping>" + volumes.stream().map(v -> "<item>" + el("deviceName", v.device) + "<ebs>"
                    + el("volumeId", v.id) + el("status", "attached") + el("attachTime", v.created)
                    + el("deleteOnTermination", true) + "</ebs></item>").collect(Collectors.joining())
                    + "</blockDeviceMapping>" + el("virtualizationType", "hvm") + el("hypervisor", "xen") + tagSet();
        }
    }

    private static final class Snapshot extends Res {
        final String volumeId;
        final int size;
        final String description;

        Snapshot(String region, String owner, Instant created, Volume volume, String description) {
            super("snap", region, owner, created, "completed");
            this.volumeId = volume.id;
            this.size = volume.size;
            this.description = description;
        }

        String type() {
            return "snapshot";
        }

        Map<String, List<String>> filters() {
            return Map.of("snapshot-id", List.of(id), "volume-id", List.of(volumeId), "status", List.of(state),
                    "description", listOf(description), "owner-id", List.of(owner), "volume-size", List.of(String.valueOf(size)));
        }

        String xml() {
            return el("snapshotId", id) + el("volumeId", volumeId) + el("status", state) + el("startTime", created)
                    + el("progress", "100%") + el("ownerId", owner) + el("volumeSize", size)
                    + el("description", description) + el("encrypted", false) + tagSet();
        }
    }

    private static final class Image extends Res {
        final String name;
        final String description;
        final String instanceId;
        final Map<String, Snapshot> devices = new LinkedHashMap<>();

        Image(String region, String owner, Instant created, String name, String description, String instanceId) {
            super("ami", region, owner, created, "available");
            this.name = name;
            this.description = description;
            this.instanceId = instanceId;
        }

        String type() {
            return "image";
        }

        Map<String, List<String>> filters() {
            return Map.of("image-id", List.of(id), "name", List.of(name), "description", listOf(description),
                    "state", List.of(state), "owner-id", List.of(owner), "block-device-mapping.snapshot-id",
                    devices.values().stream().map(s -> s.id).collect(Collectors.toList()));
        }

        String xml() {
            return el("imageId", id) + el("imageLocation", owner + "/" + name) + el("imageState", state)
                    + el("imageOwnerId", owner) + el("creationDate", created) + el("isPublic", false)
                    + el("architecture", "x86_64") + el("imageType", "machine") + el("name", name)
                    + el("description", description) + el("rootDeviceType", "ebs") + el("rootDeviceName", "/dev/xvda")
                    + "<blockDeviceMapping>" + devices.entrySet().stream().map(d -> "<item>" + el("deviceName", d.getKey())
                    + "<ebs>" + el("snapshotId", d.getValue().id) + el("volumeSize", d.getValue().size)
                    + el("deleteOnTermination", true) + el("volumeType", "gp3") + el("encrypted", false)
                    + "</ebs></item>").collect(Collectors.joining()) + "</blockDeviceMapping>"
                    + el("virtualizationType", "hvm") + el("hypervisor", "xen") + el("sourceInstanceId", instanceId) + tagSet();
        }
    }

    private final Map<String, Res> resources = new LinkedHashMap<>();
    private final Set<String> deregistered = new HashSet<>();
    private Instant lastCreated = Instant.EPOCH;

    @Override
    public synchronized Response handle(Request request) {
        Map<String, String> params = request.params();
        String action = params.get("Action");
        try {
            return Response.xml(200, "<" + action + "Response xmlns=\"" + XMLNS + "\">" + el("requestId", request.id)
                    + call(action, params, request) + "</" + action + "Response>");
        } catch (AwsException e) {
            return Response.xml(e.status, "<Response><Errors><Error>" + el("Code", e.code) + el("Message", e.getMessage())
                    + "</Error></Errors>" + el("RequestID", request.id) + "</Response>");
        }
    }

    private String call(String action, Map<String, String> params, Request request) {
        String account = AwsServer.sts().identity(request).account();
        switch (action) {
            case "DescribeInstances": {
                Map<String, List<Instance>> reservations = new LinkedHashMap<>();
                for (Instance i : describe(Instance.class, request, list(params, "InstanceId"), null)) {
                    reservations.computeIfAbsent(i.reservationId, r -> new ArrayList<>()).add(i);
                }
                return "<reservationSet>" + reservations.values().stream().map(is -> "<item>"
                        + el("reservationId", is.get(0).reservationId) + el("ownerId", is.get(0).owner) + "<instancesSet>"
                        + items(is) + "</instancesSet></item>").collect(Collectors.joining()) + "</reservationSet>";
            }
            case "DescribeVolumes":
                return "<volumeSet>" + items(describe(Volume.class, request, list(params, "VolumeId"), null)) + "</volumeSet>";
            case "DescribeSnapshots":
                return "<snapshotSet>" + items(describe(Snapshot.class, request, list(params, "SnapshotId"),
                        owners(params, account))) + "</snapshotSet>";
            case "DescribeImages":
                return "<imagesSet>" + items(describe(Image.class, request, list(params, "ImageId"),
                        owners(params, account))) + "</imagesSet>";
            case "DescribeTags":
                return "<tagSet>" + describeTags(request) + "</tagSet>";
            case "CreateTags": {
                List<Res> tagged = new ArrayList<>();
                for (String id : list(params, "ResourceId")) {
                    tagged.add(find(Res.class, request, id));
                }
                for (int i = 1; params.containsKey("Tag." + i + ".Key"); i++) {
                    for (Res res : tagged) {
                        res.tags.put(params.get("Tag." + i + ".Key"), params.getOrDefault("Tag." + i + ".Value", ""));
                    }
                }
                return el("return", true);
            }
            case "CreateSnapshot": {
                Volume volume = find(Volume.class, request, params.get("VolumeId"));
                return put(new Snapshot(request.region, account, next(), volume, params.get("Description"))).xml();
            }
            case "DeleteSnapshot": {
                Snapshot snapshot = find(Snapshot.class, request, params.get("SnapshotId"));
                for (Res res : resources.values()) {
                    if (res instanceof Image && ((Image) res).devices.containsValue(snapshot)) {
                        throw new AwsException(400, "InvalidSnapshot.InUse", "The snapshot " + snapshot.id
                                + " is currently in use by " + res.id);
                    }
                }
                resources.remove(snapshot.id);
                return el("return", true);
            }
            case "CreateImage":
                return el("imageId", createImage(params, request, account).id);
            case "DeregisterImage": {
                String imageId = params.get("ImageId");
                if (deregistered.contains(imageId)) {
                    throw new AwsException(400, "InvalidAMIID.Unavailable", "The image ID '" + imageId + "' is no longer available");
                }
                resources.remove(find(Image.class, request, imageId).id);
                deregistered.add(imageId);
                return el("return", true);
            }
            case "StartInstances":
                return changeStates(request, list(params, "InstanceId"), "started", "running");
            case "StopInstances":
                return changeStates(request, list(params, "InstanceId"), "stopped", "stopped");
            case "RebootInstances":
                for (String id : list(params, "InstanceId")) {
                    Instance instance = find(Instance.class, request, id);
                    if (!instance.state.equals("running")) {
                        throw incorrectState(instance, "rebooted");
                    }
                }
                return el("return", true);
            default:
                throw new AwsException(400, "InvalidAction", "The stand-in does not serve the action " + action);
        }
    }

    /** Launches a running instance with an 8 GiB root volume, as a CloudFormation stack does. */
    public synchronized String runInstance(Request request, String imageId, String instanceType, Map<String, String> tags) {
        if (imageId == null) {
            throw new AwsException(400, "MissingParameter", "The request must contain the parameter ImageId");
        }
        String account = AwsServer.sts().identity(request).account();
        Instance instance = put(new Instance(request.region, account, next(), imageId,
                instanceType != null ? instanceType : "m1.small", request.region + "a"));
        instance.tags.putAll(tags);
        Volume root = put(new Volume(request.region, account, next(), 8, instance.zone));
        root.state = "in-use";
        root.instanceId = instance.id;
        root.device = "/dev/xvda";
        instance.volumes.add(root);
        return instance.id;
    }

    public synchronized String createVolume(Request request, int size, String zone, Map<String, String> tags) {
        Volume volume = put(new Volume(request.region, AwsServer.sts().identity(request).account(), next(), size,
                zone != null ? zone : request.region + "a"));
        volume.tags.putAll(tags);
        return volume.id;
    }

    /** Terminates an instance (its volumes go with it) or deletes a volume. */
    public synchronized void delete(String id) {
        Res res = resources.get(id);
        if (res instanceof Instance) {
            res.state = "terminated";
            ((Instance) res).volumes.forEach(v -> resources.remove(v.id));
        } else if (res instanceof Volume) {
            resources.remove(id);
        }
    }

    private Image createImage(Map<String, String> params, Request request, String account) {
        Instance instance = find(Instance.class, request, params.get("InstanceId"));
        String name = params.get("Name");
        if (name == null || name.length() < 3 || name.length() > 128) {
            throw new AwsException(400, "InvalidAMIName.Malformed", "AMI names must be between 3 and 128 characters long");
        }
        if (instance.state.equals("terminated")) {
            throw incorrectState(instance, "imaged");
        }
        for (Res res : resources.values()) {
            if (res instanceof Image && res.owner.equals(account) && res.region.equals(request.region)
                    && ((Image) res).name.equals(name)) {
                throw new AwsException(400, "InvalidAMIName.Duplicate", "AMI name " + name + " is already in use by AMI " + res.id);
            }
        }
        Image image = put(new Image(request.region, account, next(), name, params.get("Description"), instance.id));
        for (Volume volume : instance.volumes) {
            image.devices.put(volume.device, put(new Snapshot(request.region, account, next(), volume,
                    "Created by CreateImage(" + instance.id + ") for " + image.id)));
        }
        return image;
    }

    private String changeStates(Request request, List<String> ids, String verb, String target) {
        List<Instance> instances = new ArrayList<>();
        for (String id : ids) {
            Instance instance = find(Instance.class, request, id);
            if (instance.state.equals("terminated")) {
                throw incorrectState(instance, verb);
            }
            instances.add(instance);
        }
        StringBuilder xml = new StringBuilder("<instancesSet>");
        for (Instance instance : instances) {
            xml.append("<item>").append(el("instanceId", instance.id)).append(state("currentState", target))
                    .append(state("previousState", instance.state)).append("</item>");
            instance.state = target;
        }
        return xml.append("</instancesSet>").toString();
    }

    private String describeTags(Request request) {
        StringBuilder xml = new StringBuilder();
        List<Map.Entry<String, List<String>>> filters = filters(request.params());
        for (Res res : visible(Res.class, request)) {
            for (Map.Entry<String, String> tag : res.tags.entrySet()) {
                Map<String, List<String>> values = Map.of("resource-id", List.of(res.id), "resource-type", List.of(res.type()),
                        "key", List.of(tag.getKey()), "value", List.of(tag.getValue()));
                if (matches(values, Map.of(), filters)) {
                    xml.append("<item>").append(el("resourceId", res.id)).append(el("resourceType", res.type()))
                            .append(el("key", tag.getKey())).append(el("value", tag.getValue())).append("</item>");
                }
            }
        }
        return xml.toString();
    }

    private <T extends Res> List<T> describe(Class<T> kind, Request request, List<String> ids, List<String> owners) {
        for (String id : ids) {
            find(kind, request, id);
        }
        List<Map.Entry<String, List<String>>> filters = filters(request.params());
        List<T> found = new ArrayList<>();
        for (T res : visible(kind, request)) {
            if ((ids.isEmpty() || ids.contains(res.id)) && (owners == null || owners.isEmpty() || owners.contains(res.owner))
                    && matches(res.filters(), res.tags, filters)) {
                found.add(res);
            }
        }
        return found;
    }

    private <T extends Res> List<T> visible(Class<T> kind, Request request) {
        return resources.values().stream().filter(r -> kind.isInstance(r) && r.region.equals(request.region))
                .map(kind::cast).collect(Collectors.toList());
    }

    private <T extends Res> T find(Class<T> kind, Request request, String id) {
        Res res = id == null ? null : resources.get(id);
        if (res == null || !kind.isInstance(res) || !res.region.equals(request.region)) {
            String prefix = id == null ? "" : id.substring(0, Math.max(0, id.indexOf('-')));
            String code = Map.of("i", "InvalidInstanceID.NotFound", "vol", "InvalidVolume.NotFound", "snap",
                    "InvalidSnapshot.NotFound", "ami", "InvalidAMIID.NotFound").getOrDefault(prefix, "InvalidID");
            throw new AwsException(400, code, "The " + Map.of("i", "instance ID", "vol", "volume", "snap", "snapshot", "ami",
                    "image id").getOrDefault(prefix, "ID") + " '" + id + "' does not exist");
        }
        return kind.cast(res);
    }

    private static boolean matches(Map<String, List<String>> values, Map<String, String> tags,
                                   List<Map.Entry<String, List<String>>> filters) {
        for (Map.Entry<String, List<String>> filter : filters) {
            String name = filter.getKey();
            List<String> actual = name.startsWith("tag:") ? listOf(tags.get(name.substring(4)))
                    : name.equals("tag-key") ? new ArrayList<>(tags.keySet()) : values.get(name);
            if (actual == null) {
                throw new AwsException(400, "InvalidParameterValue", "The filter '" + name + "' is invalid");
            }
            if (actual.stream().noneMatch(a -> filter.getValue().stream().anyMatch(pattern -> wildcard(pattern).matcher(a).matches()))) {
                return false;
            }
        }
        return true;
    }

    private static Pattern wildcard(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("(?=[*?])|(?<=[*?])")) {
            regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static List<Map.Entry<String, List<String>>> filters(Map<String, String> params) {
        List<Map.Entry<String, List<String>>> filters = new ArrayList<>();
        for (int i = 1; params.containsKey("Filter." + i + ".Name"); i++) {
            filters.add(Map.entry(params.get("Filter." + i + ".Name"), list(params, "Filter." + i + ".Value")));
        }
        return filters;
    }

    private static List<String> owners(Map<String, String> params, String account) {
        return list(params, "Owner").stream().map(o -> o.equals("self") ? account : o).collect(Collectors.toList());
    }

    private static List<String> list(Map<String, String> params, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 1; params.containsKey(name + "." + i); i++) {
            values.add(params.get(name + "." + i));
        }
        return values;
    }

    private static List<String> listOf(String value) {
        return value == null ? List.of() : List.of(value);
    }

    private static String items(List<? extends Res> resources) {
        return resources.stream().map(r -> "<item>" + r.xml() + "</item>").collect(Collectors.joining());
    }

    private static String state(String element, String name) {
        return "<" + element + ">" + el("code", STATE_CODES.get(name)) + el("name", name) + "</" + element + ">";
    }

    private static AwsException incorrectState(Instance instance, String verb) {
        return new AwsException(400, "IncorrectInstanceState", "The instance '" + instance.id + "' is not in a state from which it can be " + verb + ".");
    }

    private static String hex() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private <T extends Res> T put(T res) {
        resources.put(res.id, res);
        return res;
    }

    /** Creation times strictly increase, so the oldest of a run sorts first. */
    private Instant next() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        lastCreated = now.isAfter(lastCreated) ? now : lastCreated.plusMillis(1);
        return lastCreated;
    }
}
