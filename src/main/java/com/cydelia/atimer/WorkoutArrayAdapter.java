/*
 * Binds a list of names to rows with play, edit and delete buttons and a summary line. Each name
 * is looked up in Data as a Set or a Workout depending on isSet. bindRow inflates or reuses the
 * row, tags each button with its position and attaches the one listener given by
 * setClickListeners. ArrayAdapter.getView then fills the text view named by textViewResourceId
 * with the name. setIsSet and setClickListeners should be called before rows are drawn.
 */
package com.cydelia.atimer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

public class WorkoutArrayAdapter extends ArrayAdapter<String> {
    LayoutInflater mInflater;
    private View.OnClickListener mClickListener;
    boolean isSet;
    int layout;
    Data data;

    public WorkoutArrayAdapter (Context context, int layout, int textViewResourceId) {
        super(context, layout, textViewResourceId);
        mInflater = LayoutInflater.from(context);
        data = Data.getInstance(context);
    }

    public void setClickListeners(View.OnClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    public void setIsSet(boolean isSet) {
        this.isSet = isSet;
    }

    class ViewHolder {
        ImageButton play;
        ImageButton delete;
        ImageButton edit;
        TextView info;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // bindRow always returns a non-null row, so super.getView reuses it instead of inflating
        // the layout passed to the constructor; main_list_item must therefore contain the
        // textViewResourceId view.
        convertView = bindRow(convertView, position);
        return super.getView(position, convertView, parent);
    }

    private View bindRow(View convertView, int position) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.main_list_item, null);
            holder = new ViewHolder();
            holder.play = (ImageButton) convertView
                    .findViewById(R.id.play);
            holder.edit = (ImageButton) convertView
                    .findViewById(R.id.edit);
            holder.delete = (ImageButton) convertView
                    .findViewById(R.id.menu);
            holder.info = (TextView) convertView.findViewById(R.id.info);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.play.setFocusable(true);
        holder.play.setClickable(true);
        holder.edit.setFocusable(true);
        holder.edit.setClickable(true);
        holder.delete.setFocusable(true);
        holder.delete.setClickable(true);

        // The shared click listener reads these tags to tell which row was tapped; they are reset
        // on each bind because recycled rows change position.
        holder.play.setTag(Integer.valueOf(position));
        holder.delete.setTag(Integer.valueOf(position));
        holder.edit.setTag(Integer.valueOf(position));

        if (isSet) {
            Set s = data.getSet(getItem(position));
            // For 3 actions totalling 3725 seconds this shows the count, the actions string and
            // "01:02:05"; an empty Set shows nothing.
            if (s.actions.size() != 0)
                holder.info.setText(s.actions.size() + " " + getContext().getString(R.string.actions) + ", " + Workout.fixTime(s.getTotalTime(), true));
            else
                holder.info.setText("");
        } else {
            Workout w = data.getWorkout(getItem(position));
            if (w.getSetNames().size() != 0) {
                holder.info.setText(w.size() + " " + getContext().getString(R.string.sets).toLowerCase() + ", "
                        + Workout.fixTime(w.getTotalTime(), true));
            } else
                holder.info.setText("");
        }
        holder.play.setOnClickListener(mClickListener);
        holder.edit.setOnClickListener(mClickListener);
        holder.delete.setOnClickListener(mClickListener);
        return convertView;
    }

}
