/*
 * Stand-in for UPM's licence services: no plugin licence is ever installed here, so getLicense always answers none.
 */
package standin.host;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

class HostLicensing implements PluginLicenseManager, HostLicenseInformation, LicenseHandler {

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public boolean isDataCenter() {
        return false;
    }

    @Override
    public boolean isEvaluation() {
        return false;
    }

    @Override
    public Option<String> hostSen() {
        return Option.none();
    }

    @Override
    public Option<Integer> getEdition() {
        return Option.none();
    }
}
