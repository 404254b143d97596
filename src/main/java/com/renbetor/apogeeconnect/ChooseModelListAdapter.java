/*
 * Supplies the cells of the model-choosing grid, each an image and a name taken from parallel
 * arrays that DeviceUtils.SENSOR_ID returns for a firmware version. A boolean in the
 * "secret_sensor_menu" preferences picks the arrays: when it is set, the full lists are used;
 * otherwise the limited lists, filtered by model number, are used. Entry 0 of both arrays is
 * skipped, so grid position p shows entry p+1. Tapping a cell passes that name to the activity
 * through onModelChosen.
 */
package com.renbetor.apogeeconnect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbetor.apogeeconnect.device.DeviceUtils;

public class ChooseModelListAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Static, so every adapter instance shares the inflater set by the most recent constructor
         * call.
         */
        private static LayoutInflater inflater = null;
        private int[] smallImageIDs;
        private String[] names;

        private onModelChosen modelChosen;

        public interface onModelChosen{
            void selectModel(String modelName);
        }

        ChooseModelListAdapter(Activity activity, int firmwareVersion, String modelNumber) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            try {
                // The activity is the callback target; an activity that does not implement
                // onModelChosen is rejected here, with its name in the message.
                modelChosen = (onModelChosen) activity;

            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() +
                        " must implement onModelChosen");
            }


            DeviceUtils.SENSOR_ID sensorId = DeviceUtils.SENSOR_ID.NO_SENSOR_CHOSEN;
            SharedPreferences pref = activity.getSharedPreferences("secret_sensor_menu", Context.MODE_PRIVATE);

            boolean menuEnabled = pref.getBoolean("menu_enabled", false);


            // Negative firmware versions are clamped to 0 before the lookup.
            if(firmwareVersion < 0) firmwareVersion = 0;

            if(menuEnabled){
                names = sensorId.getNames(firmwareVersion);
                smallImageIDs = sensorId.getSmallImageIDs(firmwareVersion);
            } else {
                names = sensorId.getLimitedNames(firmwareVersion,modelNumber);
                smallImageIDs = sensorId.getLimitedSmallImageIDs(firmwareVersion,modelNumber);
            }

        }

        @Override
        public int getCount() {
            // One less than the array length because entry 0 is never shown; for example, a
            // four-entry array yields three cells.
            return this.smallImageIDs.length - 1;

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ModelCellHolder holder;
            View rowView;

            if(convertView == null){

                rowView = inflater.inflate(R.layout.model_row_item, parent, false);
                holder = new ModelCellHolder();

                holder.image =(ImageView) rowView.findViewById(R.id.modelImage);
                holder.modelString = (TextView) rowView.findViewById(R.id.modelText);
                rowView.setTag(holder);

            } else {
                rowView = convertView;
                holder = (ModelCellHolder) convertView.getTag();
            }


            // Offset by one to skip entry 0, matching getCount.
            holder.image.setImageResource(smallImageIDs[position+1]);

            holder.modelString.setText(names[position + 1]);
            holder.modelString.setTextColor(Color.rgb(0, 0, 0));

            // A fresh listener is attached on every bind and carries this cell's position, so a
            // recycled view reports the position it was last bound to.
            rowView.setOnClickListener(new OnItemClickListener(position));

            return rowView;
        }

    @Override
    public void onClick(View v) {
        Log.i("SensorRecyclerViewCell:", "Row clicked");
    }

    public static class ModelCellHolder {
            public ImageView image;
            public TextView modelString;
        }

        private class OnItemClickListener implements View.OnClickListener{
            private int mPosition;

            OnItemClickListener(int position){
                mPosition = position;
            }

            @Override
            public void onClick(View v) {

                // Uses the same +1 offset as getView, so the name reported is the one shown in the
                // tapped cell.
                modelChosen.selectModel(names[mPosition +1]);


            }
        }
    }
