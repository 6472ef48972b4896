package com.buongiorno.wrapper;

import android.app.Activity;

/**
 * Stand-in for the distribution wrapper's activity base: a plain Activity.
 */
public class SuperStartActivity extends Activity
{
}
