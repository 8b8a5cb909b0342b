package kotlinx.android.synthetic;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.Fragment;

/**
 * Stand-in for the view lookups of the removed kotlin-android-extensions compiler plugin: the
 * `kotlinx.android.synthetic.main.<layout>` properties call these. Like the plugin's, a lookup on a
 * fragment without a view gives null, and the result's nullability is left to the caller.
 */
public final class SyntheticViews {
    private SyntheticViews() {
    }

    /**
     * Searches afresh per call; the plugin cached found views per fragment and activity.
     */
    public static <T extends View> T find(Fragment fragment, int id) {
        View view = fragment.getView();
        return view == null ? null : view.<T>findViewById(id);
    }

    public static <T extends View> T find(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static <T extends View> T find(View view, int id) {
        return view.findViewById(id);
    }
}
