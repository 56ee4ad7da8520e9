/*
 * Sets all four animation durations (add, remove, change and move) to 150 ms on construction.
 */
package unnamed;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the app's lists: the default animations, shortened.
 */
public class LectureItemAnimator extends DefaultItemAnimator {

    public LectureItemAnimator() {
        setAddDuration(150);
        setRemoveDuration(150);
        setChangeDuration(150);
        setMoveDuration(150);
    }
}
