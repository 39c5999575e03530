/*
 * Part of the Oracle database stand-in: the general rules by which Oracle-only SQL text is
 * adapted for H2 in Oracle mode before it runs (the connection wrapper applies them to every
 * statement). String literals are set aside first, so no rule touches their contents.
 */
package dbstandin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqlAdapter {

    private static final Pattern STORAGE_DDL = Pattern.compile("(?i)\\s*(create\\s+(unique\\s+)?(table|index)|alter\\s+(table|index))\\b");
    private static final Pattern TABLESPACE = Pattern.compile("(?i)\\s+tablespace\\s+(\"[^\"]*\"|[\\w$#]+)");
    private static final Pattern PARTITION_BY = Pattern.compile("(?i)\\bpartition\\s+by\\s+\\w+\\s*\\(");
    private static final Pattern UNIQUE = Pattern.compile("(?i)\\b(select\\s+)unique\\b");
    private static final Pattern NOT_EQUAL = Pattern.compile("!\\s+=");

    private static final Pattern SET_OPERATOR = Pattern.compile("(?i)\\b(union(\\s+all)?|intersect|minus)\\b");
    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\b");
    private static final Pattern WHERE = Pattern.compile("(?i)\\bwhere\\b");
    private static final Pattern WHERE_END = Pattern.compile("(?i)\\b(group\\s+by|order\\s+by|having|connect\\s+by|start\\s+with|for\\s+update)\\b");
    private static final Pattern JOIN = Pattern.compile("(?i)\\bjoin\\b");
    private static final Pattern COMMA = Pattern.compile(",");
    private static final Pattern AND = Pattern.compile("(?i)\\band\\b");
    private static final Pattern BETWEEN = Pattern.compile("(?i)\\bbetween\\b");
    private static final Pattern OUTER_MARK = Pattern.compile("\\s*\\(\\+\\)");
    private static final Pattern MARKED_COLUMN = Pattern.compile("(\"[^\"]+\"|[A-Za-z_][\\w$#]*)\\s*\\.\\s*(\"[^\"]+\"|[\\w$#]+)\\s*\\(\\+\\)");
    private static final Pattern QUALIFIER = Pattern.compile("(\"[^\"]+\"|[A-Za-z_][\\w$#]*)\\s*\\.\\s*[\"A-Za-z_]");
    private static final Pattern LAST_NAME = Pattern.compile("(\"[^\"]+\"|[\\w$#]+)\\s*$");
    private static final Pattern LITERAL_MARK = Pattern.compile("\u0001(\\d+)\u0001");

    private SqlAdapter() {
    }

    /** The statement as H2 takes it; text that needs no adapting comes back unchanged. */
    static String adapt(String sql) {
        List<String> literals = new ArrayList<String>();
        String s = mask(sql, literals);
        if (STORAGE_DDL.matcher(s).lookingAt()) {
            s = dropPartitionClauses(s);
            s = TABLESPACE.matcher(s).replaceAll("");
        }
        s = UNIQUE.matcher(s).replaceAll("$1distinct");
        s = NOT_EQUAL.matcher(s).replaceAll("!=");
        if (s.contains("(+)")) {
            s = ansiJoins(s);
        }
        return unmask(s, literals);
    }

    /** Replaces each '...' literal by a numbered mark, keeping its quotes. */
    private static String mask(String sql, List<String> literals) {
        StringBuilder out = new StringBuilder(sql.length());
        int i = 0;
        while (i < sql.length()) {
            char ch = sql.charAt(i);
            if (ch != '\'') {
                out.append(ch);
                i++;
                continue;
            }
            int end = i + 1;
            while (end < sql.length()) {
                if (sql.charAt(end) == '\'') {
                    if (end + 1 < sql.length() && sql.charAt(end + 1) == '\'') {
                        end += 2;
                        continue;
                    }
                    break;
                }
                end++;
            }
            literals.add(sql.substring(i + 1, Math.min(end, sql.length())));
            out.append('\'').append('\u0001').append(literals.size() - 1).append('\u0001').append('\'');
            i = end + 1;
        }
        return out.toString();
    }

    private static String unmask(String s, List<String> literals) {
        if (literals.isEmpty()) {
            return s;
        }
        Matcher m = LITERAL_MARK.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Removes each "partition by KIND (columns) [(partitions)]" clause. */
    private static String dropPartitionClauses(String s) {
        Matcher m = PARTITION_BY.matcher(s);
        while (m.find()) {
            int end = close(s, m.end() - 1) + 1;
            int next = end;
            while (next < s.length() && Character.isWhitespace(s.charAt(next))) {
                next++;
            }
            if (next < s.length() && s.charAt(next) == '(') {
                end = close(s, next) + 1;
            }
            s = s.substring(0, m.start()) + s.substring(end);
            m = PARTITION_BY.matcher(s);
        }
        return s;
    }

    /** Index of the parenthesis closing the one at open (the end of the text when unbalanced). */
    private static int close(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            if (s.startsWith("(+)", i)) {
                i += 2;
            } else if (s.charAt(i) == '(') {
                depth++;
            } else if (s.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        return s.length() - 1;
    }

    /** The parenthesis depth at each position; the outer-join mark (+) does not count. */
    private static int[] depths(String s) {
        int[] depth = new int[s.length() + 1];
        int d = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("(+)", i)) {
                depth[i] = depth[i + 1] = depth[i + 2] = d;
                i += 2;
                continue;
            }
            if (s.charAt(i) == ')') {
                d--;
            }
            depth[i] = d;
            if (s.charAt(i) == '(') {
                d++;
            }
        }
        depth[s.length()] = d;
        return depth;
    }

    /** The matches of p outside any parentheses, from position from on. */
    private static List<MatchResult> topLevel(String s, Pattern p, int from) {
        int[] depth = depths(s);
        List<MatchResult> found = new ArrayList<MatchResult>();
        Matcher m = p.matcher(s);
        m.region(from, s.length());
        while (m.find()) {
            if (depth[m.start()] == 0) {
                found.add(m.toMatchResult());
            }
        }
        return found;
    }

    private static MatchResult firstTopLevel(String s, Pattern p, int from) {
        List<MatchResult> found = topLevel(s, p, from);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<String> splitTopLevel(String s, Pattern separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (MatchResult m : topLevel(s, separator, 0)) {
            parts.add(s.substring(start, m.start()));
            start = m.end();
        }
        parts.add(s.substring(start));
        return parts;
    }

    /**
     * Oracle's (+) outer joins as ANSI joins, in every query block: the tables a (+) condition
     * marks become LEFT JOINs whose ON clause holds all their marked conditions; the other tables
     * stay inner (CROSS JOIN, filtered by the remaining WHERE conditions).
     */
    private static String ansiJoins(String s) {
        StringBuilder inner = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            if (s.startsWith("(+)", i)) {
                inner.append("(+)");
                i += 3;
            } else if (s.charAt(i) == '(') {
                int end = close(s, i);
                inner.append('(').append(ansiJoins(s.substring(i + 1, end))).append(')');
                i = end + 1;
            } else {
                inner.append(s.charAt(i++));
            }
        }
        s = inner.toString();
        List<MatchResult> operators = topLevel(s, SET_OPERATOR, 0);
        if (operators.isEmpty()) {
            return joinBlock(s);
        }
        StringBuilder out = new StringBuilder();
        int start = 0;
        for (MatchResult m : operators) {
            out.append(joinBlock(s.substring(start, m.start()))).append(m.group());
            start = m.end();
        }
        return out.append(joinBlock(s.substring(start))).toString();
    }

    /** One query block (no set operator at its top level); unchanged when it has no (+) of its own. */
    private static String joinBlock(String s) {
        MatchResult from = firstTopLevel(s, FROM, 0);
        MatchResult where = from == null ? null : firstTopLevel(s, WHERE, from.end());
        if (where == null) {
            return s;
        }
        MatchResult tail = firstTopLevel(s, WHERE_END, where.end());
        int end = tail == null ? s.length() : tail.start();
        String fromList = s.substring(from.end(), where.start());
        String whereText = s.substring(where.end(), end);
        if (topLevel(whereText, OUTER_MARK, 0).isEmpty() || !topLevel(fromList, JOIN, 0).isEmpty()) {
            return s;
        }

        Map<String, List<String>> outer = new LinkedHashMap<String, List<String>>();
        List<String> rest = new ArrayList<String>();
        for (String condition : conditions(whereText)) {
            Matcher marked = MARKED_COLUMN.matcher(condition);
            if (marked.find()) {
                String key = name(marked.group(1));
                if (!outer.containsKey(key)) {
                    outer.put(key, new ArrayList<String>());
                }
                outer.get(key).add(OUTER_MARK.matcher(condition).replaceAll("").trim());
            } else {
                rest.add(condition.trim());
            }
        }

        List<String> required = new ArrayList<String>();
        Map<String, String> optional = new LinkedHashMap<String, String>();
        Set<String> placed = new HashSet<String>();
        for (String item : splitTopLevel(fromList, COMMA)) {
            String key = itemKey(item);
            if (key != null && outer.containsKey(key)) {
                optional.put(key, item.trim());
            } else {
                required.add(item.trim());
                placed.add(key);
            }
        }
        if (required.isEmpty() || !optional.keySet().equals(outer.keySet())) {
            return s;
        }

        StringBuilder joins = new StringBuilder(required.get(0));
        for (int i = 1; i < required.size(); i++) {
            joins.append(" CROSS JOIN ").append(required.get(i));
        }
        while (!optional.isEmpty()) {
            String next = optional.keySet().iterator().next();
            for (String key : optional.keySet()) {
                Set<String> refs = qualifiers(outer.get(key));
                refs.remove(key);
                if (placed.containsAll(refs)) {
                    next = key;
                    break;
                }
            }
            joins.append(" LEFT JOIN ").append(optional.remove(next)).append(" ON ")
                .append(String.join(" AND ", outer.get(next)));
            placed.add(next);
        }
        return s.substring(0, from.end()) + " " + joins
            + (rest.isEmpty() ? " " : " WHERE " + String.join(" AND ", rest) + " ") + s.substring(end);
    }

    /** The AND-ed conditions of a WHERE clause (an AND that belongs to a BETWEEN stays with it). */
    private static List<String> conditions(String whereText) {
        List<String> conditions = new ArrayList<String>();
        String between = null;
        for (String part : splitTopLevel(whereText, AND)) {
            if (between != null) {
                conditions.add(between + " and " + part);
                between = null;
            } else if (!topLevel(part, BETWEEN, 0).isEmpty()) {
                between = part;
            } else {
                conditions.add(part);
            }
        }
        if (between != null) {
            conditions.add(between);
        }
        return conditions;
    }

    private static Set<String> qualifiers(List<String> conditions) {
        Set<String> names = new HashSet<String>();
        for (String condition : conditions) {
            Matcher m = QUALIFIER.matcher(condition);
            while (m.find()) {
                names.add(name(m.group(1)));
            }
        }
        return names;
    }

    /** The name a FROM item is referred to by: its alias, or its table name without schema. */
    private static String itemKey(String item) {
        String t = item.trim();
        if (t.startsWith("(")) {
            Matcher alias = LAST_NAME.matcher(t.substring(close(t, 0) + 1));
            return alias.find() ? name(alias.group(1)) : null;
        }
        String[] words = t.split("\\s+");
        String last = words[words.length - 1];
        if (words.length == 1) {
            last = last.substring(last.lastIndexOf('.') + 1);
        }
        return name(last);
    }

    private static String name(String identifier) {
        if (identifier.startsWith("\"")) {
            return identifier.substring(1, identifier.length() - 1);
        }
        return identifier.toUpperCase();
    }
}
