package com.renbetor.apogeeconnect;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * @ingroup GraphConnect
 * @defgroup RecyclerViewAdapter
 *
 * @brief Handles conversion of a list of strings to appropriately formatted views.
 *
 * The RecyclerViewAdapter package uses the StringRecyclerViewAdapter class to present the user with a list of
 * data items for easy viewing.
 */

/**
 * @ingroup RecyclerViewAdapter
 *
 * @brief Converts data into visually interactable Views.
 *
 * StringRecyclerViewAdapter is used to populate and manage RecyclerView lists.
 */

public class StringRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> stringData;

    private ItemLongPressedInterface itemLongPressedInterface = null;
    private ItemPressedInterface itemPressedInterface = null;

    /**
     * @ingroup RecyclerViewAdapter
     *
     * @brief Sets the data to be converted.
     *
     * @param displayData All data considered viable to be displayed.
     * @param context Context of the class; used as the press listeners if it implements them.
     */

    public StringRecyclerViewAdapter(List<String> displayData, Context context) {
        // The list is kept, not copied; a caller that changes it must notify the adapter.
        stringData = displayData;

        // Either interface is optional; a failed cast leaves the field null, which the click
        // handlers check. A null context casts without error and also leaves null.
        try{
            this.itemLongPressedInterface = (ItemLongPressedInterface)context;
        } catch(ClassCastException e) {
            Log.v("CLASS_EXCEPTION", "Class is not a viable ItemLongPressedInterface");
        }

        try{
            this.itemPressedInterface = (ItemPressedInterface)context;
        } catch(ClassCastException e) {
            Log.v("CLASS_EXCEPTION", "Class is not a viable ItemPressedInterface");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recorded_data_row_item, parent, false);

        // Every row uses the same layout; the view type is ignored.
        return new RecordedDataViewHolder(view);
    }

    /**
     * The cast holds because onCreateViewHolder only makes RecordedDataViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RecordedDataViewHolder)holder).dataPoint.setText(stringData.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if(stringData != null){
            return stringData.size();
        } else {
            return 0;
        }
    }

    /**
     * @ingroup RecyclerViewAdapter
     *
     * @brief Stores and recycles views as they are scrolled off screen.
     */

    public class RecordedDataViewHolder extends RecyclerView.ViewHolder{

        /**
         * The holder is an inner class so its listeners read the adapter's interface fields.
         */
        TextView dataPoint;

        /**
         * @ingroup RecyclerViewAdapter
         *
         * @brief Constructor for the viewholder.
         *
         * Also sets the click listeners that forward presses to the attached interfaces.
         *
         * @param itemView View to be held.
         */

        RecordedDataViewHolder(View itemView){
            super(itemView);

            dataPoint = (TextView) itemView.findViewById(R.id.recordedDataPoint);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemLongPressedInterface != null) {
                        // The layout position can differ from the adapter position while updates
                        // are pending.
                        int position = getLayoutPosition();
                        itemLongPressedInterface.onItemLongPressed(position);
                    }
                    // Returning true consumes the long press even without a listener, so no click
                    // follows it.
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemPressedInterface != null) {
                        int position = getLayoutPosition();
                        itemPressedInterface.onItemPressed(position);
                    }
                }
            });
        }

    }

    /**
     * Implemented by the context given to the constructor, if at all.
     */
    public interface ItemLongPressedInterface {
        void onItemLongPressed(int position);
    }

    public interface ItemPressedInterface{
        void onItemPressed(int position);
    }
}
