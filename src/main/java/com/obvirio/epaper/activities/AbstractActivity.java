package com.obvirio.epaper.activities;

import android.app.Activity;

/**
 * Base activity of the reader screens.
 */
public abstract class AbstractActivity extends Activity {
}
