// Stand-in for the raw-descriptor hand-over of the TUN device: a Robolectric shadow, listed in
// robolectric.properties, on top of Robolectric's own ParcelFileDescriptor shadow. On the JVM the
// real detachFd and adoptFd fail (FileDescriptor.getOwnerId$ and setInt$ are missing): detachFd
// here gives the raw descriptor and keeps its owner open until adoptFd hands it back to be closed.
package tunnel;

import android.os.ParcelFileDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    private static final Map<Integer, ParcelFileDescriptor> DETACHED = new ConcurrentHashMap<>();
    @RealObject private ParcelFileDescriptor descriptor;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        DETACHED.put(fd, descriptor);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        ParcelFileDescriptor owner = DETACHED.remove(fd);
        if (owner == null) throw new IllegalArgumentException("descriptor " + fd + " was not detached");
        return owner;
    }
}
