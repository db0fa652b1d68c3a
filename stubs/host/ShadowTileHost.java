// Stand-in for the System UI's Quick Settings host, which hands a TileService the binder that its
// PendingIntent form of startActivityAndCollapse (API 34 and up) calls: a Robolectric shadow, listed
// in robolectric.properties, on top of Robolectric's own TileService shadow. It starts the intent
// as the host would; collapsing the panel has no counterpart here.
package host;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowTileHost extends ShadowTileService {
    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
    }
}
