/*
 * Turns one ThingSpeak field into a hellocharts column chart. loadChartData requests the field's
 * last entries through ThingSpeakChannel.loadFeed, makes a one-bar column of each numeric value,
 * labels the time axis every few columns and rounds the value axis to whole label steps. The
 * setters only store options, so they must come before loadChartData, which blocks on the network
 * and reports only when the feed loaded and a listener is set.
 */
package iot.arduino.control;

import iot.arduino.control.model.ChannelFeed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;

// Loads a ThingSpeak channel field's last entries as a column chart and hands it to its listener.
public class ThingSpeakColumnChart {

	private long channelId;
	private int fieldId;
	private int numberOfEntries = 100;
	private int valueAxisLabelInterval = 1;
	/**
	 * The integer modulo below means 0 throws ArithmeticException; 3 labels columns 0, 3, 6 and so
	 * on.
	 */
	private int dateAxisLabelInterval = 1;
	private int lineColor;
	private int axisColor;
	private Date chartStartDate;
	private ChartDataUpdateListener listener;

	public interface ChartDataUpdateListener {
		void onChartDataUpdated(long channelId, int fieldId, String fieldName, ColumnChartData chartData, Viewport maxViewport, Viewport initialViewport);
	}

	public ThingSpeakColumnChart(long channelId, int fieldId) {
		this.channelId = channelId;
		this.fieldId = fieldId;
	}

	public void setNumberOfEntries(int numberOfEntries) {
		this.numberOfEntries = numberOfEntries;
	}

	public void setValueAxisLabelInterval(int valueAxisLabelInterval) {
		this.valueAxisLabelInterval = valueAxisLabelInterval;
	}

	public void setDateAxisLabelInterval(int dateAxisLabelInterval) {
		this.dateAxisLabelInterval = dateAxisLabelInterval;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public void setAxisColor(int axisColor) {
		this.axisColor = axisColor;
	}

	public void setChartStartDate(Date chartStartDate) {
		this.chartStartDate = chartStartDate;
	}

	public void setListener(ChartDataUpdateListener listener) {
		this.listener = listener;
	}

	public void loadChartData() {
		String path = "/channels/" + channelId + "/fields/" + fieldId + ".json?results=" + numberOfEntries;
		if (chartStartDate != null) {
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Sent in UTC with the space encoded by hand, because the path is not otherwise
			// URL-encoded.
			path += "&start=" + utc.format(chartStartDate).replace(" ", "%20");
		}
		ChannelFeed feed = ThingSpeakChannel.loadFeed(path);
		if (feed == null || listener == null) {
			return;
		}
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
		List<Column> columns = new ArrayList<Column>();
		List<AxisValue> dates = new ArrayList<AxisValue>();
		// Starting at 0 keeps zero inside the value axis even when every value is positive or
		// every value is negative.
		float min = 0, max = 0;
		for (ChannelFeed.Feed entry : feed.getFeeds()) {
			float value;
			try {
				// A null or non-numeric field throws and the entry is skipped, so column indexes
				// count numeric entries only.
				value = Float.parseFloat(entry.getField(fieldId));
			} catch (Exception e) { // no number in this field
				continue;
			}
			if (columns.size() % dateAxisLabelInterval == 0) {
				dates.add(new AxisValue(columns.size()).setLabel(time.format(entry.getCreatedAt())));
			}
			List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
			values.add(new SubcolumnValue(value, lineColor));
			columns.add(new Column(values));
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		// Values 2.5 and 17 with step 5 give bottom 0 and top 20; with no numeric entries, top
		// becomes bottom plus one step, so the axis runs from 0 to 5.
		float bottom = (float) Math.floor(min / valueAxisLabelInterval) * valueAxisLabelInterval;
		float top = Math.max((float) Math.ceil(max / valueAxisLabelInterval) * valueAxisLabelInterval, bottom + valueAxisLabelInterval);
		ColumnChartData chartData = new ColumnChartData(columns);
		chartData.setAxisXBottom(new Axis(dates).setTextColor(axisColor).setLineColor(axisColor));
		chartData.setAxisYLeft(Axis.generateAxisFromRange(bottom, top, valueAxisLabelInterval).setHasLines(true).setTextColor(axisColor).setLineColor(axisColor));
		// Columns sit at x 0 to n-1, so half a column of margin on each side shows the end bars
		// whole.
		Viewport maxViewport = new Viewport(-0.5f, top, columns.size() - 0.5f, bottom);
		listener.onChartDataUpdated(channelId, fieldId, feed.getChannel().getFieldName(fieldId), chartData, maxViewport, new Viewport(maxViewport));
	}
}
