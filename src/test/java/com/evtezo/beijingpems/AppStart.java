/*
 * Renders the launcher screen into a PNG. Only when app.phone is set does it type the credentials,
 * wait for the login reply and render whichever screen was started. Both images come from drawing
 * the window's decor view into a bitmap, which the native graphics mode turns into real pixels.
 * Nothing is asserted, so a login that starts no screen ends in the timeout of
 * AppTestSupport.await.
 */
package com.evtezo.beijingpems;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (its host here), not a test: `mvn test -Dtest=AppStart`
 * (see README). Starts MainActivity, the manifest's LAUNCHER, against the server named by
 * -Dhvac.endpoint and saves target/app-start.png; with -Dapp.phone and -Dapp.password it logs in
 * and saves the next screen as target/app-login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        save(main, "app-start.png");
        String phone = System.getProperty("app.phone");
        // Without a phone there is nothing to log in with, so only the first screen is saved.
        if (phone == null) {
            return;
        }
        ((EditText) main.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) main.findViewById(R.id.et_password)).setText(System.getProperty("app.password", ""));
        AppTestSupport.click(main.findViewById(R.id.btn_login));
        AppTestSupport.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Loading the class named in the intent lets any screen the login opens be rendered, not
        // only ManageActivity. Building from the intent keeps the extras that login passed.
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        save(screen, "app-login.png");
        System.out.println("logged in: " + screen.getClass().getSimpleName());
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // setup has laid the decor view out at the configured qualifiers, so its width and height
        // fix the image size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
