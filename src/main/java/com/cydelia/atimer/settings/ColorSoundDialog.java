/*
 * Lets the user pick a tick sound and an alarm sound for each colour in R.array.colors, plus one
 * extra row for the last alarm. Both sound lists are loaded from PreferencesUtil in onCreate and
 * shown through the inner Adapter. They are written back in onDestroy. Each row's buttons open the
 * system ringtone picker, after first recording the row and the sound kind in mPickingPosition and
 * mIsPickingAlarm. onActivityResult uses those two fields to store the pick in the right list slot
 * and refresh that row. Entries are URI strings or the markers "none", "default_tick",
 * "default_alarm" and "default_last_alarm".
 */
package com.cydelia.atimer.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelia.atimer.R;
import com.cydelia.atimer.utils.PreferencesUtil;

import java.util.ArrayList;

public class ColorSoundDialog extends Activity {

    /**
     * With N colours there are N+1 rows, and bind reads both sound lists at every row position
     * including N. Each list must therefore hold at least N+1 entries.
     */
    private int[] mColors;
    private ArrayList<String> mAlarmSounds;
    private ArrayList<String> mTickSounds;
    private Adapter mAdapter;
    /**
     * Set in the button click just before launching the picker, and read when its result arrives.
     */
    private int mPickingPosition;
    private boolean mIsPickingAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.color_sound_dialog);

        mColors = getResources().getIntArray(R.array.colors);
        mTickSounds = PreferencesUtil.getTickSounds(this);
        mAlarmSounds = PreferencesUtil.getAlarmSounds(this);
        // Restores which row and kind the picker was opened for, so a result arriving after
        // recreation still lands in the right slot.
        if (savedInstanceState != null) {
            mPickingPosition = savedInstanceState.getInt("picking_position");
            mIsPickingAlarm = savedInstanceState.getBoolean("picking_alarm");
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        mAdapter = new Adapter();
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        super.onCreate(savedInstanceState);
    }

    /**
     * The picker may outlive this activity, so its target row and sound kind are kept.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("picking_position", mPickingPosition);
        outState.putBoolean("picking_alarm", mIsPickingAlarm);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Picks are persisted only here, when the activity is destroyed, including after the back
        // button finishes it.
        PreferencesUtil.setTickSounds(this, mTickSounds);
        PreferencesUtil.setAlarmSounds(this, mAlarmSounds);
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A null pick, such as choosing silent, is stored as "none"; any other pick is stored
            // as its URI string.
            Object uri = data.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String newUri = uri == null ? "none" : uri.toString();
            if (mIsPickingAlarm) {
                // Choosing the system default notification sound stores a marker instead of that
                // URI.
                if (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(uri)) {
                    // Position mColors.length, the last-alarm row, gets the separate
                    // "default_last_alarm" marker. Every other position gets "default_alarm".
                    newUri = mPickingPosition == mColors.length ? "default_last_alarm" : "default_alarm";
                }
                mAlarmSounds.set(mPickingPosition, newUri);
            } else {
                // For ticks, the default is stored as "default_tick" whatever the row.
                if (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(uri)) {
                    newUri = "default_tick";
                }
                mTickSounds.set(mPickingPosition, newUri);
            }
        }
        // The row is rebound even when the picker was cancelled, which leaves its labels
        // unchanged.
        mAdapter.notifyItemChanged(mPickingPosition);
    }

    /**
     * Rows 0 to N-1 are colour rows and row N is the text row for the last alarm.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private static final int TYPE_COLOR = 0;
        private static final int TYPE_TEXT = 1;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_COLOR:
                    return new ColorViewHolder(
                            LayoutInflater.from(ColorSoundDialog.this)
                                    .inflate(R.layout.color_sound_dialog_color_item, parent, false));
                case TYPE_TEXT:
                    return new TextViewHolder(
                            LayoutInflater.from(ColorSoundDialog.this)
                                    .inflate(R.layout.color_sound_dialog_text_item, parent, false));
            }
            // getItemViewType yields only the two types above, so this throw is reached only for
            // any other type value.
            throw new RuntimeException("Unknown view type: " + viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // For example, 5 colours give 6 rows: positions 0 to 4 are colours and position 5 is
            // the text row.
            return mColors.length + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position < mColors.length ? TYPE_COLOR : TYPE_TEXT;
        }
    }

    /**
     * The label of the last row is set once in the constructor. bind only refreshes the two sound
     * buttons it inherits.
     */
    private class TextViewHolder extends ViewHolder {
        public TextViewHolder(View view) {
            super(view);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(R.string.sound_picker_select_sound_last);
        }

        @Override
        protected void bind(int position) {
            super.bind(position);
        }
    }

    private class ColorViewHolder extends ViewHolder {

        ImageView mColorView;
        public ColorViewHolder(View view) {
            super(view);
            mColorView = (ImageView) view.findViewById(R.id.color);
        }

        @Override
        protected void bind(int position) {
            super.bind(position);
            // The swatch colour comes from mColors at the same position as the sound entries.
            mColorView.setImageDrawable(new ColorDrawable(mColors[position]));
        }
    }

    /**
     * Each row, colour or text, carries one tick button and one alarm button that both target the
     * row's current position.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private Button mTickSelectionButton;
        private Button mAlarmSelectionButton;

        private ViewHolder(View view) {
            super(view);

            mTickSelectionButton = ((Button) view.findViewById(R.id.tick));
            mTickSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker lists notification sounds, offers silent, and points its default
                    // entry at the system notification URI.
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.sound_picker_select_tick_sound));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // Preselects the current choice: "none" passes no existing URI, the marker
                    // maps to the default notification URI, and anything else is parsed as a URI.
                    String tickUri = mTickSounds.get(getAdapterPosition());
                    if (!"none".equals(tickUri)){
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, "default_tick".equals(tickUri)
                                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                : Uri.parse(tickUri));
                    }
                    // getAdapterPosition is read at click time, so the index matches the row as
                    // currently bound.
                    mPickingPosition = getAdapterPosition();
                    mIsPickingAlarm = false;
                    startActivityForResult(intent, 0);
                }
            });

            mAlarmSelectionButton = (Button) view.findViewById(R.id.alarm);
            mAlarmSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.sound_picker_select_alarm_sound));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    String alarmUri = mAlarmSounds.get(getAdapterPosition());
                    if (!"none".equals(alarmUri)){
                        // Both alarm markers map to the same default notification URI for
                        // preselection.
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, "default_alarm".equals(alarmUri) || "default_last_alarm".equals(alarmUri)
                                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                : Uri.parse(alarmUri));
                    }
                    mPickingPosition = getAdapterPosition();
                    mIsPickingAlarm = true;
                    startActivityForResult(intent, 0);
                }
            });
        }

        /**
         * Labels read NONE for "none" and DEFAULT for any marker. Any other value is shown by the
         * title RingtoneManager finds for that URI.
         */
        protected void bind(int position) {
            String tick = mTickSounds.get(position);
            String tickTextValue;
            if ("none".equals(tick)){
                tickTextValue = "NONE";
            } else if ("default_tick".equals(tick)){
                tickTextValue = "DEFAULT";
            } else {
                tickTextValue = RingtoneManager.getRingtone(ColorSoundDialog.this, Uri.parse(tick)).getTitle(ColorSoundDialog.this);
            }
            mTickSelectionButton.setText(tickTextValue);

            String alarm = mAlarmSounds.get(position);
            String alarmTextValue;
            if ("none".equals(alarm)){
                alarmTextValue = "NONE";
            } else if ("default_alarm".equals(alarm) || "default_last_alarm".equals(alarm)){
                alarmTextValue = "DEFAULT";
            } else {
                alarmTextValue = RingtoneManager.getRingtone(ColorSoundDialog.this, Uri.parse(alarm)).getTitle(ColorSoundDialog.this);
            }
            mAlarmSelectionButton.setText(alarmTextValue);
        }
    }
}
