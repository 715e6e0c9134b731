package com.velnovex.TreasureSongsOffline;

import android.content.Context;

/**
 * The display facts that ColumnGridLayoutManager picks its column count from. Both come from
 * resources, so a configuration (a wider screen, say) can give its own.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The list width, in pixels, that the minimum column count is meant for.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
