/*
 * Robolectric tests of the dashboard activity's list. Each test builds the activity and forces a
 * layout of its RecyclerView so that view holders exist. The first test checks the three row
 * titles against a string-array resource and checks which screen a row click starts. The second
 * clicks a holder whose adapter position notifyDataSetChanged has cleared, and expects no activity
 * to start.
 */
package com.ValraDex.Naghamat_islamia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void itemsAreTitledAfterThePodcastsAndATapOpensTheItemsScreen() {
        Dashboard_000 activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // Without this explicit measure and layout, findViewHolderForAdapterPosition has no
        // laid-out children to return.
        RecyclerView list = laidOut(activity);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        for (int i = 0; i < 3; i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }

        // Row index 1 is the second entry, which must open the Podcast28126 list screen.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ValraDex.Naghamat_islamia.Podcast28126", started.getComponent().getClassName());
    }

    @Test
    public void aTapWhileTheListWaitsForItsLayoutOpensNothing() {
        Dashboard_000 activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView list = laidOut(activity);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        list.getAdapter().notifyDataSetChanged(); // the holder has no position until the next layout
        assertEquals(RecyclerView.NO_POSITION, holder.getAdapterPosition());

        holder.itemView.performClick();

        // A click on a holder whose position is NO_POSITION must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static RecyclerView laidOut(Dashboard_000 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0. The 480x1600 bounds must be tall
        // enough for all three rows to get holders.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }
}
