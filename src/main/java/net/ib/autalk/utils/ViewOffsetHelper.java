/*
 * Package contract for reading left, top and bottom offsets, setting the top offset, and reading
 * view edges.
 */
package net.ib.autalk.utils;

import android.view.View;

interface ViewOffsetHelper {

  void setTopOffset(int offset);

  int getLeftOffset();

  int getTopOffset();

  int getBottomOffset();

  int getViewLeft(View view);

  int getViewTop(View view);

  int getViewBottom(View view);
}
