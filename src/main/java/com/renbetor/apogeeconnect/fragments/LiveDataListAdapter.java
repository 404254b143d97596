/*
 * Lists one row per configured live output of a sensor, each with an image, name, formatted value
 * and units. The constructor takes the row data from the sensor's LiveValueConfiguration and
 * checks that its arrays line up; setLiveData swaps in new values, and the caller must then notify
 * the adapter to rebind.
 */
package com.renbetor.apogeeconnect.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.R;
import com.renbetor.apogeeconnect.configuration.LiveValueConfiguration;
import com.renbetor.apogeeconnect.device.DeviceUtils;

public class LiveDataListAdapter extends RecyclerView.Adapter<LiveDataListAdapter.ModelCellHolder> {

    private static LayoutInflater inflater;

    /**
     * Calculated values indexed like the configuration arrays; empty until the first setLiveData,
     * which keeps every row hidden.
     */
    private double [] mLiveData = {};

    private int length = 0;
    private LiveValueConfiguration configuration;

    public static class ModelCellHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView name;
        public TextView measurement;
        public TextView units;
        public ConstraintLayout container;

        public ModelCellHolder(View itemView) {
            super(itemView);

            image = (ImageView)itemView.findViewById(R.id.itemImageView);
            name = (TextView) itemView.findViewById(R.id.measurementNameTextView);
            measurement = (TextView)itemView.findViewById(R.id.measurementTextView);
            units = (TextView) itemView.findViewById(R.id.unitsTextView);
            container = (ConstraintLayout) itemView.findViewById(R.id.measurmentConstraintLayout);
        }
    }


    public LiveDataListAdapter (Context context, DeviceUtils.SENSOR_ID sensorId) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        configuration = sensorId.getLiveValueConfiguration();

        // Row i reads index i of all five arrays, so differing lengths throw a RuntimeException
        // here rather than an index error during binding.
        if (configuration.numberFormats.length != configuration.outputsResources.length ||
                configuration.numberFormats.length != configuration.unitsResources.length ||
                configuration.numberFormats.length != configuration.imageResources.length ||
                configuration.numberFormats.length != configuration.imageColors.length) {
            throw new RuntimeException("Live Value Configuration: "+ configuration.toString() + " must have the same length in each array");
        }

        // Row count, fixed for the life of this adapter.
        length = configuration.numberFormats.length;

    }

    /**
     * Keeps the array by reference and does not notify, so the caller triggers the rebind.
     */
    public void setLiveData (double[] liveData) {
        this.mLiveData = liveData;
    }

    @NonNull
    @Override
    public ModelCellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.measurement_row_item, parent, false);
        return new ModelCellHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ModelCellHolder holder, int position) {
        // Rows stay in the list but collapse while no values are present, since getItemCount
        // ignores the data.
        if (mLiveData.length == 0) {
            holder.container.setVisibility(View.GONE);
            return;
        } else {
            holder.container.setVisibility(View.VISIBLE);
        }

        if (position >= length) {
            holder.name.setText("Invalid");
            holder.units.setText("Invalid");
            holder.measurement.setText("Invalid");
            holder.image.setImageResource(R.drawable.dial);
        } else {
            holder.image.setImageResource(configuration.imageResources[position]);
            holder.name.setText(configuration.outputsResources[position]);
            holder.units.setText(configuration.unitsResources[position]);
            // The value for a row must exist: data shorter than the configured rows throws at this
            // index. With a format of %.2f, 3.14159 would show as 3.14.
            String number = String.format(configuration.numberFormats[position], mLiveData[position]);
            holder.measurement.setText(number);

        }

    }

    @Override
    public int getItemCount() {
        return length;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
