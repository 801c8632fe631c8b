/*
 * Spring bean that re-runs the init of this plugin's own task module descriptors when the plugin
 * is enabled on an application at version 5.6.0 or lower. It registers itself with the plugin
 * event manager after its properties are set and unregisters on destroy. Only an enable event for
 * the plugin whose key equals PluginInfo.PLUGIN_KEY goes on to the version check. For
 * reinitialization, the taskType elements are read from atlassian-plugin.xml and keyed by their
 * key attribute. Each key then finds a descriptor in the TaskManager, which is given its element
 * again through init. A missing manager or descriptor, an unreadable descriptor file, or a failed
 * init is logged and skipped.
 */
package net.brataro.atlassian.bamboo.ifaws;

import com.atlassian.bamboo.task.TaskManager;
import com.atlassian.bamboo.task.TaskModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.brataro.atlassian.dry.ApplicationVersionComparator;
import net.brataro.atlassian.dry.PluginInfo;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public final class CustomPluginEventListener implements InitializingBean, DisposableBean {

    private static final Logger log =
            LoggerFactory.getLogger(CustomPluginEventListener.class);
    /**
     * Used both to register and to unregister this bean, so the same manager sees both calls.
     */
    private final PluginEventManager pluginEventManager;
    private final ApplicationProperties applicationProperties;

    public CustomPluginEventListener(PluginEventManager pluginEventManager,
                                     ApplicationProperties applicationProperties) {
        this.pluginEventManager = pluginEventManager;
        this.applicationProperties = applicationProperties;
    }

    /*
     * Looks up the TaskManager via the ComponentLocator instead of a plugin component import.
     */
    private TaskManager tryGetTaskManager() {
        // May yield null, which the caller treats as a failed lookup and stops.
        final TaskManager taskManager = (TaskManager) ComponentLocator.getComponent(TaskManager.class);
        return taskManager;
    }

    @PluginEventListener
    public void onPluginEnabled(final PluginEnabledEvent event) {
        log.debug("Plugin enabled event ...");
        // Null events or events without a plugin are ignored instead of failing in the listener.
        if (null == event) {
            return;
        }
        final Plugin plugin = event.getPlugin();
        if (null == plugin) {
            return;
        }
        log.debug("... for plugin: {}", plugin.getKey());

        // Enable events from any other plugin stop here after the debug log.
        if (PluginInfo.PLUGIN_KEY.equals(plugin.getKey())) {
            ownPluginEnabled(plugin);
        }
    }

    private void ownPluginEnabled(final Plugin plugin) {
        // Built for each event from the current application properties, so the check reflects the
        // running application's version.
        final ApplicationVersionComparator applicationVersionComparator =
                new ApplicationVersionComparator(applicationProperties);
        final String comparisonVersionString = "5.6.0";
        // For example, 5.6.0 or 5.5.2 leads to reinitialization, while 5.7.0 takes the skip
        // branch.
        if (applicationVersionComparator.isLowerOrEqualTo(comparisonVersionString)) {
            log.info("Detected application version lower or equal to {} ...", comparisonVersionString);
            log.info("... reinitializing own task module descriptors to prevent "
                    + "ServiceProxyDestroyedException, see https://jira.atlassian.com/browse/BAM-14801 "
                    + "for details.");
            reinitializeOwnTaskModuleDescriptors(plugin);
        }
        else {
            log.info("Detected application version higher than {}, "
                    + "skipping reinitializing of own task module descriptors.", comparisonVersionString);
        }
    }

    private void reinitializeOwnTaskModuleDescriptors(final Plugin plugin) {
        final TaskManager taskManager = tryGetTaskManager();
        if (null == taskManager) {
            log.warn("Failed to retrieve taskManager!");
            return;
        }
        // An empty map covers a missing or unparsable descriptor file, a root key that differs
        // from this plugin's key, or no keyed taskType elements; in each case nothing can be
        // reinitialized.
        final Map<String, Element> taskTypeElements = getOwnTaskTypeElements(plugin);
        if (taskTypeElements.isEmpty()) {
            log.warn("Failed to retrieve own task type elements!");
            return;
        }
        for (Map.Entry<String, Element> entry: taskTypeElements.entrySet()) {
            // TaskManager lookups use the full module key, so task key "t" under plugin key "a.b"
            // becomes "a.b:t".
            final String combinedKey = PluginInfo.PLUGIN_KEY + ":" + entry.getKey();
            log.debug("Retrieving single task descriptor by combined key {} ...", combinedKey);
            final TaskModuleDescriptor singleTaskModuleDescriptor = taskManager.getTaskDescriptor(combinedKey);
            log.debug("... got single task descriptor with module key {}",
                    null != singleTaskModuleDescriptor ? singleTaskModuleDescriptor.getKey() : null);
            // Task keys with no registered descriptor are skipped, with only the debug line above
            // showing null.
            if (null != singleTaskModuleDescriptor) {
                log.debug("... reinitializing task descriptor with module key {}",
                        singleTaskModuleDescriptor.getKey());
                try {
                    // The descriptor is re-run with the element just parsed from the XML file; a
                    // parse failure is logged, and the loop goes on with the remaining
                    // descriptors.
                    singleTaskModuleDescriptor.init(plugin, entry.getValue());
                } catch (PluginParseException e) {
                    log.warn("PluginParseException while trying to reinitialize task descriptor {}, stackTrace: {}",
                            e.getMessage(), e.getStackTrace());
                }
            }
        }
    }

    private Map<String, Element> getOwnTaskTypeElements(final Plugin plugin) {
        final Map<String, Element> taskTypeElements = new HashMap<>();
        // Loaded through this class's class loader; the result is null when no such resource is
        // found.
        final InputStream pluginDescriptorXMLStream = this.getClass()
                .getClassLoader().getResourceAsStream("atlassian-plugin.xml");
        if (null != pluginDescriptorXMLStream) {
            try {
                // The whole stream is read as UTF-8 text before dom4j parses it.
                final String pluginDescriptorXML = IOUtils.toString(pluginDescriptorXMLStream, "UTF-8");
                final Document document = DocumentHelper.parseText(pluginDescriptorXML);
                final Element root = document.getRootElement();
                final String pluginKey = root.attributeValue("key");
                // The null check comes first so that a root without a key attribute yields an
                // empty map instead of comparing against null.
                if (null != pluginKey && plugin.getKey().equals(pluginKey)) {
                    // Only direct taskType children of the root are visited; the raw iterator
                    // needs the cast below.
                    for (final Iterator<?> i = root.elementIterator("taskType"); i.hasNext(); ) {
                        final Element taskTypeElement = (Element) i.next();
                        final String taskKey = taskTypeElement.attributeValue("key");
                        log.debug("Found taskType with key {}", taskKey);
                        // A taskType without a key is skipped, and a repeated key replaces the
                        // earlier element in the map.
                        if (null != taskKey) {
                            taskTypeElements.put(taskKey, taskTypeElement);
                        }
                    }
                }
            } catch (IOException e) {
                log.warn("IOException while trying to read plugin descriptor {}, stackTrace: {}",
                        e.getMessage(), e.getStackTrace());
            } catch (DocumentException e) {
                log.warn("DocumentException while trying to parse plugin descriptor {}, stackTrace: {}",
                        e.getMessage(), e.getStackTrace());
            } finally {
                // Runs on success and on both exception paths, so the resource stream is closed
                // every time.
                IOUtils.closeQuietly(pluginDescriptorXMLStream);
            }
        } else {
            log.warn("Failed to retrieve plugin descriptor xml (atlassian-plugin.xml)!");
        }
        // Never null; reading and parsing happen before the loop, so a read or parse exception
        // leaves the map empty.
        return taskTypeElements;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Events reach this listener only after Spring has finished setting the bean's properties.
        pluginEventManager.register(this);
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering on destroy stops the manager from calling into this bean once it is
        // disposed.
        pluginEventManager.unregister(this);
    }
}
