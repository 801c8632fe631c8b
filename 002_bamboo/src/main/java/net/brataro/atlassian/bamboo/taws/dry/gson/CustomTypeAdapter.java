/*
 * Base of the Gson adapters: each names the JSON members it expects, and whether each is required.
 */
package net.brataro.atlassian.bamboo.taws.dry.gson;

import java.util.Map;

public abstract class CustomTypeAdapter {

    public abstract Map<String, Boolean> getExpectedAttributes();
}
