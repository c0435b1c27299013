// Stands in for hellocharts' ComboLineColumnChartData (not served by any registry): columns with lines drawn over them.
package lecho.lib.hellocharts.model;

public class ComboLineColumnChartData extends AbstractChartData {
	private ColumnChartData columnChartData;
	private LineChartData lineChartData;

	public ComboLineColumnChartData setColumnChartData(ColumnChartData columnChartData) {
		this.columnChartData = columnChartData;
		return this;
	}

	public ComboLineColumnChartData setLineChartData(LineChartData lineChartData) {
		this.lineChartData = lineChartData;
		return this;
	}

	public ColumnChartData getColumnChartData() {
		return columnChartData;
	}

	public LineChartData getLineChartData() {
		return lineChartData;
	}
}
