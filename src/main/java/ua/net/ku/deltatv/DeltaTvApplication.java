/*
 * Application subclass that names ChannelsActivity as the main activity class.
 */
package ua.net.ku.deltatv;

import ru.bellevio.android.iptv.common.IptvApplication;

public class DeltaTvApplication extends IptvApplication {
    @Override
    public Class<?> getMainActivityClass() {
        return ChannelsActivity.class;
    }
}
