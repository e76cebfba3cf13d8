package co.zenvavia.survey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start: launches the manifest's launcher activity under Robolectric against the API
 * server stand-in, then plays the user's and the device's part given in -Dsteps (';' between them),
 * printing each screen's texts and saving it as target/screens/NN-Screen.png:
 * field=text, click:id, row:listId:N, select:spinnerId:N, menu:itemId, dialog:yes|no, back, restart,
 * otp:field (types the e-mailed OTP), grant (the permissions), location:lat,lng (the last known
 * position), camera (takes a picture), recreate (Android ends the screen and makes it again).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private int shot;
    private int toasts;

    @Test
    public void launch() throws Exception {
        Screens screens = Screens.launch();
        show(screens, "start");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                play(screens, step.trim());
                show(screens, step.trim());
            }
        }
    }

    private void play(Screens screens, String step) throws Exception {
        String[] part = step.split(":");
        if (step.contains("=") && !step.startsWith("location:")) {
            screens.type(id(step.substring(0, step.indexOf('='))), step.substring(step.indexOf('=') + 1));
        } else if (part[0].equals("click")) {
            // The user scrolls to what they tap
            View view = screens.view(id(part[1]));
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
            screens.click(id(part[1]));
        } else if (part[0].equals("row")) {
            screens.row(id(part[1]), Integer.parseInt(part[2]));
        } else if (part[0].equals("select")) {
            ((Spinner) screens.view(id(part[1]))).setSelection(Integer.parseInt(part[2]));
            screens.settle();
        } else if (part[0].equals("menu")) {
            screens.menu(id(part[1]));
        } else if (part[0].equals("dialog")) {
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(part[1].equals("yes") ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE)
                    .performClick();
            screens.settle();
        } else if (step.equals("back")) {
            screens.back();
        } else if (step.equals("restart")) {
            screens.relaunch();
        } else if (part[0].equals("otp")) {
            // The user reads the OTP from the e-mail, which the stand-in writes to its log
            screens.type(id(part[1]), Screens.serverLog("your password reset OTP is ").replaceAll(".* ", ""));
        } else if (step.equals("grant")) {
            Screens.grantPermissions();
        } else if (part[0].equals("location")) {
            Screens.setLocationAndCamera(Double.parseDouble(part[1].split(",")[0]), Double.parseDouble(part[1].split(",")[1]));
        } else if (step.equals("camera")) {
            screens.takePicture();
        } else if (step.equals("recreate")) {
            screens.recreate();
        } else {
            throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    private static int id(String name) {
        Context context = RuntimeEnvironment.getApplication();
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("No view " + name);
        }
        return id;
    }

    private void show(Screens screens, String step) throws Exception {
        // Picasso shows the pictures from its own threads, handing them on and fading them in on the clock, which runs only when let
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            screens.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Activity activity = screens.current();
        boolean toasted = ShadowToast.shownToastCount() > toasts;
        toasts = ShadowToast.shownToastCount();
        System.out.println("== " + step + " -> " + activity.getClass().getSimpleName()
                + (toasted ? " (toast: " + Screens.toast() + ")" : "") + "\n" + screens.texts());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --\n" + Screens.texts(dialog.getWindow().getDecorView()));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new java.io.File("target/screens").mkdirs();
        try (FileOutputStream png = new FileOutputStream(String.format("target/screens/%02d-%s.png", ++shot, activity.getClass().getSimpleName()))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
