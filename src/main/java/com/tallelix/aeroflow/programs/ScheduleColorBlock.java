/*
 * Pairs a ScheduleBlock with the image and legend views that draw it, and passes id, module type
 * and defined state through to the wrapped block. Setting the defined state also shows or hides
 * the image and legend together, so the on-screen block follows the data.
 */
package com.tallelix.aeroflow.programs;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

public class ScheduleColorBlock implements Serializable {
    private static final long serialVersionUID = 2L;

    /**
     * Public and replaceable. Every delegating getter and setter reads whichever block this field
     * holds at call time and throws if it is null.
     */
    public ScheduleBlock scheduleBlock;
    private ImageView colorImageView;
    private LinearLayout legend;
    private TextView legendText;

    public ScheduleColorBlock(ScheduleBlock scheduleBlock, ImageView colorImageView, LinearLayout legend, TextView legendText) {
        this.scheduleBlock = scheduleBlock;
        this.colorImageView = colorImageView;
        this.legend = legend;
        this.legendText = legendText;
    }

    public ScheduleBlock getScheduleBlock() {
        return scheduleBlock;
    }

    public void setScheduleBlock(ScheduleBlock scheduleBlock) {
        this.scheduleBlock = scheduleBlock;
    }

    public ImageView getColorImageView() {
        return colorImageView;
    }

    public void setColorImageView(ImageView colorImageView) {
        this.colorImageView = colorImageView;
    }

    public LinearLayout getLegend() {
        return legend;
    }

    public void setLegend(LinearLayout legend) {
        this.legend = legend;
    }

    public TextView getLegendText() {
        return legendText;
    }

    public void setLegendText(TextView legendText) {
        this.legendText = legendText;
    }

    public int getId() {
        return scheduleBlock.getId();
    }

    public void setId(int id) {
        scheduleBlock.setId(id);
    }

    public int getModuleType() {
        return scheduleBlock.getModuleType();
    }

    public void setModuleType(int moduleType) {
        scheduleBlock.setModuleType(moduleType);
    }

    public boolean isDefined() {
        return scheduleBlock.isDefined();
    }

    /**
     * Updates the wrapped block first and then the views, so colorImageView and legend must both
     * be set or the view step throws after the data has already changed.
     */
    public void setDefined(boolean defined) {
        scheduleBlock.setDefined(defined);
        if(defined) {
            setBlockVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the views but keeps their layout space, so the views around them do
            // not shift.
            setBlockVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the image and the legend container change; legendText is not touched here.
     */
    private void setBlockVisibility(int visibility) {
        colorImageView.setVisibility(visibility);
        legend.setVisibility(visibility);
    }
}
