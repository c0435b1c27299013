// Stands in for hellocharts' ComboLineColumnChartView (not served by any registry): draws the columns, the lines
// over them and the left and bottom axes, plainly (no touch, zoom or animation).
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.ValueShape;

public class ComboLineColumnChartView extends View {
	private static final int Y_STEPS = 4;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ComboLineColumnChartData data;

	public ComboLineColumnChartView(Context context) {
		super(context);
	}

	public ComboLineColumnChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComboLineColumnChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setComboLineColumnChartData(ComboLineColumnChartData data) {
		this.data = data;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (data == null) {
			return;
		}
		float dp = getResources().getDisplayMetrics().density;
		ColumnChartData columnData = data.getColumnChartData();
		List<Column> columns = columnData != null ? columnData.getColumns() : new ArrayList<Column>();
		List<Line> lines = data.getLineChartData() != null ? data.getLineChartData().getLines() : new ArrayList<Line>();

		// value ranges: x runs over the column slots and the points, y from 0 (or below) to the highest value
		float maxX = columns.size() - 1, minY = 0, maxY = 0;
		for (Column column : columns) {
			for (SubcolumnValue v : column.getValues()) {
				minY = Math.min(minY, v.getValue());
				maxY = Math.max(maxY, v.getValue());
			}
		}
		for (Line line : lines) {
			for (PointValue p : line.getValues()) {
				maxX = Math.max(maxX, p.getX());
				minY = Math.min(minY, p.getY());
				maxY = Math.max(maxY, p.getY());
			}
		}
		if (maxY <= minY) {
			maxY = minY + 1;
		}
		float minX = -0.5f;
		maxX += 0.5f;

		paint.setTextSize(12 * dp);
		Axis axisX = data.getAxisXBottom();
		Axis axisY = data.getAxisYLeft();
		float labelWidth = 0;
		for (int i = 0; axisY != null && i <= Y_STEPS; i++) {
			labelWidth = Math.max(labelWidth, paint.measureText(label(minY + (maxY - minY) * i / Y_STEPS)) + 4 * dp);
		}
		float left = getPaddingLeft() + 4 * dp + labelWidth;
		float top = getPaddingTop() + paint.getTextSize();
		float right = getWidth() - getPaddingRight() - 8 * dp;
		float bottom = getHeight() - getPaddingBottom() - 4 * dp - (axisX != null ? paint.getFontSpacing() + 4 * dp : 0);
		if (right <= left || bottom <= top) {
			return;
		}
		float sx = (right - left) / (maxX - minX);
		float sy = (bottom - top) / (maxY - minY);

		// axes
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		if (axisY != null) {
			paint.setTextAlign(Paint.Align.RIGHT);
			for (int i = 0; i <= Y_STEPS; i++) {
				float v = minY + (maxY - minY) * i / Y_STEPS;
				float y = bottom - (v - minY) * sy;
				if (axisY.hasLines()) {
					paint.setColor(Color.LTGRAY);
					canvas.drawLine(left, y, right, y, paint);
				}
				paint.setColor(axisY.getTextColor());
				canvas.drawText(label(v), left - 4 * dp, y + paint.getTextSize() / 3, paint);
			}
		}
		if (axisX != null) {
			paint.setTextAlign(Paint.Align.CENTER);
			for (AxisValue v : axisX.getValues()) {
				float x = left + (v.getValue() - minX) * sx;
				if (axisX.hasLines()) {
					paint.setColor(Color.LTGRAY);
					canvas.drawLine(x, top, x, bottom, paint);
				}
				paint.setColor(axisX.getTextColor());
				canvas.drawText(v.getLabel() != null ? v.getLabel() : label(v.getValue()), x, bottom + 4 * dp + paint.getTextSize(), paint);
			}
		}
		paint.setColor(Color.GRAY);
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);

		// columns: the bars of a column stand side by side within fillRatio of its slot
		float zero = bottom - (0 - minY) * sy;
		float width = columnData != null ? sx * columnData.getFillRatio() : 0;
		for (int i = 0; i < columns.size(); i++) {
			List<SubcolumnValue> values = columns.get(i).getValues();
			float x = left + (i - minX) * sx - width / 2;
			for (int j = 0; j < values.size(); j++) {
				float y = bottom - (values.get(j).getValue() - minY) * sy;
				paint.setColor(values.get(j).getColor());
				canvas.drawRect(x + width * j / values.size(), Math.min(y, zero), x + width * (j + 1) / values.size(), Math.max(y, zero), paint);
			}
		}

		// lines over the columns, each point marked with a circle
		for (Line line : lines) {
			Path path = new Path();
			for (int i = 0; i < line.getValues().size(); i++) {
				PointValue p = line.getValues().get(i);
				float x = left + (p.getX() - minX) * sx;
				float y = bottom - (p.getY() - minY) * sy;
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			paint.setColor(line.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(line.getStrokeWidth() * dp);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.FILL);
			for (PointValue p : line.getValues()) {
				if (line.getShape() == ValueShape.CIRCLE) {
					canvas.drawCircle(left + (p.getX() - minX) * sx, bottom - (p.getY() - minY) * sy, line.getPointRadius() * dp, paint);
				}
			}
		}
	}

	private static String label(float v) {
		return v == (int) v ? String.valueOf((int) v) : String.format("%.1f", v);
	}
}
