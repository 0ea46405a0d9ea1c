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
            RecyclerView items = activity.findViewById(R.id.recycler_view);
            items.measure(0, 0);
            items.layout(0, 0, 480, 1600);
            items.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
            activity = open(shadowOf(activity).getNextStartedActivity());
            host.runServices();
            String row = System.getProperty("row");
            if (row != null) {
                // -Drow=M then taps episode M of that list and shows its episode screen.
                RecyclerView episodes = activity.findViewById(R.id.recycler);
                episodes.measure(0, 0);
                episodes.layout(0, 0, 480, 1600);
                episodes.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView.performClick();
                activity = open(shadowOf(activity).getNextStartedActivity());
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

    private static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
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
