/*
 * Puts the library's adapters into a real ListView and runs the fixed-ratio frame through measure
 * passes, then checks what is shown or measured. row builds or recycles a TextView for an item.
 * shown measures and lays out the list at 500 by 2000 and collects the texts of the rows it
 * created, so the tests read what a screen would show.
 */
package com.cyrelix.lib.android.view;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelix.lib.core.structure.util.JMVector;
import com.cyrelix.lib.java.ServerTest;
import com.cyrerio.exo_fanclub.androidapp.AppHost;
import com.cyrerio.exo_fanclub.androidapp.AppTestRunner;
import com.cyrerio.exo_fanclub.androidapp.lib.Activity_Default;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Adapters in a list and the fixed-ratio frame, as a screen of the app would use them. */
@RunWith(AppTestRunner.class)
public class ViewsTest {
    Activity activity;

    @Before
    public void startApp() {
        AppHost.start();
        activity = Robolectric.buildActivity(Activity_Default.class).setup().get();
    }

    TextView row(String text, View convertView) {
        // Reuses the recycled view when the list passes one back, as getView is expected to.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        view.setText(text);
        return view;
    }

    static List<String> shown(ListView list) {
        // A 2000 px exact height leaves room for every row of these short lists, so each item gets
        // a child view to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void adaptersShowTheirItemsAndFollowChanges() {
        List<String> notified = new ArrayList<>();
        JMAdapter<String> adapter = new JMAdapter<String>() {
            @Override public View getView(int position, View convertView) { return row(getItem(position), convertView); }
        };
        // After setList, addItem and one explicit notifyDataSetChanged, the count must be two;
        // this pins which of those calls notify.
        adapter.setOnNotified(() -> notified.add("notified"));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // The items are given only after the adapter is attached to the list.
        adapter.setList(new JMVector<String>(new String[]{"Suho", "Chen"}));
        assertEquals(List.of("Suho", "Chen"), shown(list));

        // Inserts at index 1, between the two existing items, as the next assertion shows.
        adapter.addItem(1, "Kai");
        adapter.notifyDataSetChanged();
        assertEquals(List.of("Suho", "Kai", "Chen"), shown(list));
        assertEquals(2, notified.size());

        // The adapter is built with a request class from the server tests; here only its local
        // item list is used.
        JMAdapter_WithJMM_UnImplemented<String> jmmAdapter = new JMAdapter_WithJMM_UnImplemented<String>(ServerTest.GetFans.class) {
            @Override public View getView(int position, View convertView) { return row(getItem(position), convertView); }
        };
        list.setAdapter(jmmAdapter);
        jmmAdapter.addItem("D.O.");
        jmmAdapter.notifyDataSetChanged();
        assertEquals(List.of("D.O."), shown(list));
    }

    @Test
    public void fixedAspectRatioFrameMeasuresToItsRatio() {
        JMFixedAspectRatioFrameLayout frame = new JMFixedAspectRatioFrameLayout(activity);
        // At 16:9 a width of 1600 gives a height of 1600 * 9 / 16 = 900, within the 2000 allowed.
        frame.setAspectRatio(16, 9);
        frame.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        assertEquals(1600, frame.getMeasuredWidth());
        assertEquals(900, frame.getMeasuredHeight());

        // When the exact height of 450 is below the 900 the width asks for, the width shrinks
        // instead: 450 * 16 / 9 = 800.
        frame.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        assertEquals(800, frame.getMeasuredWidth());
        assertEquals(450, frame.getMeasuredHeight());

        // With no height limit, the height again follows the width: 900.
        frame.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(900, frame.getMeasuredHeight());
    }
}
