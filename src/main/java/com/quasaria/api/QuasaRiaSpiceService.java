/*
 * RoboSpice service that runs the app's spice requests without any response cache.
 */
package com.quasaria.api;

import com.octo.android.robospice.UncachedSpiceService;

public class QuasaRiaSpiceService extends UncachedSpiceService {
}
