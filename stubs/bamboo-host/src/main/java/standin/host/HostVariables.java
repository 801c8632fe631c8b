/*
 * Stand-in for Bamboo's variable services (CustomVariableContext, VariableSubstitutorFactory, VariableDefinitionManager,
 * VariableContext): ${bamboo.key} is replaced from the running build's variables, or from the global variables.
 */
package standin.host;

import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.VariableContext;
import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import com.atlassian.bamboo.variable.substitutor.VariableSubstitutor;
import com.atlassian.bamboo.variable.substitutor.VariableSubstitutorFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HostVariables implements CustomVariableContext, VariableSubstitutorFactory, VariableDefinitionManager {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{bamboo\\.([^}]+)}");

    private final Map<String, String> globals;
    private final ThreadLocal<Values> current = new ThreadLocal<>();

    HostVariables(Map<String, String> globals) {
        this.globals = globals;
    }

    /** The variables of one build: the globals, then the build's own, then those its tasks add. */
    static class Values implements VariableContext {
        final Map<String, String> all = new LinkedHashMap<>();
        final Map<String, String> local = new LinkedHashMap<>();
        final Map<String, String> result = new LinkedHashMap<>();
        final Map<String, String> customData = new LinkedHashMap<>();

        @Override
        public void addLocalVariable(String key, String value) {
            local.put(key, value);
            all.put(key, value);
        }

        @Override
        public void addResultVariable(String key, String value) {
            result.put(key, value);
            all.put(key, value);
        }

        VariableSubstitutor substitutor() {
            return new VariableSubstitutor() {
                @Override
                public String substituteString(String text) {
                    return substitute(text, all);
                }

                @Override
                public Map<String, VariableDefinitionContext> getVariableContexts() {
                    Map<String, VariableDefinitionContext> contexts = new LinkedHashMap<>();
                    all.forEach((key, value) -> contexts.put(key, () -> value));
                    return contexts;
                }
            };
        }
    }

    Values newValues(Map<String, String> buildVariables) {
        Values values = new Values();
        values.all.putAll(globals);
        buildVariables.forEach((key, value) -> values.all.put(key.startsWith("bamboo.") ? key.substring(7) : key, value));
        return values;
    }

    void setCurrent(Values values) {
        if (values == null) {
            current.remove();
        } else {
            current.set(values);
        }
    }

    static String substitute(String text, Map<String, String> variables) {
        if (text == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = variables.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(out).toString();
    }

    @Override
    public VariableSubstitutorFactory getVariableSubstitutorFactory() {
        return this;
    }

    @Override
    public VariableSubstitutor newSubstitutorForCommonContext(CommonContext commonContext) {
        return ((Values) commonContext.getVariableContext()).substitutor();
    }

    @Override
    public String substituteString(String text) {
        Values values = current.get();
        return substitute(text, values != null ? values.all : globals);
    }

    @Override
    public void addCustomData(String key, String value) {
        Values values = current.get();
        if (values != null) {
            values.customData.put(key, value);
        }
    }

    @Override
    public VariableDefinition getGlobalVariableByKey(String key) {
        String value = globals.get(key);
        return value == null ? null : () -> value;
    }
}
