// Stands in for hellocharts' LineChartData (not served by any registry): the lines of a chart.
package lecho.lib.hellocharts.model;

import java.util.List;

public class LineChartData extends AbstractChartData {
	private List<Line> lines;

	public LineChartData(List<Line> lines) {
		this.lines = lines;
	}

	public LineChartData setLines(List<Line> lines) {
		this.lines = lines;
		return this;
	}

	public List<Line> getLines() {
		return lines;
	}
}
