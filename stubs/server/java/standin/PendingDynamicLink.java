package standin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Google Play services' pending dynamic link under Robolectric (which has no Play
 * services): on a device, Play services captures the link the user clicked and hands it to the app's
 * first FirebaseDynamicLinks.getDynamicLink call, whatever intent that call is given, and then removes
 * it. Shadows the SDK's implementation class (zze in firebase-dynamic-links 18.0.0); the link is the
 * one Host.withDynamicLink handed with the launch, and a call with nothing captured runs the SDK's
 * own code. Registered in src/test/resources/robolectric.properties.
 */
@Implements(className = PendingDynamicLink.SDK_CLASS)
public class PendingDynamicLink {

    static final String SDK_CLASS = "com.google.firebase.dynamiclinks.internal.zze";

    @RealObject
    private Object links;

    @Implementation
    protected Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        DynamicLinkData link = Host.takeDynamicLink();
        if (link != null) {
            return Tasks.forResult(new PendingDynamicLinkData(link));
        }
        return Shadow.directlyOn(links, SDK_CLASS, "getDynamicLink", ClassParameter.from(Intent.class, intent));
    }
}
