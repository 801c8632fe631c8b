/*
 * Stand-in for Bamboo's TemplateRenderer: Apache Velocity, templates read from the plugin's class loader.
 */
package standin.host;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.implement.EscapeHtmlReference;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;

class HostTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();
    private final I18nResolver i18n;

    HostTemplateRenderer(ClassLoader loader, I18nResolver i18n) {
        this.i18n = new I18nResolver() {
            @Override
            public String getText(String key) {
                return i18n.getText(key);
            }

            @Override
            public String getText(String key, Serializable... arguments) {
                return i18n.getText(key, arguments);
            }
        };
        engine.setProperty("resource.loaders", "plugin");
        engine.setProperty("resource.loader.plugin.instance", new ResourceLoader() {
            @Override
            public void init(ExtProperties configuration) {
            }

            @Override
            public Reader getResourceReader(String source, String encoding) {
                InputStream in = loader.getResourceAsStream(source.startsWith("/") ? source.substring(1) : source);
                if (in == null) {
                    throw new ResourceNotFoundException("No template " + source);
                }
                return new InputStreamReader(in, Charset.forName(encoding));
            }

            @Override
            public boolean isSourceModified(Resource resource) {
                return false;
            }

            @Override
            public long getLastModified(Resource resource) {
                return 0;
            }
        });
        // as Atlassian's renderer: values are HTML-escaped unless their reference name ends in "Html"
        engine.setProperty("event_handler.reference_insertion.class", EscapeHtmlReference.class.getName());
        engine.setProperty("eventhandler.escape.html.match", "(?s)(?!.*Html(\\(\\))?\\}?$).*");
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        VelocityContext velocityContext = new VelocityContext(new HashMap<>(context));
        velocityContext.put("i18n", i18n);
        engine.getTemplate(templateName, "UTF-8").merge(velocityContext, writer);
    }
}
