/*
 * Counts and averages survey answers per project by building SQL over the project's table, which
 * is named after the project held in the HTTP session, using connections from the application's
 * data source. Counts are cached: get looks up an address, and on a miss fetch runs one grouped
 * query whose rows are stored through add or set. Those rows cover every value combination of the
 * address's concrete variables, so later gets for sibling values skip the database. The two avg
 * methods query directly and cache nothing.
 */
package de.evsania.qtafi.surveymanager.rap.report;

import de.evsania.qtafi.surveymanager.model.Project;

import gnu.trove.map.hash.THashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.dbcp2.BasicDataSource;
import org.eclipse.rap.rwt.RWT;

public class ReportData {

    /**
     * Request representations of addresses already fetched or stored; get checks this list before
     * touching the database.
     */
    private final List<String> requests = new ArrayList<String>();
    /**
     * Cached counts keyed by an address's representation; a missing key reads as 0 in get.
     */
    private final THashMap<String, Integer> data = new THashMap<String, Integer>();

    /**
     * Reassigned by each query method and closed in its finally block.
     */
    Connection con = null;

    PreparedStatement pst;

    /**
     * Runs one COUNT query for the address and stores a count for every value combination
     * returned. A part whose value is "*" only filters out rows where that variable is '-9' or
     * NULL; every other part becomes a selected and grouped column, so its own value does not
     * restrict the query. Example: parts (sex,"1") and (region,"*") give SELECT count(__n) as
     * count , `sex` as `sex` FROM `p` WHERE (`region`!='-9' AND NOT `region` IS NULL) GROUP BY
     * `sex`, yielding one row per sex value.
     */
    void fetch(Address address) {
        Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");
        BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");

        try {
            con = ds.getConnection();

            List<String> group = new Vector<String>();
            List<String> filter = new Vector<String>();

            List<String> selects = new Vector<String>();

            for (int i = 0; i < address.parts.length; i++) {
                if (address.parts[i].val.equals("*")) {
                    filter.add("(" + quoteIdentifier(address.parts[i].var) + "!='-9' AND NOT " + quoteIdentifier(address.parts[i].var) + " IS NULL)");
                } else if (!address.parts[i].val.equals("*")) {
                    selects.add(quoteIdentifier(address.parts[i].var) + " as " + quoteIdentifier(address.parts[i].var));
                    group.add(quoteIdentifier(address.parts[i].var));
                }
            }

            StringBuffer buf = new StringBuffer();

            // The aggregate is aliased "count" so the metadata loop below can tell it apart from
            // the grouped columns.
            buf.append("SELECT count(__n) as count ");

            if (selects.size() > 0) {
                buf.append(", ");

                for (Iterator<String> it = selects.iterator(); it.hasNext();) {
                    buf.append(it.next());
                    if (it.hasNext()) {
                        buf.append(", ");
                    }
                }
            }

            buf.append(" ");


            buf.append("FROM " + quoteIdentifier(project.name));

            buf.append(" ");

            if (filter.size() > 0) {
                buf.append("WHERE ");

                for (Iterator<String> it = filter.iterator(); it.hasNext();) {
                    buf.append(it.next());
                    if (it.hasNext()) {
                        buf.append(" OR ");
                    }
                }
            }

            buf.append(" ");

            if (group.size() > 0) {
                buf.append("GROUP BY ");

                for (Iterator<String> it = group.iterator(); it.hasNext();) {
                    buf.append(it.next());
                    if (it.hasNext()) {
                        buf.append(",");
                    }
                }
            }

            pst = con.prepareStatement(buf.toString());
            ResultSet res = pst.executeQuery();

            ResultSetMetaData meta = res.getMetaData();

            // Grouped column names; they match the address variables because each is aliased to
            // its own name.
            List<String> cols = new Vector<String>();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                String n = meta.getColumnName(c);
                if (n.equals("count")) {
                    continue;
                }
                cols.add(n);
            }

            boolean rs = false;
            while (res.next()) {
                rs = true;
                int count = res.getInt("count");
                if (cols.size() > 0) {
                    int targetIndex = 0;
                    // Each row is written into a clone, keeping the "*" parts and the part order
                    // of the request; targetIndex tracks the position in address.parts even for
                    // parts that are skipped.
                    Address x = address.clone();
                    for (AddressTuple s : address.parts) {
                        if (cols.contains(s.var)) {
                            String val = res.getString(s.var);
                            if (val == null) {
                                // NULL and blank values are both stored as "-9", so they can land
                                // on the same key and add sums them.
                                val = "-9";
                            }
                            if (val.trim().length() == 0) {
                                val = "-9";
                            }
                            x.parts[targetIndex] = new AddressTuple(s.var, val);
                        }
                        targetIndex++;
                    }
                    // add, not set, because several rows can map to one key after the "-9"
                    // mapping.
                    add(x, count);
                } else {
                    set(address, count);
                }
            }

            // An empty result still records the request with a count of 0, so get does not query
            // again for it.
            if (!rs) {
                set(address, 0);
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                con.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites any cached count and records the request; used for ungrouped results and for
     * empty results.
     */
    void set(Address address, int count) {
        data.put(address.getRepresentation(), count);
        requests.add(address.getRequestRepresentation());
    }

    /**
     * Sums into an existing count, e.g. a NULL row of 3 and a blank row of 2 both stored under
     * "-9" give 5. The request is recorded only the first time, so requests gets no duplicates
     * from one fetch.
     */
    void add(Address address, int count) {
        Integer c = data.get(address.getRepresentation());
        if (c != null) {
            data.put(address.getRepresentation(), count + c);
        } else {
            data.put(address.getRepresentation(), count);
            requests.add(address.getRequestRepresentation());
        }
    }

    /**
     * Count for a single variable/value pair; a "*" value counts every row where that variable is
     * neither '-9' nor NULL.
     */
    public int get(String var, String val) {
        return get(new Address(new AddressTuple(var, val)));
    }

    /**
     * Count over the whole table, since an empty address adds no filter and no grouping.
     */
    public int get() {
        return get(new Address());
    }

    /**
     * Fetches on a cache miss, then reads the map; a value combination that produced no row
     * returns 0 rather than null.
     */
    public int get(Address address) {
        if (!requests.contains(address.getRequestRepresentation())) {
            fetch(address);
        }

        Integer c = data.get(address.getRepresentation());
        if (c == null) {
            return 0;
        } else {
            return c.intValue();
        }
    }

    /**
     * Mean of one column over the whole table; result stays 0 when no row is returned, and JDBC
     * getDouble also yields 0 for a SQL NULL average.
     */
    public double avg(String column) {
        Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");

        BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");

        double result = 0;
        try {
            con = ds.getConnection();

            List<String> group = new Vector<String>();
            List<String> filter = new Vector<String>();

            List<String> selects = new Vector<String>();
            // The average is aliased to the column name so getDouble(column) below can read it
            // back.
            selects.add("avg(" + quoteIdentifier(column) + ") as " + quoteIdentifier(column));

            StringBuffer buf = new StringBuffer();

            buf.append("SELECT count(__n) as count ");

            if (selects.size() > 0) {
                buf.append(", ");

                for (Iterator<String> it = selects.iterator(); it.hasNext();) {
                    buf.append(it.next());
                    if (it.hasNext()) {
                        buf.append(", ");
                    }
                }
            }

            buf.append(" ");


            buf.append("FROM " + quoteIdentifier(project.name));

            buf.append(" ");

            if (filter.size() > 0) {
                buf.append("WHERE ");

                for (Iterator<String> it = filter.iterator(); it.hasNext();) {
                    buf.append(it.next());
                    if (it.hasNext()) {
                        buf.append(" AND ");
                    }
                }
            }

            buf.append(" ");

            if (group.size() > 0) {
                buf.append("GROUP BY ");

                for (Iterator<String> it = group.iterator(); it.hasNext();) {
                    buf.append(it.next());
                    if (it.hasNext()) {
                        buf.append(",");
                    }
                }
            }

            pst = con.prepareStatement(buf.toString());
            ResultSet res = pst.executeQuery();

            ResultSetMetaData meta = res.getMetaData();

            List<String> cols = new Vector<String>();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                String n = meta.getColumnName(c);
                if (n.equals("count")) {
                    continue;
                }
                cols.add(n);
            }

            // At most one row comes back because nothing is grouped.
            if (res.next()) {
                res.getInt("count");
                result = res.getDouble(column);
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                con.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Mean of one column over rows matching every variable=value pair of the address. The '-9'
     * exclusion on the averaged column is written only inside the WHERE clause, which is built
     * only when the address has at least one part.
     */
    public double avg(String column, Address address) {
        Project project = (Project) RWT.getUISession().getHttpSession().getAttribute("project");

        BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");

        double result = 0;
        try {
            con = ds.getConnection();

            List<String> group = new Vector<String>();
            List<String> filter = new Vector<String>();
            // values bound to the "?" placeholders of the filter, in order
            List<String> params = new Vector<String>();

            List<String> selects = new Vector<String>();
            selects.add("avg(" + quoteIdentifier(column) + ") as " + quoteIdentifier(column));

            for (int i = 0; i < address.parts.length; i++) {
                // Address values go in as bound parameters, while names are quoted as identifiers.
                filter.add(quoteIdentifier(address.parts[i].var) + "=?");
                params.add(address.parts[i].val);
            }

            StringBuffer buf = new StringBuffer();

            buf.append("SELECT count(__n) as count ");

            if (selects.size() > 0) {
                buf.append(", ");

                for (Iterator<String> it = selects.iterator(); it.hasNext();) {
                    buf.append(it.next());
                    if (it.hasNext()) {
                        buf.append(", ");
                    }
                }
            }

            buf.append(" ");


            buf.append("FROM " + quoteIdentifier(project.name));

            buf.append(" ");

            if (filter.size() > 0) {
                buf.append("WHERE ");
                buf.append(quoteIdentifier(column) + "!='-9' ");
                if (filter.size() > 0) {
                    buf.append(" AND ");
                }

                for (Iterator<String> it = filter.iterator(); it.hasNext();) {
                    buf.append(it.next());
                    if (it.hasNext()) {
                        buf.append(" AND ");
                    }
                }
            }

            buf.append(" ");

            if (group.size() > 0) {
                buf.append("GROUP BY ");

                for (Iterator<String> it = group.iterator(); it.hasNext();) {
                    buf.append(it.next());
                    if (it.hasNext()) {
                        buf.append(",");
                    }
                }
            }

            pst = con.prepareStatement(buf.toString());
            // Parameters are bound in the same order the "=?" filters were appended, and JDBC
            // indexes start at 1.
            for (int p = 0; p < params.size(); p++) {
                pst.setString(p + 1, params.get(p));
            }
            ResultSet res = pst.executeQuery();

            ResultSetMetaData meta = res.getMetaData();

            List<String> cols = new Vector<String>();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                String n = meta.getColumnName(c);
                if (n.equals("count")) {
                    continue;
                }
                cols.add(n);
            }

            if (res.next()) {
                res.getInt("count");
                result = res.getDouble(column);
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                con.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Wraps a name in backticks and doubles any backtick inside it, e.g. a`b becomes `a``b`, so
     * the name stays one identifier in the SQL text.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

}
