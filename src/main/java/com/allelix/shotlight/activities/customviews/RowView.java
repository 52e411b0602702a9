/*
 * A View that holds no state: the constructor ignores its ImageView argument and equals defers to
 * View.
 */
package com.allelix.shotlight.activities.customviews;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class RowView extends View {
ImageView img;
public RowView(Context context,ImageView img) {
	super(context);
}
@Override
public boolean equals(Object o) {
	return super.equals(o);
}
}
