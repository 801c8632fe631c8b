/*
 * Where a task's configuration entry comes from: written inline, or fetched from a URL.
 */
package net.brataro.atlassian.bamboo.taws.dry.config;

public enum ConfigSourceType {
    INLINE,
    URL
    ;
}
