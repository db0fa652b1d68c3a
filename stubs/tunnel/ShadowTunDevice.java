// Stand-in for the TUN device that VpnService.Builder asks the system for: a Robolectric shadow,
// listed in robolectric.properties. The String overloads parse numeric addresses with the JDK,
// since Android's InetAddress.parseNumericAddress is missing on the JVM, and hand them to the real
// InetAddress overloads. addDisallowedApplication refuses a package the package manager doesn't
// know. establish() gives a descriptor on a file that stands for the device, or null while
// VpnService.prepare still asks for the user's consent.
package tunnel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunDevice {
    @RealObject private VpnService.Builder builder;

    private static InetAddress numeric(String address) {
        if (!address.contains(":") && !address.matches("[0-9.]+")) throw new IllegalArgumentException("Bad address " + address);
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException error) {
            throw new IllegalArgumentException("Bad address " + address, error);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(context) != null) return null;
        return ParcelFileDescriptor.open(new File(context.getCacheDir(), "tun"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
