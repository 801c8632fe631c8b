/*
 * Answers GET on /status/info with JSON describing the plugin. Each call wraps the injected
 * PluginInfo in a new PluginInfoDTO and returns it with status 200.
 */
package net.brataro.atlassian.bamboo.taws.rest.v1;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.brataro.atlassian.bamboo.taws.api.PluginInfoDTO;
import net.brataro.atlassian.bamboo.taws.dry.PluginInfo;

@Path("/status/info")
public class PluginInfoResource {

    private final PluginInfo pluginInfo;

    @Inject
    public PluginInfoResource(PluginInfo pluginInfoImpl) {
        this.pluginInfo = pluginInfoImpl;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPluginInfo() {
        PluginInfoDTO pluginInfoDTO = new PluginInfoDTO(pluginInfo);
        return Response.ok(pluginInfoDTO)
		    .build();
    }

}
