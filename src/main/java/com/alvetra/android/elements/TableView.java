/*
 * Lays child views out on an equal grid inside a RelativeLayout, giving every cell w/cols by
 * h/rows. setSize must run first, because it allocates the cell array that addView and onLayout
 * index.
 */
package com.alvetra.android.elements;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class TableView extends RelativeLayout {
View[][] views;
int rows;
int cols;
/*****************************************************************************************/
public TableView(Context context) {
    super(context);
}
public void setSize(int cols, int rows) {
    this.rows = rows;
    this.cols = cols;

    views = new View[rows][cols];
}
public void setCols(int cols) {
    this.cols = cols;
}
public void setRows(int rows) {
    this.rows = rows;
}
/**
 * The index is row-major: with 3 columns, index 7 goes to column 1, row 2.
 */
public void insertView(View view, int index) {
    addView(view, (index%cols), (index/cols));
}
/**
 * Putting a view into an occupied cell first removes the previous view from the layout.
 */
@Override public void addView(View view, int x, int y) {
    if(views[y][x]!=null)
	this.removeView(views[y][x]);

    views[y][x] = view;

	// pas de padding
    addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
}
/**
 * Integer division leaves the remainder unused at the right and bottom: a width of 100 with 3
 * columns gives 33-pixel cells and 1 spare pixel.
 */
@Override public void onLayout(boolean changed, int l, int t, int r, int b) {
    int w = r - l;
    int h = b - t;
    int col_w = w/cols;
    int row_h = h/rows;

    int x = col_w * (cols-1);
    int y = row_h * (rows-1);

    for(int i=rows-1;i>=0;i--) {
	for(int j=cols-1;j>=0;j--) {
	    if(views[i][j]!=null) {
		views[i][j].layout(x, y, x + col_w, y + row_h);
	    }
	    x-=col_w;
	}
	x = col_w * (cols-1);
	y-=row_h;
    }
}
/*****************************************************************************************/
}
