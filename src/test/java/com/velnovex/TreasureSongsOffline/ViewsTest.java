/*
 * Robolectric tests that check how the list view sizes its grid columns, drops its adapter, and
 * what bitmap format the manifest's Glide modules request. Each list test goes through show, which
 * makes a fresh list the activity's content at a given width and idles the main looper so layout
 * has run before any assertion.
 */
package com.velnovex.TreasureSongsOffline;

import static android.os.Looper.getMainLooper;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private RecyclerView show(int width) {
        RecyclerView list = new DetachingRecyclerView(activity);
        // The span count of 2 given here is only the starting value; the first test expects layout
        // at three reference widths to change it to 6.
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(list, new LayoutParams(width, MATCH_PARENT));
        // Running the queued main-looper work lets the layout pass happen; without it the span
        // count would still be the constructor's value.
        shadowOf(getMainLooper()).idle();
        return list;
    }

    private int columns(int width) {
        // Calls show, so the new list replaces whatever list was the activity's content before.
        return ((GridLayoutManager) show(width).getLayoutManager()).getSpanCount();
    }

    // The column count follows the laid-out list width (3x reference -> 6, 1x -> minimum 2),
    // and the same list, removed and added back at the same width, keeps its column count.
    @Test
    public void columnsFollowListWidth() {
        int ref = DisplayUtils.getReferenceWidth(activity);
        RecyclerView list = show(3 * ref);
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        assertEquals(6, grid.getSpanCount());
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and reattaching the same list at the same width checks that a new attach does
        // not reset the column count.
        parent.removeView(list);
        parent.addView(list, new LayoutParams(3 * ref, MATCH_PARENT));
        shadowOf(getMainLooper()).idle();
        assertEquals(6, grid.getSpanCount());
        assertEquals(2, columns(ref));
    }

    // The list drops its adapter when it leaves the window.
    @Test
    public void detachedListHasNoAdapter() {
        // MATCH_PARENT here is the layout-param constant, so the list fills the activity instead
        // of taking a pixel width.
        RecyclerView list = show(MATCH_PARENT);
        list.setAdapter(new RecyclerView.Adapter<ViewHolder>() {
            public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new ViewHolder(new View(parent.getContext())) {};
            }
            public void onBindViewHolder(ViewHolder holder, int position) {}
            public int getItemCount() { return 3; }
        });
        // Idling first lets the adapter's three items be laid out while attached, so the assertion
        // covers a list that actually used its adapter.
        shadowOf(getMainLooper()).idle();
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    // Glide loads the module from the manifest, and it asks for ARGB_8888 bitmaps.
    @Test
    public void glideUsesArgb8888() {
        // A one-element array lets the anonymous builder record the format, since a captured local
        // must be effectively final.
        DecodeFormat[] format = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(activity) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        };
        // If no parsed module calls setDecodeFormat, format[0] stays null and the assertion fails.
        for (GlideModule module : new ManifestParser(activity).parse()) {
            module.applyOptions(activity, builder);
        }
        assertEquals(PREFER_ARGB_8888, format[0]);
    }
}
