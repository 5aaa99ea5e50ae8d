package com.ixrilix.residency;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilix.residency.widget.FlowLayout;
import com.ixrilix.residency.widget.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the home news panel (job 5) and the recipient chips (job 16) rest on. */
@RunWith(RobolectricTestRunner.class)
public class StubsWidgetTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static void layout(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, w, v.getMeasuredHeight());
    }

    @Test
    public void dragViewTogglesPanelAndBackCollapsesItOnce() {
        SlidingUpPanelLayout layout = new SlidingUpPanelLayout(mContext, null);
        LinearLayout panel = new LinearLayout(mContext);
        View handle = new View(mContext);
        panel.addView(handle);
        layout.addView(new View(mContext));
        layout.addView(panel);
        final List<String> events = new ArrayList<>();
        layout.setDragView(handle);
        layout.setPanelHeight(50);
        layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override public void onPanelSlide(View p, float offset) { }
            @Override public void onPanelExpanded(View p) { events.add("expanded"); }
            @Override public void onPanelCollapsed(View p) { events.add("collapsed"); }
        });
        layout(layout, 480, 800);
        assertEquals(750, panel.getTop());
        assertFalse(layout.collapsePane());

        handle.performClick();
        layout(layout, 480, 800);
        assertTrue(layout.isExpanded());
        assertEquals(0, panel.getTop());

        assertTrue(layout.collapsePane());
        assertFalse(layout.collapsePane());
        handle.performClick();
        handle.performClick();
        assertFalse(layout.isExpanded());
        assertEquals(List.of("expanded", "collapsed", "expanded", "collapsed"), events);
    }

    @Test
    public void flowLayoutWrapsChildrenThatDoNotFit() {
        FlowLayout flow = new FlowLayout(mContext, null);
        for (int i = 0; i < 3; i++) {
            View chip = new View(mContext) {
                @Override protected void onMeasure(int w, int h) { setMeasuredDimension(40, 10); }
            };
            chip.setLayoutParams(new FlowLayout.LayoutParams(5, 5));
            flow.addView(chip);
        }
        layout(flow, 100, 500);
        assertEquals(45, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(15, flow.getChildAt(2).getTop());
        assertEquals(30, flow.getMeasuredHeight());
    }
}
