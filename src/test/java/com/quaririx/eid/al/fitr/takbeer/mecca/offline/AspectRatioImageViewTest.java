/*
 * Each view is built from an attribute set made in the test and given exact measure specs. The
 * test then checks the size onMeasure picks. The first case uses fit alone. The second adds a
 * parent found by id, whose size and the ratios are expected to cap the result.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void sizesTheIconByItsFitAndTheParentRatios() {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView byHeight = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "height").build());
        byHeight.setImageResource(R.drawable.app_icon);
        // With fit="height" the height follows the spec (50) and the width is expected to follow
        // it: 50, not the 300 offered.
        byHeight.measure(exactly(300), exactly(50));
        assertEquals(50, byHeight.getMeasuredWidth());
        assertEquals(50, byHeight.getMeasuredHeight());

        FrameLayout parent = new FrameLayout(context);
        // The id matches the parentId attribute below, which is how the view finds this parent.
        parent.setId(R.id.custom_text);
        parent.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        AspectRatioImageView capped = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.parentId, "@id/custom_text")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        capped.setImageResource(R.drawable.app_icon);
        parent.addView(capped);
        // Parent 200×400 at ratios 0.5 caps width at 100 and height at 200. Both are under the 300
        // offered, and the expected size is 100×100.
        capped.measure(exactly(300), exactly(300));
        assertEquals(100, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }

    /**
     * An EXACTLY spec offers the view exactly this size.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }
}
