package co.zenvavia.survey;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import co.zenvavia.survey.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the launcher: starts the screens the app starts (with the
 * caller and request code it gives, CLEAR_TOP and CLEAR_TASK as Android applies them), hands a
 * finished screen's result back, and lets the app's requests to the API server stand-in run.
 */
class Screens {
    static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    final List<Screen> stack = new ArrayList<>();
    /** A screen of another app (the camera) that the app started and that the test answers. */
    IntentForResult outside;

    /** How many requests the app has sent to the API server. */
    int requestsSent;
    private final AtomicInteger requestsRunning = new AtomicInteger();
    private final ExecutorService requests = Executors.newSingleThreadExecutor();

    Screens() throws Exception {
        ApiServer.ensureRunning();
        ApiServer.reset();
        // A new start of the app: FileProvider keeps its paths, made for the last test's cache directory
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The app's AsyncTasks run here, one after another as on Android, so that the screens can
        // wait for their replies
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            requestsSent++;
            requestsRunning.incrementAndGet();
            requests.execute(() -> {
                try {
                    task.run();
                } finally {
                    requestsRunning.decrementAndGet();
                }
            });
        });
    }

    /** The app started and signed in: the survey list. */
    static Screens signedIn(String mobilePhoneNumber, String password) throws Exception {
        Screens screens = launch()
                .type(R.id.login_editText_mobilePhoneNumber, mobilePhoneNumber)
                .type(R.id.login_editText_password, password)
                .click(R.id.login_button_signIn);
        screens.current(SurveysActivity.class);
        return screens;
    }

    /** The app's start: the activity the manifest marks as launcher. */
    static Screens launch() throws Exception {
        return new Screens().relaunch();
    }

    /** The app started again, as from the device's launcher. */
    Screens relaunch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        stack.clear();
        start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), -1, null);
        return settle();
    }

    /** A screen opened as the given caller opens it for a result. */
    Screens open(Intent intent, Class<? extends Activity> caller) throws Exception {
        start(intent, -1, new ComponentName(RuntimeEnvironment.getApplication(), caller));
        return settle();
    }

    Activity current() {
        return stack.get(stack.size() - 1).activity;
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T current(Class<T> screenClass) {
        if (!screenClass.isInstance(current())) {
            throw new AssertionError("Showing " + current().getClass().getSimpleName() + ", not " + screenClass.getSimpleName());
        }
        return (T) current();
    }

    private void start(Intent intent, int requestCode, ComponentName caller) throws Exception {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            stack.clear();
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).activity.getClass().getName().equals(intent.getComponent().getClassName())) {
                    stack.subList(i, stack.size()).clear();
                    break;
                }
            }
        }
        Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, intent);
        if (caller != null) {
            shadowOf(controller.get()).setCallingActivity(caller);
        }
        stack.add(new Screen(controller, intent, requestCode));
        controller.setup();
    }

    /** Lets the app run until it waits for the user: replies delivered, screens started, results handed back. */
    Screens settle() throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!stack.isEmpty() && current().isFinishing()) {
                Screen finished = stack.remove(stack.size() - 1);
                if (finished.requestCode >= 0 && !stack.isEmpty()) {
                    shadowOf(current()).receiveResult(finished.intent, shadowOf(finished.activity).getResultCode(), shadowOf(finished.activity).getResultIntent());
                }
                continue;
            }
            IntentForResult started = shadowOf(current()).getNextStartedActivityForResult();
            if (started != null) {
                ComponentName component = started.intent.getComponent();
                if (component != null && component.getPackageName().equals(current().getPackageName())) {
                    start(started.intent, started.requestCode, started.requestCode >= 0 ? new ComponentName(current(), current().getClass()) : null);
                } else {
                    outside = started;
                }
                continue;
            }
            if (requestsRunning.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return this;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The app kept working for 30 s");
    }

    /** Waits (for Picasso, say) until the condition holds. */
    void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Waited 10 s in vain");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The device's part: the user grants every permission the app asks for. */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SMS, Manifest.permission.CAMERA);
    }

    /** The device's part: a position fix, and a camera app for the picture buttons. */
    static void setLocationAndCamera(double latitude, double longitude) {
        Context context = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ComponentName camera = new ComponentName("device.camera", "device.camera.Capture");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter imageCapture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCapture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, imageCapture);
    }

    /** The camera app's part: writes its picture where the app asked and returns RESULT_OK. */
    Screens takePicture() throws Exception {
        if (outside == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(outside.intent.getAction())) {
            throw new AssertionError("The camera app was not started");
        }
        Uri output = outside.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 160, 100));
        try (OutputStream jpeg = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        }
        return answerOutside(Activity.RESULT_OK, null);
    }

    /** Android's part: ends the screen while another app (the camera) is open, and makes it again from its saved state. */
    Screens recreate() throws Exception {
        Screen ended = stack.remove(stack.size() - 1);
        android.os.Bundle state = new android.os.Bundle();
        ended.controller.pause().stop().saveInstanceState(state).destroy();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(ended.activity.getClass(), ended.intent);
        shadowOf(controller.get()).setCallingActivity(ended.activity.getCallingActivity());
        stack.add(new Screen(controller, ended.intent, ended.requestCode));
        controller.setup(state);
        return settle();
    }

    /** The outside screen's answer, as the camera app gives it. */
    Screens answerOutside(int resultCode, Intent data) throws Exception {
        shadowOf(current()).callOnActivityResult(outside.requestCode, resultCode, data);
        outside = null;
        return settle();
    }

    /** A view of the screen, or of the dialog shown over it. */
    <T extends View> T view(int id) {
        T view = current().findViewById(id);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing()) {
            view = dialog.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("No such view on " + current().getClass().getSimpleName());
        }
        return view;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Types into a field as the keyboard does: what it held is replaced, and its error goes with the change. */
    Screens type(int id, String text) throws Exception {
        TextView field = view(id);
        field.requestFocus();
        field.getEditableText().replace(0, field.getEditableText().length(), text);
        return settle();
    }

    Screens click(int id) throws Exception {
        View view = view(id);
        if (!view.performClick()) {
            throw new AssertionError("Not clickable");
        }
        return settle();
    }

    /** Taps a row of a list. */
    Screens row(int listId, int position) throws Exception {
        android.widget.AdapterView<?> list = view(listId);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        return settle();
    }

    Screens menu(int itemId) throws Exception {
        shadowOf(current()).clickMenuItem(itemId);
        return settle();
    }

    Screens back() throws Exception {
        current().onBackPressed();
        return settle();
    }

    /** What the API server stand-in answers to a call of its own, as "status body". */
    static String post(String name, String form) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                RuntimeEnvironment.getApplication().getString(R.string.app_server_url) + "/" + name + ".php/").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        int status = connection.getResponseCode();
        try (java.io.InputStream body = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + new String(body.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The newest line of the API server stand-in's log that holds the given text. */
    static String serverLog(String containing) throws Exception {
        List<String> lines = java.nio.file.Files.readAllLines(java.nio.file.Paths.get(ApiServer.LOG_FILE));
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).contains(containing)) {
                return lines.get(i);
            }
        }
        throw new AssertionError("Not in the server's log: " + containing);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every text the screen shows, one a line, for the launcher and failure messages. */
    String texts() {
        return texts(current().getWindow().getDecorView());
    }

    static String texts(View root) {
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().length() > 0 ? textView.getText().toString() : textView.getHint() == null ? "" : "(" + textView.getHint() + ")";
            if (!text.isEmpty()) {
                texts.append(text.replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                collectTexts(list.getChildAt(i), texts);
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
