/*
 * Turns a TabularReportData into pixel sizes and a JavaScript object literal that configures a c3
 * chart. The constructor fixes the width at 700 and derives the height from the number of rows,
 * multiplied by the number of columns when bars are grouped. setScale changes the y-axis bounds,
 * which are used only in mean mode. getC3Config writes the config text; HtmlDocument.appendChart
 * places it in a script next to a div of the same height.
 */
package de.evsania.qtafi.surveymanager.rap.export;

import de.evsania.qtafi.surveymanager.lang.Messages;

import java.util.Iterator;

import org.apache.commons.lang3.StringEscapeUtils;

/* 
        TABLE 

    q1  q2  q3
r1  1   2   3
r2  4   5   6
r3  7   8   9

cols: [
    [q1, 1, 4, 7],
    [q2, 2, 5, 8],
    [q3, 3, 6, 9]]

*/
public class ChartData {
    
    /**
     * Layout sizes in pixels: 28 per category row, a fixed 120 added on top of the row total, and
     * 250 of left padding kept for the category labels.
     */
    protected static final int CHART_ROW_ITEM_HEIGHT = 28;
    protected static final int CHART_OFFSET_HEIGHT = 60 + 60;
    protected static final int CHART_LEFT_LEGEND_WIDTH = 250;

    /**
     * Public so HtmlDocument.appendChart can size the container div from height; getC3Config
     * writes both values into the c3 size block.
     */
    public int width;
    public int height;
    /**
     * Default y range 1 to 5, written into the config only when the mean option is set.
     */
    public double scaleMax = 5.0;
    public double scaleMin = 1.0;

    final TabularReportData tabledata;

    public ChartData(TabularReportData tabledata)   {
        this.tabledata = tabledata;

        width = 700;

        // A table head without the mean option gives grouped bars, so each row needs room for
        // every column: 4 rows and 3 columns give (int)(4*28*0.5*3+120) = 288. Otherwise 4 rows
        // give 4*28+120 = 232.
        if (tabledata.tableHead && (tabledata.options & Report.OPTION_MEAN) != Report.OPTION_MEAN)   {
            // Grouped bar chart      
            int c = tabledata.colcount();
            height = (int) (tabledata.rowcount() * CHART_ROW_ITEM_HEIGHT * 0.5 * c + CHART_OFFSET_HEIGHT);
        }   else    {
            // Bar chart defaults
            height = tabledata.rowcount() * CHART_ROW_ITEM_HEIGHT + CHART_OFFSET_HEIGHT;
        }   
    }

    /**
     * Takes effect only if called before getC3Config, since the bounds are read when the text is
     * built; min and max are not checked against each other.
     */
    public void setScale(double min, double max) {
       scaleMin = min;
       scaleMax = max;
    }

    /**
     * Builds a JavaScript object literal (unquoted keys, single-quoted strings), so the output
     * suits c3.generate rather than a JSON parser; elid is the element id without the leading '#',
     * which is added here.
     */
    public String getC3Config(String elid)   {
        StringBuffer buf = new StringBuffer();
        buf.append("{\n");
        buf.append("bindto: '#"+elid+"',\n");
            buf.append("data: {\n");
              buf.append("columns:[\n");
        // Transposes the table into one series per column, named after the column, holding that
        // column's cell from every row in row order. Columns q1 and q2 over rows r1 and r2 give
        // ["q1", r1.q1, r2.q1] and ["q2", r1.q2, r2.q2], as in the sketch above the class.
        if (tabledata.tableHead) {
          int c = 0;
          for (Iterator<String> it = tabledata.colnames.iterator() ; it.hasNext(); )    {
            String col = it.next();
            buf.append("[\""+StringEscapeUtils.escapeJson(col)+"\", ");
            for (Iterator<TabularReportData.Row> rit = tabledata.rows.iterator() ; rit.hasNext(); )    {
              TabularReportData.Row v = rit.next();
              // Mean and percent take the cell's value, with NaN written as JavaScript null; count
              // takes the cell's count. Mean is checked first, so it wins when several flags are
              // set.
              if ((tabledata.options & Report.OPTION_MEAN) == Report.OPTION_MEAN)   {
                if (Double.isNaN(v.cells[c].value))     buf.append("null");
                else                                    buf.append(v.cells[c].value);
              }
              else if ((tabledata.options & Report.OPTION_COUNT) == Report.OPTION_COUNT)   {
                buf.append(v.cells[c].count);
              }
              else if ((tabledata.options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT)   {
                if (Double.isNaN(v.cells[c].value))     buf.append("null");
                else                                    buf.append(v.cells[c].value);
              }
              if (rit.hasNext())
                buf.append(",");
            }
            buf.append("]");
            if (it.hasNext())
              buf.append(",\n");
            c++;
          }
        }
        else {
          // Without a head there is one unnamed series built from cells[0] of each row; the legend
          // is hidden below, so its name is never shown.
          buf.append("['null', ");
          for (Iterator<TabularReportData.Row> it = tabledata.rows.iterator() ; it.hasNext(); )    {
            TabularReportData.Row v = it.next();
            if ((tabledata.options & Report.OPTION_MEAN) == Report.OPTION_MEAN)   {
              if (Double.isNaN(v.cells[0].value))     buf.append("null");
              else                                    buf.append(v.cells[0].value);
            }
            else if ((tabledata.options & Report.OPTION_COUNT) == Report.OPTION_COUNT)   {
              buf.append(v.cells[0].count);
            }
            else if ((tabledata.options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT)   {
              if (Double.isNaN(v.cells[0].value))     buf.append("null");
              else                                    buf.append(v.cells[0].value);
            }
            if (it.hasNext())
              buf.append(",");
          }
          buf.append("]\n");
        }
        buf.append("],\n");
        // Means are drawn as a line with points; counts and percents as bars.
        if ((tabledata.options & Report.OPTION_MEAN) == Report.OPTION_MEAN)
          buf.append("type: 'line',\n");
        else
          buf.append("type: 'bar',\n");
        buf.append("labels: false\n");
        buf.append("},\n");

        buf.append("padding: {\n");
        buf.append("left: "+CHART_LEFT_LEGEND_WIDTH+"\n");
        buf.append("},\n");

        // The bar ratio is added only when bars are drawn, making each bar half of its category
        // slot.
        if ((tabledata.options & Report.OPTION_MEAN) != Report.OPTION_MEAN)  {
          buf.append("bar: {\n");
          buf.append("width: { ratio: 0.5 }\n");
          buf.append("},\n");
        }

        buf.append("tooltip: {\n");
        buf.append("show: false\n");
        buf.append("},\n");

        buf.append("legend: {\n");
        // The legend appears only when named column series exist.
        if (tabledata.tableHead)
          buf.append("show: true\n");
        else
          buf.append("show: false\n");
        buf.append("},\n");

        buf.append("color: {\n");
        // Default pattern
        buf.append("pattern: ['#7cb5ec','#434348', '#90ed7d','#f7a35c','#8085e9','#f15c80', '#e4d354', '#2b908f', '#f45b5b', '#91e8e1']\n");
        buf.append("},\n");
        buf.append("size: {\n");
        buf.append("height:"+height+",\n");
        buf.append("width:"+width+"\n");
        buf.append("},\n");
        
            buf.append("point: {\n");
            buf.append("show: true,\n");
            buf.append("r: 4\n");
            buf.append("},\n");

        buf.append("grid: {\n");
        buf.append("x: { show: false },\n");
        buf.append("y: { show: true },\n");
        buf.append("},\n");

        buf.append("axis: {\n");
        // Rotating puts the category axis on the left and the values horizontal, which is why the
        // left padding and the 240-pixel tick width make room for long row labels.
        buf.append("rotated: true,\n");
        buf.append("x: {\n");
        buf.append("tick: {\n");
        buf.append("width: 240\n");
        buf.append("},\n");
        buf.append("type: 'category',\n");
          // Categories
          buf.append("categories:[\n");
            // One category per row label, JSON-escaped and in the same order as the data values,
            // so the n-th value lines up with the n-th label.
            for (Iterator<TabularReportData.Row> it = tabledata.rows.iterator() ; it.hasNext(); )    {
              TabularReportData.Row v = it.next();
              String l = StringEscapeUtils.escapeJson(v.label);
              buf.append("\"" + l + "\"");
              if (it.hasNext())
                buf.append(",");
            }
          buf.append("]\n");
        buf.append("},\n");
        
        buf.append("y: {\n");
        // Fixed bounds apply only to means; counts and percents let c3 choose the range.
        if ((tabledata.options & Report.OPTION_MEAN) == Report.OPTION_MEAN)   {
            buf.append("min: " + scaleMin + ",\n");
            buf.append("max: " + scaleMax + ",\n");
        }
        buf.append("padding: {top: 0, bottom: 0, left:0, right:0 },\n");
        // The axis label follows the same flag order as the values; with none of the three flags
        // set, no label line is written.
        if ((tabledata.options & Report.OPTION_MEAN) == Report.OPTION_MEAN)
            buf.append("label: '"+Messages.get().ReportPage_Mean+"'\n");
        else if ((tabledata.options & Report.OPTION_COUNT) == Report.OPTION_COUNT)
            buf.append("label: '"+Messages.get().ReportPage_Count+"'\n");
        else if ((tabledata.options & Report.OPTION_PERCENT) == Report.OPTION_PERCENT)
            buf.append("label: '"+Messages.get().ReportPage_Percent+"'\n");
        buf.append("}\n");

        buf.append("}\n");

        buf.append("}\n");
        return buf.toString();
    }
}
