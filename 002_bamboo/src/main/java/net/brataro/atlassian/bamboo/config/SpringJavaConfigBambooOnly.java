/*
 * Imports SpringJavaConfigCoreBambooOnly's beans only when the BambooOnly condition matches.
 * Otherwise this configuration, and everything it imports, stays out of the context.
 */
package net.brataro.atlassian.bamboo.config;

import com.atlassian.plugins.osgi.javaconfig.conditions.product.BambooOnly;

import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Conditional(BambooOnly.class)
@Import(SpringJavaConfigCoreBambooOnly.class)
public class SpringJavaConfigBambooOnly {

}
