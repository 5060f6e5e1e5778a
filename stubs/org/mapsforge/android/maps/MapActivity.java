// Stand-in for mapsforge 0.2.x (org.mapsforge.android.maps): the Activity that hosts a MapView.
package org.mapsforge.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
