// Stand-in for the uni-app host program's main Activity, which holds the app's pages. Plain: an empty screen.
package io.dcloud;

import androidx.fragment.app.FragmentActivity;

public class PandoraEntry extends FragmentActivity {
}
