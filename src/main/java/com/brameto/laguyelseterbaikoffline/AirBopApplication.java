package com.brameto.laguyelseterbaikoffline;

import android.app.Application;

/**
 * Base application class of the app; AndromoApplication adds the app's own start-up work.
 */
public class AirBopApplication extends Application {
}
