// Stands in for hellocharts' ColumnChartData (not served by any registry): the columns of a chart.
package lecho.lib.hellocharts.model;

import java.util.List;

public class ColumnChartData extends AbstractChartData {
	private List<Column> columns;
	private float fillRatio = 0.75f;

	public ColumnChartData(List<Column> columns) {
		this.columns = columns;
	}

	public ColumnChartData setColumns(List<Column> columns) {
		this.columns = columns;
		return this;
	}

	/** The share of each column's slot the column fills, 0 to 1. */
	public ColumnChartData setFillRatio(float fillRatio) {
		this.fillRatio = fillRatio;
		return this;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public float getFillRatio() {
		return fillRatio;
	}
}
