/*
 * Runs one session of the app against a locally started NtDevice and three servers, and replays
 * the semicolon-separated steps of the steps property through UserDriver. After the start screen
 * and after each step, show prints the screen's texts and saves pictures, numbered in order by the
 * shot counter. The finally block stops the servers and the device in reverse order of starting,
 * even when a step throws.
 */
package com.tallelix.aeroflow;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.AlexaServer;
import standin.GatewayServer;
import standin.NmsServer;
import standin.NtDevice;

/**
 * The start command (README): runs the application in Robolectric, its host here, with the
 * stand-ins of the NT device and the servers beside it on this machine. It prints the texts of
 * every screen it reaches and saves a picture of each in target/screens/.
 *
 * -Dsteps="..." plays a user, steps separated by ';':
 *   click:<view id>   press:<view id>   type:<view id>=<text>   done:<view id>   enter:<text>
 *   item:<row>   ok   cancel   back   menu:<item id>   wifi:off   wifi:on   background
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Incremented before each picture name is formatted, so the first picture is 01. The third
     * picture, taken on Configuration, would be 03-Configuration.png, and names sort in step
     * order.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        NtDevice nt = NtDevice.fromArgs("--install").start();
        GatewayServer gateway = new GatewayServer();
        AlexaServer alexa = new AlexaServer();
        NmsServer nms = new NmsServer();
        gateway.start();
        alexa.start();
        nms.start();
        try {
            UserDriver user = UserDriver.launch();
            show(user, "start");
            // With no property, the empty string splits into one empty step, which is skipped, so
            // only the start screen is shown.
            String steps = System.getProperty("steps", "");
            for (String step : steps.split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                play(user, step);
                show(user, step);
            }
        } finally {
            nms.stop();
            alexa.stop();
            gateway.stop();
            nt.stop();
        }
    }

    private static void play(UserDriver user, String step) {
        // The argument is everything after the first colon, so "type:et_zone_name=a:b" keeps
        // "et_zone_name=a:b". The type branch then splits at the first '=', giving the id
        // et_zone_name and the text "a:b". A type step without '=' throws a
        // StringIndexOutOfBoundsException, and a non-numeric item step throws a
        // NumberFormatException.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("click:")) user.click(arg);
        else if (step.startsWith("press:")) user.press(arg);
        else if (step.startsWith("done:")) user.done(arg);
        else if (step.startsWith("enter:")) user.typeInDialog(arg);
        else if (step.startsWith("type:")) user.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        else if (step.startsWith("item:")) user.item(Integer.parseInt(arg));
        else if (step.startsWith("menu:")) user.menu(arg);
        else if (step.equals("ok")) user.ok();
        else if (step.equals("cancel")) user.cancel();
        else if (step.equals("back")) user.back();
        else if (step.equals("wifi:off") || step.equals("wifi:on")) TestSupport.setWifi(step.equals("wifi:on"));
        else if (step.equals("background")) user.background();
        else throw new IllegalArgumentException("unknown step " + step);
    }

    private void show(UserDriver user, String step) throws Exception {
        Dialog dialog = user.dialog();
        // The picture is named after the activity on top, even when a dialog covers it.
        String name = String.format("%02d-%s", ++shot, user.top().getClass().getSimpleName());
        System.out.println("==== " + step + " → " + user.top().getClass().getSimpleName()
                + (dialog != null ? " (dialog)" : "") + " ====");
        System.out.print(user.screen());
        save(user.top().getWindow().getDecorView(), name);
        // A dialog has its own window, so it is drawn separately under the same number with a
        // -dialog suffix.
        if (dialog != null) save(dialog.getWindow().getDecorView(), name + "-dialog");
    }

    private static void save(View view, String name) throws Exception {
        // A view that was never laid out has width 0. It is measured at exactly 480 pixels wide
        // and at most 800 high, then laid out at its measured size before a bitmap of that size is
        // made.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file.getPath() + ")");
    }
}
