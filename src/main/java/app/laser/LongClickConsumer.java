/*
 * Consumes every long click by returning true, so nothing further handles it.
 */
package app.laser;

import android.view.View;

public final class LongClickConsumer implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        return true;
    }
}
