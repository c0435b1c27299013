// Stands in for hellocharts' AbstractChartData (not served by any registry): the axes and value-label look a chart's data shares.
package lecho.lib.hellocharts.model;

import android.graphics.Color;

public abstract class AbstractChartData {
	private Axis axisXBottom;
	private Axis axisYLeft;
	private int valueLabelTextColor = Color.WHITE;
	private int valueLabelTextSize = 12;

	public void setAxisXBottom(Axis axisXBottom) {
		this.axisXBottom = axisXBottom;
	}

	public void setAxisYLeft(Axis axisYLeft) {
		this.axisYLeft = axisYLeft;
	}

	public void setValueLabelsTextColor(int valueLabelTextColor) {
		this.valueLabelTextColor = valueLabelTextColor;
	}

	/** In sp. */
	public void setValueLabelTextSize(int valueLabelTextSize) {
		this.valueLabelTextSize = valueLabelTextSize;
	}

	public Axis getAxisXBottom() {
		return axisXBottom;
	}

	public Axis getAxisYLeft() {
		return axisYLeft;
	}
}
