// Stands in for hellocharts' Axis (not served by any registry): an axis with its labels, name and grid lines.
package lecho.lib.hellocharts.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class Axis {
	private List<AxisValue> values = new ArrayList<AxisValue>();
	private boolean hasLines;
	private int textColor = Color.LTGRAY;
	private String name;

	public Axis setHasLines(boolean hasLines) {
		this.hasLines = hasLines;
		return this;
	}

	/** Fixed labelled positions; with none, the chart picks evenly spaced values. */
	public Axis setValues(List<AxisValue> values) {
		this.values = values;
		return this;
	}

	public Axis setTextColor(int textColor) {
		this.textColor = textColor;
		return this;
	}

	public Axis setName(String name) {
		this.name = name;
		return this;
	}

	public List<AxisValue> getValues() {
		return values;
	}

	public boolean hasLines() {
		return hasLines;
	}

	public int getTextColor() {
		return textColor;
	}

	public String getName() {
		return name;
	}
}
