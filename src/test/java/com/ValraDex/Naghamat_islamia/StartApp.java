package com.ValraDex.Naghamat_islamia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app: runs the manifest's launcher activity under Robolectric, prints the screen's
 * visible texts and writes a picture of it to target/screen.png (README: the start command). With
 * -Dtap=N it shows the screen that dashboard item N opens, and with -Drow=M as well the episode
 * screen that a tap on row M of that list opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        String tap = System.getProperty("tap");
        if (tap != null) {
            // -Dtap=N taps dashboard item N and shows the screen it opens, with its services running.
            ScreenHarness host = new ScreenHarness();
            activity = tap(activity, R.id.recycler_view, tap);
            host.runServices();
            String row = System.getProperty("row");
            if (row != null) {
                // -Drow=M then taps episode M of that list and shows its episode screen.
                activity = tap(activity, R.id.recycler, row);
                host.runServices();
            }
        }

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /** Taps the item at position of the activity's list and starts the activity that the tap opens. */
    private static Activity tap(Activity activity, int listId, String position) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(Integer.parseInt(position)).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                .asSubclass(Activity.class), opened).setup().get();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
