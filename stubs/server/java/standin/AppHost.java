package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braravia.komaci.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host (README): starts the stand-ins, has Robolectric create the launcher
 * activity as Android would (optionally with a deep link: -Dapp.link=komaci://app/settings, or with
 * a dynamic link's data as Google Play services gives it: -Dapp.dynamiclink=<link>), or has the
 * user open a push notification instead (its data and launch URL: -Dapp.notification=<JSON object>,
 * -Dapp.notification.url=<url>), drives
 * the main looper and the host's services, creates each activity the app starts, and prints the
 * screen reached once nothing changes any more. Run with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        StandIns.start();
        Host.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String link = System.getProperty("app.link", "");
        if (!link.isEmpty()) {
            launcher = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        String dynamicLink = System.getProperty("app.dynamiclink", "");
        if (!dynamicLink.isEmpty()) {
            Host.withDynamicLink(launcher, dynamicLink);
        }
        Activity screen;
        String notification = System.getProperty("app.notification", "");
        if (!notification.isEmpty()) {
            Host.openNotification(notification, System.getProperty("app.notification.url"));
            screen = Host.startNext(null);
        } else {
            screen = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        }
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 4000) {
            Host.run(200);
            Activity next = Host.startNext(intent -> System.out.println("Handed to another app: " + intent.getAction() + " " + intent.getData()));
            if (next != null) {
                System.out.println("Started " + next.getClass().getSimpleName());
                screen = next;
                quietSince = System.currentTimeMillis();
            }
        }
        StringBuilder text = new StringBuilder();
        collectText(screen.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("\n[dialog]");
            collectText(dialog.getWindow().getDecorView(), text);
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + text);
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
