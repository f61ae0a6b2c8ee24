/*
 * Supplies the page count and a label view for each tab position.
 */
package com.talrozo.app.ui;

import android.widget.TextView;

public interface SwipeyTabsAdapter {
    public int getCount();
    public TextView getTab(final int position, SwipeyTabs root);
}
