package com.cydelia.atimer;

import android.app.ListActivity;

/**
 * Base of the list screens, such as PickSet.
 */
public class BaseListActivity extends ListActivity {
}
