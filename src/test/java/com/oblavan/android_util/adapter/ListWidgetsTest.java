/*
 * Builds each widget on an AppCompat activity and runs the main looper so that layout and posted
 * selection events have happened. It then reads the views and the callbacks collected in lists.
 */
package com.oblavan.android_util.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.android_util.R;
import com.oblavan.android_util.view.NDSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** TextAdapter and NDSpinner. */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {
    private final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void textAdapterShowsItsStrings() {
        RecyclerView list = new RecyclerView(activity);
        activity.setContentView(list);
        TextAdapter adapter = new TextAdapter(Arrays.asList("one", "two"), activity);
        List<String> handled = new ArrayList<>();
        List<String> bound = new ArrayList<>();
        // The separation lands unchanged as each row text's top margin.
        adapter.setItemSeparation(8);
        // The handler runs once per created holder and the bind callback once per bound row with
        // its text, so two rows give two entries each.
        adapter.setTextViewHandler(text -> handled.add("holder"));
        adapter.setOnBindText(text -> bound.add(text.getText().toString()));
        adapter.setOn(list, true);
        // RecyclerView lays out its rows only when the looper runs, so holders exist only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text);
        assertEquals("one", first.getText().toString());
        assertEquals(8, ((LinearLayout.LayoutParams) first.getLayoutParams()).topMargin);
        assertEquals(List.of("holder", "holder"), handled);
        assertEquals(List.of("one", "two"), bound);
    }

    @Test
    public void spinnerReportsReselectingAndFillsItsDefaultAdapter() {
        NDSpinner spinner = new NDSpinner(activity);
        activity.setContentView(spinner);
        spinner.setDefaultAdapter(Arrays.asList("a", "b"));
        assertEquals(2, spinner.getDefaultAdapter().getCount());
        // setDefaultAdapter also installs the adapter on the spinner.
        assertSame(spinner.getDefaultAdapter(), spinner.getAdapter());
        List<Integer> picked = new ArrayList<>();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { picked.add(position); }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Lets the initial selection event fire, then clears the list so only the reselection is
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        picked.clear();
        // Robolectric's own spinner reports setSelection(int) already, so the two-argument form shows it.
        spinner.setSelection(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), picked);
    }
}
