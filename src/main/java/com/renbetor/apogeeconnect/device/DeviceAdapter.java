/*
 * Binds a list of SensorRecyclerViewCell entries to sensor_row_item rows in a RecyclerView, one
 * row per cell. Each row shows alias, type, serial number, uncollected log count, connection and
 * logging state, and live readings through a nested LiveValuesDisplay. Taps and long presses go
 * from DeviceViewHolder to a ClickListener registered with setOnItemClickListener, which must be
 * set before the first tap. The list is kept by reference, so changes to it appear only after the
 * caller notifies the adapter.
 */
package com.renbetor.apogeeconnect.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.R;
import com.renbetor.apogeeconnect.SensorRecyclerViewCell;
import com.renbetor.apogeeconnect.fragments.LiveValuesDisplay;

import java.util.List;
import java.util.Locale;

public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Static, so one listener serves every DeviceAdapter instance and the last call to
     * setOnItemClickListener on any of them wins; until one is set, a tap throws
     * NullPointerException.
     */
    private static ClickListener clickListener;
    private List<SensorRecyclerViewCell> sensorCells;
    private Context context;



    /**
     * Keeps the given list itself, not a copy; getItemCount and binding read it each time.
     */
    public DeviceAdapter(Context context, List<SensorRecyclerViewCell> sensorCells) {
        this.context = context;
        this.sensorCells = sensorCells;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.sensor_row_item, parent, false);
        return new DeviceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SensorRecyclerViewCell cell = sensorCells.get(position);
        // The cast holds because onCreateViewHolder only ever creates DeviceViewHolder.
        DeviceViewHolder localHolder = (DeviceViewHolder) holder;
        localHolder.image.setImageResource(cell.getSensorID().getImageID());
        localHolder.sensorAliasTextView.setText(cell.getSensorAlias());
        localHolder.sensorTypeTextView.setText(cell.getSensorTypeString());
        // Formats the count with the default locale, so the digits follow the device's settings.
        localHolder.logsAvailableTextView.setText(
                String.format(Locale.getDefault(), "Uncollected Logs: %d", cell.logsToCollect));
        localHolder.connectedLabel.setText(cell.isConnected() ? R.string.show_connected_text : R.string.show_not_connected_text);
        localHolder.loggingLabel.setText(cell.isLogging() ? R.string.show_logging_text : R.string.show_not_logging_text);
        localHolder.connectedImage.setImageResource(cell.isConnected() ? R.drawable.check : R.drawable.x_icon);
        localHolder.loggingImage.setImageResource(cell.isLogging() ? R.drawable.check : R.drawable.x_icon);
        localHolder.serialNumberTextView.setText(context.getResources().getString(R.string.serial_table_cell, cell.serialNumber));

        // Configures the display for this cell's sensor before feeding data. A disconnected cell
        // gets an empty array so that a recycled row shows no readings left from another sensor.
        localHolder.liveValuesDisplay.configure(cell.sensorID, cell.metaInfo);
        if (cell.connected) {
            localHolder.liveValuesDisplay.setLiveData(cell.liveData);
        } else {
            localHolder.liveValuesDisplay.setLiveData(new double[]{});
        }

    }

    @Override
    public int getItemCount() {
        return sensorCells.size();
    }


    public static class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView image;
        public TextView sensorAliasTextView;
        public TextView sensorTypeTextView;
        public TextView logsAvailableTextView;
        public TextView connectedLabel;
        public TextView loggingLabel;
        public ImageView connectedImage;
        public ImageView loggingImage;
        public TextView serialNumberTextView;

        public RecyclerView liveReadingRecyclerView;
        public LiveValuesDisplay liveValuesDisplay;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.sensorListImage);
            sensorAliasTextView = itemView.findViewById(R.id.sensorAlias);
            sensorTypeTextView = itemView.findViewById(R.id.sensorTypeTextView);
            logsAvailableTextView = itemView.findViewById(R.id.currentUpdateTextView);
            connectedLabel = itemView.findViewById(R.id.connectedLabel);
            loggingLabel = itemView.findViewById(R.id.loggingLabel);
            connectedImage = itemView.findViewById(R.id.connectedImageView);
            loggingImage = itemView.findViewById(R.id.loggingImageView);
            serialNumberTextView = itemView.findViewById(R.id.serialNumberLabel);

            liveReadingRecyclerView = itemView.findViewById(R.id.liveReadingRecyclerView);
            // Each holder owns its own LiveValuesDisplay around the nested RecyclerView, reused
            // across rebinds.
            liveValuesDisplay = new LiveValuesDisplay(liveReadingRecyclerView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the row's current adapter position, which can be RecyclerView.NO_POSITION if
            // the item was removed before the tap was handled.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition());
            // Returns false, so the long press is not marked as consumed.
            return false;
        }

    }

    public void setOnItemClickListener(ClickListener clickListener) {
        DeviceAdapter.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
