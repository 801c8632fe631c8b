/*
 * Pulls SpringJavaConfigCore's bean definitions into this Spring context and adds none of its own.
 */
package net.brataro.atlassian.bamboo.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(SpringJavaConfigCore.class)
public class SpringJavaConfig {

}
