/*
 * Launches the app in a SlingshotHost with the accounts given in the accounts system property,
 * falling back to two addresses. It prints each request the local calendar server received, then
 * draws the window into a bitmap and writes it as a PNG under target. Native graphics mode makes
 * that draw render real pixels.
 */
package com.valnovan.planner.slingshotplanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.device.ShadowGoogleApiAvailability;
import stubs.device.ShadowGoogleAuthUtil;

/**
 * Starts the app in its host: mvn test -Dtest=StartSlingshot [-Daccounts=a@example.com,b@example.com]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class StartSlingshot {
    @Test
    public void start() throws Exception {
        // Split on commas only, so spaces after a comma stay part of the account name.
        String accounts = System.getProperty("accounts", "ada@example.com,grace@example.com");
        SlingshotHost host = new SlingshotHost(accounts.split(","));
        Slingshot activity = host.open();
        for (String request : host.server.requestLog())
            System.out.println("calendar server: " + request);

        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap takes the size of the root view laid out for the configured 360x640 dp
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/slingshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Slingshot window: " + png);
        host.close();
    }
}
