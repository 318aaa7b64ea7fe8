/*
 * Builds an HTML report fragment by appending headings, tables, charts and missing-data summaries
 * to one buffer, in whatever order the Report calls arrive. Each append also adds an estimated
 * pixel height to a running total, using fixed amounts per heading and 23 pixels per table row, so
 * getHeight tracks the size of everything appended so far. Charts are emitted as a div plus a
 * script that calls c3.generate with the text from ChartData.getC3Config. Nothing clears the
 * buffer or the height, so each instance collects a single document.
 */
package de.evsania.qtafi.surveymanager.rap.export;

import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.rap.report.MissingData;
import de.evsania.qtafi.surveymanager.rap.report.ReportItem;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;

public class HtmlDocument implements Report {
    
    /**
     * Formats use the default locale, so the decimal separator may be a comma; "#0.0" keeps one
     * decimal, so 12.34 prints as "12.3".
     */
    final DecimalFormat format0 = new DecimalFormat("#0");
    final DecimalFormat format1 = new DecimalFormat("#0.0");
    
    /**
     * Shared by all append methods: the buffer holds the markup in call order and height holds the
     * sum of their estimates.
     */
    StringBuffer buf = new StringBuffer();
    int height = 0;
    
    /**
     * NaN and infinite values print as "-". Percent is checked before mean, so a value with both
     * flags gives "12.3%". Count and any other options print as whole numbers.
     */
    protected String formatNumber(double n, int options)   {
      if (Double.isNaN(n))
        return "-";
      if (Double.isInfinite(n))
        return "-";
      if ((options & OPTION_PERCENT) == OPTION_PERCENT)   {
        return format1.format(n)+"%";
      }
      else if ((options & OPTION_MEAN) == OPTION_MEAN)   {
        return format1.format(n);
      } else if ((options & OPTION_COUNT) == OPTION_COUNT)   {
        return format0.format(n);
      }
      return format0.format(n);
    }

    @Override
    public void appendHead(String tit, String...strings)     {
      // A null or empty title becomes "--"; the title and extra strings are appended as given.
      if (tit == null) tit = "--";
      if (tit.length() == 0) tit = "--";
      buf.append("<h1 style=\"line-height:29px;font-size:22px;margin-top:20px;\">"+tit);
        // Each extra string is followed by "; " and a non-breaking space, so three strings print
        // as "a; b; c; " in small text.
        if (strings.length > 0)   {
          buf.append("  <small>");
            for (String s : strings)  {
              buf.append(s+"; &#160;");
            }
          buf.append("</small>");
        }
      buf.append("</h1>");
      buf.append("<hr style=\"margin-top:0;margin-bottom:10px;\"/>");
      // A heading plus its rule is counted as 70 pixels.
      height += 50 + 20;
    }

    @Override
    public void appendHead(ReportItem item, String...strings)     {
      // Question id and text are HTML-escaped; String.valueOf turns a null text into "null" rather
      // than failing.
      buf.append("<h1 style=\"line-height:29px;font-size:22px;margin-top:20px;\">"+StringEscapeUtils.escapeHtml4(String.valueOf(item.q.id))+" - "+StringEscapeUtils.escapeHtml4(String.valueOf(item.q.text)));
        if (strings.length > 0)   {
          buf.append("  <small>");
            for (String s : strings)  {
              buf.append(s+"; &#160;");
            }
          buf.append("</small>");
        }
      buf.append("</h1>");
      buf.append("<hr style=\"margin-top:0;margin-bottom:10px;\"/>");
      height += 50 + 20;
    }

    @Override
    public void appendSubHead(String tit, String...strings)     {
      if (tit == null) tit = "--";
      if (tit.length() == 0) tit = "--";
      // Subheadings have no rule after them and count 45 pixels.
      buf.append("<h3 style=\"line-height:20px;font-size:12px;margin-top:20px;font-weight:bold;\">"+tit);
        if (strings.length > 0)   {
          buf.append("  <small>");
            for (String s : strings)  {
              buf.append(s+"; &#160;");
            }
          buf.append("</small>");
        }
      buf.append("</h3>");
      height += 25 + 20;
    }
    
    @Override
    public void appendFoot(String foot, String...strings)     {
      // Same "--" fallback as the headings; the rule and the italic line together count 60 pixels.
      if (foot == null) foot = "--";
      if (foot.length() == 0) foot = "--";

      buf.append("<hr style=\"margin-top:20px; margin-bottom:5px;\" />");
      // The "Question: " prefix is fixed text and does not come from Messages.
      buf.append("<div style=\"line-height:18px;font-size:12px;font-style:italic;\">Question: "+foot+"</div>");
      height += 30 + 30;
    }
    
    @Override
    public void appendTable(TabularReportData table, int options)     {
      // Pixel total for this table alone, added to height at the end.
      int px = 0;
      buf.append("<table style=\"width:100%;margin-bottom:10px;\">");

        // Without a head each row shows its label and then up to three cells from cells[0], in the
        // order count, percent, mean, one for each flag that is set.
        if (! table.tableHead) {
            buf.append("<tbody>");
              for (int i=0; i < table.rowcount(); i++)   {
                TabularReportData.Row r = table.rows.get(i);
                buf.append("<tr>");
                  buf.append("<td style=\"width:400px;line-height:21px;height:23px;white-space: nowrap;\">"+StringEscapeUtils.escapeHtml4(r.label)+"</td>");
                  if ((options & OPTION_COUNT) == OPTION_COUNT)
                    buf.append("<td style=\"line-height:21px;height:23px;text-align:right;\">"+formatNumber(r.cells[0].count, OPTION_COUNT)+"</td>");
                  if ((options & OPTION_PERCENT) == OPTION_PERCENT)
                    buf.append("<td style=\"line-height:21px;height:23px;text-align:right;\">"+formatNumber(r.cells[0].value, OPTION_PERCENT)+"</td>");
                  if ((options & OPTION_MEAN) == OPTION_MEAN)
                    buf.append("<td style=\"line-height:21px;height:23px;text-align:right;\">"+formatNumber(r.cells[0].value, OPTION_MEAN)+"</td>");
                buf.append("</tr>");
                px += 23;
              }
        } 
        else {
        // columnar
        if (table.tableHead) {
            // The header row gets an empty corner cell and one cell per column name; it counts 25
            // pixels, against 23 for a body row.
            buf.append("<thead>");
              buf.append("<th style=\"line-height:21px;height:23px;white-space: nowrap;\"></th>");
              for (String col : table.colnames) {
                buf.append("<th style=\"line-height:21px;height:23px;text-align:right;\">"+StringEscapeUtils.escapeHtml4(col)+"</th>");
              }
            buf.append("</thead>");
            px += 25;
        } 
        buf.append("<tbody>");
          for (int i=0; i < table.rowcount(); i++)   {
            TabularReportData.Row r = table.rows.get(i);
            buf.append("<tr>");
              buf.append("<td style=\"width:400px;line-height:21px;height:23px;white-space: nowrap;\">"+StringEscapeUtils.escapeHtml4(r.label)+"</td>");
              // k walks cells in step with colnames, so cells must hold at least as many entries
              // as there are columns.
              int k = 0;
              for (String col : table.colnames) {
                if ((options & OPTION_COUNT) == OPTION_COUNT)
                  buf.append("<td style=\"line-height:21px;height:23px;text-align:right;\">"+formatNumber(r.cells[k].count, OPTION_COUNT)+"</td>");
                if ((options & OPTION_PERCENT) == OPTION_PERCENT)
                  buf.append("<td style=\"line-height:21px;height:23px;text-align:right;\">"+formatNumber(r.cells[k].value, OPTION_PERCENT)+"</td>");
                 if ((options & OPTION_MEAN) == OPTION_MEAN)
                  buf.append("<td style=\"line-height:21px;height:23px;text-align:right;\">"+formatNumber(r.cells[k].value, OPTION_MEAN)+"</td>");
                k++;
              }
            buf.append("</tr>");
            px += 23;
          }
        }

        // Totals
        if ((options & OPTION_TOTALS) == OPTION_TOTALS)   {
          // The totals row reads table.totals and writes count and percent cells only; no mean
          // cell is written for totals.
          buf.append("<tr>");
            buf.append("<td style=\"width:400px;line-height:21px;height:23px;white-space: nowrap;\">Total</td>");
            if (table.tableHead) {
              int k = 0;
              for (String col : table.colnames) {
                if ((options & OPTION_COUNT) == OPTION_COUNT)
                  buf.append("<td style=\"line-height:21px;height:23px;text-align:right;\">"+formatNumber(table.totals.cells[k].count, OPTION_COUNT)+"</td>");
                if ((options & OPTION_PERCENT) == OPTION_PERCENT)
                  buf.append("<td style=\"line-height:21px;height:23px;text-align:right;\">"+formatNumber(table.totals.cells[k].value, OPTION_PERCENT)+"</td>");
                k++;
              }
            } else {
              if ((options & OPTION_COUNT) == OPTION_COUNT)
                buf.append("<td style=\"line-height:21px;height:23px;text-align:right;\">"+formatNumber(table.totals.cells[0].count, OPTION_COUNT)+"</td>");
              if ((options & OPTION_PERCENT) == OPTION_PERCENT)
                buf.append("<td style=\"line-height:21px;height:23px;text-align:right;\">"+formatNumber(table.totals.cells[0].value, OPTION_PERCENT)+"</td>");
            }
          buf.append("</tr>");
          px += 23;
        }
        buf.append("</tbody>");
      buf.append("</table>");
      // The extra 10 pixels match the table's bottom margin. A head, 3 rows and totals give
      // 25+69+23+10 = 127.
      px += 10;
      height += px;
    }
    
    @Override
    public void appendChart(ChartData data, int options)     {
      // A random id keeps several charts in one page from binding to the same div.
      String cid = "container-"+UUID.randomUUID().toString();
      buf.append("<div id=\""+cid+"\" style=\"width:100%;height:"+data.height+"px;\" ></div>\n");
      buf.append("<script type=\"text/javascript\">\n");
      // The script references jQuery's $ and c3, which the enclosing page must load; wrapping it
      // in $(function) defers generation until the DOM is ready and the div exists.
      buf.append("$(function() {\n");
      buf.append("var chart = c3.generate("+data.getC3Config(cid)+");\n");
      buf.append("console.log(chart);\n");
      buf.append("});\n");
      buf.append("</script>");
      // The chart's share of the height equals the div height taken from ChartData.
      height += data.height;
    }
    
    /**
     * Images are ignored: nothing is appended and the height does not change.
     */
    @Override
    public void appendImage(InputStream is, int options)     {
    }

    @Override
    public void appendMissingInfo(MissingData data, int options) {
      // Three label rows plus a 15-pixel allowance for the top margin give 15+3*23 = 84 pixels.
      int px = 0;
      buf.append("<table style=\"margin-top:14px;\">");
      px += 15;
      buf.append("<tbody>");
        buf.append("<tr>");
          buf.append("<td style=\"line-height:21px;height:23px;white-space: nowrap; padding-right: 10px;font-style:italic;\">"+Messages.get().ReportPage_MissingCases+"</td>");
          // Formatted with OPTION_NONE, so the count comes out as a whole number unless that
          // constant carries the percent or mean bit; "-" appears for NaN.
          buf.append("<td style=\"text-align:right;\">"+formatNumber(data.missing, OPTION_NONE)+"</td>");
        buf.append("</tr>");
        px += 23;
        buf.append("<tr>");
          buf.append("<td style=\"line-height:21px;height:23px;white-space: nowrap;padding-right: 10px;font-style:italic;\">"+Messages.get().ReportPage_TotalAnswers+"</td>");
          buf.append("<td style=\"text-align:right;\">"+formatNumber(data.responses, OPTION_NONE)+"</td>");
        buf.append("</tr>");
        px += 23;
        buf.append("<tr>");
          buf.append("<td style=\"line-height:21px;height:23px;white-space: nowrap;padding-right: 10px;font-style:italic;\">"+Messages.get().ReportPage_QuestionType+"</td>");
          buf.append("<td style=\"text-align:right;\">"+data.type+"</td>");
        buf.append("</tr>");
        px += 23;
      buf.append("</tbody>");
      buf.append("</table>");
      height += px;
    }

    public String getHtml()   {
        return buf.toString();
    }
    
    /**
     * The height is the summed estimate from the append calls, not a measurement of the rendered
     * page.
     */
    public int getHeight()  { return height; }

}
