/*
 * Shows the colors from the colors array resource in a grid; tapping one ends the activity with
 * RESULT_OK and an intent carrying that color and the pos extra it was started with. The settings
 * button opens ColorSoundDialog on top without closing this one.
 */
package com.cydelia.atimer.seteditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import com.cydelia.atimer.R;
import com.cydelia.atimer.settings.ColorSoundDialog;

public class ColorDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before content is added, so it precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.color_dialog);
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ColorDialog.this, ColorSoundDialog.class));
            }
        });
        ((GridView) findViewById(R.id.grid)).setAdapter(new GridAdapter());
        super.onCreate(savedInstanceState);
    }

    /**
     * Overloads finish: it packs the result, then calls the no-argument finish. pos falls back to
     * 0 when the starting intent had none.
     */
    private void finish(int color) {
        Intent intent = new Intent();
        intent.putExtra("color", color);
        intent.putExtra("pos", getIntent().getIntExtra("pos", 0));
        setResult(RESULT_OK, intent);
        finish();
    }

    private class GridAdapter extends BaseAdapter {
        private int[] mColors;

        public GridAdapter() {
            // Loaded once per adapter; each entry is both drawn as a cell and returned as the
            // chosen color.
            mColors = getResources().getIntArray(R.array.colors);
        }

        @Override
        public int getCount() {
            return mColors.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ColorDialog.this).inflate(
                        R.layout.color_dialog_item, parent, false);
                // The listener is attached only when a view is created, and it reads the color
                // from the tag, which every getView call resets, so a recycled cell reports the
                // color it is now showing.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish((int) v.getTag());
                    }
                });
            }
            ImageButton button = (ImageButton) convertView;
            button.setImageDrawable(new ColorDrawable(mColors[position]));
            convertView.setTag(mColors[position]);
            return convertView;
        }
    }
}
