package com.cydelia.atimer;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the set and workout editors.
 */
public class BaseActivity extends AppCompatActivity {
}
