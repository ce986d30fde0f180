/*
 * Checks that binding CustomCheckboxPreference to a row lets the row's title wrap over several
 * lines instead of staying on one.
 */
package com.syvevel.acv;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // The title starts as single-line, so the assertion shows that binding changed it.
        title.setSingleLine(true);
        row.addView(title);

        // the attributes of the README's example, as inflating its preferences XML hands them over
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "autoplay")
                .addAttribute(android.R.attr.title, "Play each track as soon as its download has finished")
                .addAttribute(android.R.attr.defaultValue, "false")
                .build());
        // The view holder wraps the row, whose title view carries the standard android.R.id.title
        // id that a preference binds to.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }
}
