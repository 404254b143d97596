/*
 * Drives a RecyclerView that shows a sensor's live values as a vertical list. configure picks the
 * sensor and calculator metadata and builds a new LiveDataListAdapter, setLiveData converts raw
 * readings through the sensor's calculator and refreshes the list, and
 * setListViewHeightBasedOnItems sizes the view to its bound rows. The list stays hidden until
 * readings arrive.
 */
package com.renbetor.apogeeconnect.fragments;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.configuration.DataCalculatorMetaInfo;
import com.renbetor.apogeeconnect.device.DeviceUtils;

public class LiveValuesDisplay {

    private final RecyclerView mContainer;
    private LiveDataListAdapter mAdapter;
    private DeviceUtils.SENSOR_ID mSensorId;
    private DataCalculatorMetaInfo mCalcInfo;


    public LiveValuesDisplay (RecyclerView container) {
        mContainer = container;

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContainer.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        mContainer.setLayoutManager(layoutManager);
        mContainer.setVisibility(View.GONE);
    }

    public void configure (DeviceUtils.SENSOR_ID sensorId, DataCalculatorMetaInfo calcInfo) {
        // Compares references, so passing the same sensor and metadata objects keeps the adapter,
        // while a different but equal metadata object rebuilds it.
        if (mSensorId != sensorId || mCalcInfo != calcInfo) {
            mSensorId = sensorId;
            mCalcInfo = calcInfo;
            mAdapter = new LiveDataListAdapter(mContainer.getContext(), mSensorId);
            mContainer.setAdapter(mAdapter);
            mContainer.setVisibility(View.GONE);
        }
    }

    public void setLiveData (double[] values) {
        // Without metadata no calculation runs and the adapter keeps its old values; the raw array
        // goes to the calculator uncopied. Visibility follows the raw values' length, not the
        // calculated ones.
        if (mCalcInfo != null) {
            double[] data = mSensorId.getLiveValueConfiguration().dataCalculator.calculate(values, mCalcInfo);
            mAdapter.setLiveData(data);
            mAdapter.notifyDataSetChanged();
        }

        mContainer.setVisibility((values.length > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Sums the measured heights of rows currently bound, skipping positions with no holder yet,
     * and sets that as the list height; returns false before configure has made an adapter.
     */
    public boolean setListViewHeightBasedOnItems() {
        if (mAdapter != null) {
            int numberOfItems = mAdapter.getItemCount();
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                LiveDataListAdapter.ModelCellHolder holder = (LiveDataListAdapter.ModelCellHolder) mContainer.findViewHolderForLayoutPosition(itemPos);
                if (holder == null) { continue; }
                View item = holder.container;

                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                item.measure(widthSpec, heightSpec);

                totalItemsHeight += item.getMeasuredHeight();
            }

            ViewGroup.LayoutParams lp = mContainer.getLayoutParams();
            lp.height = totalItemsHeight;
            mContainer.setLayoutParams(lp);
            mContainer.requestLayout();
            return true;

        } else {
            return false;
        }
    }

}
