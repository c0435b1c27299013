// Stands in for hellocharts' Line (not served by any registry): a line through points, with its look.
package lecho.lib.hellocharts.model;

import android.graphics.Color;

import java.util.List;

public class Line {
	private final List<PointValue> values;
	private int color = Color.parseColor("#33B5E5");
	private ValueShape shape = ValueShape.CIRCLE;
	private int strokeWidth = 3;
	private int pointRadius = 6;
	private boolean hasLabelsOnlyForSelected;

	public Line(List<PointValue> values) {
		this.values = values;
	}

	public Line setColor(int color) {
		this.color = color;
		return this;
	}

	public Line setShape(ValueShape shape) {
		this.shape = shape;
		return this;
	}

	/** In dp. */
	public Line setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}

	/** In dp. */
	public Line setPointRadius(int pointRadius) {
		this.pointRadius = pointRadius;
		return this;
	}

	/** Value labels shown only for a touched point. */
	public Line setHasLabelsOnlyForSelected(boolean hasLabelsOnlyForSelected) {
		this.hasLabelsOnlyForSelected = hasLabelsOnlyForSelected;
		return this;
	}

	public List<PointValue> getValues() {
		return values;
	}

	public int getColor() {
		return color;
	}

	public ValueShape getShape() {
		return shape;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public int getPointRadius() {
		return pointRadius;
	}
}
