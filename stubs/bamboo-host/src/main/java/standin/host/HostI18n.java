/*
 * Stand-in for Bamboo's I18nResolver, I18nBean(Factory) and BambooAuthenticationContext: texts from the loaded plugins'
 * i18n properties, formatted with MessageFormat; a key without text answers itself.
 */
package standin.host;

import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.utils.i18n.I18nBean;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;

class HostI18n implements I18nResolver, I18nBean, I18nBeanFactory, BambooAuthenticationContext {

    private final Properties texts = new Properties();

    void add(ClassLoader loader, String location) throws IOException {
        try (InputStream in = loader.getResourceAsStream(location.replace('.', '/') + ".properties")) {
            if (in != null) {
                texts.load(in);
            }
        }
    }

    @Override
    public String getText(String key) {
        return format(key, null);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return format(key, null, (Object[]) arguments);
    }

    @Override
    public String getText(String key, String[] args) {
        return format(key, null, (Object[]) args);
    }

    @Override
    public String getText(String key, String defaultValue, String arg) {
        return format(key, defaultValue, arg);
    }

    private String format(String key, String defaultPattern, Object... arguments) {
        String pattern = texts.getProperty(key, defaultPattern);
        return pattern == null ? key : MessageFormat.format(pattern, arguments);
    }

    @Override
    public I18nBean getI18nBean() {
        return this;
    }

    @Override
    public I18nBean getI18NBean() {
        return this;
    }
}
