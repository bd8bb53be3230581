package com.obdator.security.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdator.standin.StradaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: runs the app in Robolectric (the host) as Android would start it, with the
 * MAIN/LAUNCHER intent, or a VIEW intent for the URL given as -Durl=..., with the Strada stand-in
 * running, follows each screen the app hands off to, prints what each one shows and saves the
 * last one's screenshot as target/screenshot.png. Its name matches no surefire pattern, so the test run leaves it out;
 * README: mvn -q -B test -Dtest=StartApp [-Durl=https://...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The app's URL checks and licence calls reach the Strada stand-in through the engine's own
        // licence-server setting, as SupportActivity sets it.
        StradaServer strada = StradaServer.start();
        LicenseManager.setLicenseServer(context, strada.url());
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, launcher.activityInfo.name);

        Activity screen = null;
        while (intent != null && intent.getComponent() != null)
        {
            System.out.println("start: " + intent);
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            System.out.println("screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\""
                    + (screen.isFinishing() ? " (finished)" : ""));
            printTexts(screen.getWindow().getDecorView());
            intent = screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
        }

        View decor = screen.getWindow().getDecorView();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        strada.stop();
    }

    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ++ii)
                printTexts(((ViewGroup) view).getChildAt(ii));
    }
}
