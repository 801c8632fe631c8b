/*
 * Serves a GET endpoint that reports application, plugin and host details as JSON, copying each
 * value from the injected PluginInfo into a new PluginInfoDTO on every request.
 */
package net.brataro.atlassian.ifaws.rest.v2;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.brataro.atlassian.dry.PluginInfo;
import net.brataro.atlassian.ifaws.api.PluginInfoDTO;

@Path("/status/info")
public class PluginInfoResource {
    private final PluginInfo pluginInfo;

    @Inject
    public PluginInfoResource(
            PluginInfo pluginInfoImpl
    ) {
        this.pluginInfo = pluginInfoImpl;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPluginInfo() {
        // The arguments are positional, so their order must match the PluginInfoDTO constructor;
        // swapping two String arguments would still compile.
        PluginInfoDTO pluginInfoDTO = new PluginInfoDTO(
            pluginInfo.getApplicationName(),
            pluginInfo.getApplicationVersion(),
            pluginInfo.getPluginName(),
            pluginInfo.getPluginVersion(),
            pluginInfo.getHostEdition(),
            pluginInfo.getHostIsDataCenter(),
            pluginInfo.getHostIsEvaluation(),
            pluginInfo.getHostSen()
        );
        return Response.ok(pluginInfoDTO).build();
    }
}
