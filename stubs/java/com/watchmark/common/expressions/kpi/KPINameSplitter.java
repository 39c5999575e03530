/*
 * Stand-in for the KPI expression library's name splitter (com.watchmark.common.expressions.kpi),
 * which is not available. It takes apart the dotted KPI full names that the product builds
 * (FieldData.getFullName):
 *
 *   name                                   a bare name
 *   vendor.name
 *   vendor.classifier.name                 a group that carries no rate
 *   vendor.[classifier.][bh.]rate.name     a summary (rate) or busy-hour (bh + rate) group
 *
 * where rate is a Rate name (hourly, daily, weekly, monthly), which is mapped back to the
 * group code, e.g. "daily" to DSM and "bh.daily" to DBH. Anything after the name's position stays
 * part of the name. A classifier spelled like a rate name or "bh" is read as that token.
 */
package com.watchmark.common.expressions.kpi;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class KPINameSplitter {

    /**
     * Splits a full name at its dots; a leading '&' stays on the first token.
     *
     * @throws IllegalArgumentException if the name is null or empty, or has an empty part
     */
    public static String[] extractNameTokens(String fullName) {
        if (fullName == null || fullName.length() == 0) {
            throw new IllegalArgumentException("KPINameSplitter: the KPI name cannot be null or empty");
        }
        List tokens = new ArrayList();
        int start = 0;
        while (true) {
            int dot = fullName.indexOf('.', start);
            String token = dot == -1 ? fullName.substring(start) : fullName.substring(start, dot);
            if (token.length() == 0) {
                throw new IllegalArgumentException("KPINameSplitter: empty part in KPI name: " + fullName);
            }
            tokens.add(token);
            if (dot == -1) {
                break;
            }
            start = dot + 1;
        }
        return (String[]) tokens.toArray(new String[tokens.size()]);
    }

    /**
     * Gives the components of a split full name as properties vendor, classifier, group and name;
     * those the name does not carry are absent. A leading '&' on the vendor is dropped.
     */
    public static Properties resolveNameComponents(String[] tokens) {
        if (tokens == null || tokens.length == 0) {
            throw new IllegalArgumentException("KPINameSplitter: no name tokens");
        }
        Properties props = new Properties();
        if (tokens.length == 1) {
            props.setProperty("name", tokens[0]);
            return props;
        }
        String vendor = tokens[0].startsWith("&") ? tokens[0].substring(1) : tokens[0];
        props.setProperty("vendor", vendor);
        if (tokens.length == 2) {
            props.setProperty("name", tokens[1]);
            return props;
        }
        // position of the first name token, after the classifier, qualifier and rate found
        int next = 1;
        String classifier = null;
        RateQualifier qualifier = RateQualifier.NONE;
        Rate rate = null;
        if (Rate.findByName(tokens[1]) != null) {
            rate = Rate.findByName(tokens[1]);
            next = 2;
        } else if (tokens.length >= 4 && Rate.findByName(tokens[2]) != null) {
            rate = Rate.findByName(tokens[2]);
            if (RateQualifier.BUSY_HOUR.getText().equals(tokens[1])) {
                qualifier = RateQualifier.BUSY_HOUR;
            } else {
                classifier = tokens[1];
            }
            next = 3;
        } else if (tokens.length >= 5 && RateQualifier.BUSY_HOUR.getText().equals(tokens[2])
                && Rate.findByName(tokens[3]) != null) {
            classifier = tokens[1];
            qualifier = RateQualifier.BUSY_HOUR;
            rate = Rate.findByName(tokens[3]);
            next = 4;
        } else {
            classifier = tokens[1];
            next = 2;
        }
        if (classifier != null) {
            props.setProperty("classifier", classifier);
        }
        if (rate != null) {
            String group = Rate.toGroup(rate, qualifier);
            if (group == null) {
                throw new IllegalArgumentException("KPINameSplitter: no field group for " + qualifier.getText()
                        + "." + rate.getName());
            }
            props.setProperty("group", group);
        }
        StringBuffer name = new StringBuffer(tokens[next]);
        for (int i = next + 1; i < tokens.length; i++) {
            name.append('.').append(tokens[i]);
        }
        props.setProperty("name", name.toString());
        return props;
    }
}
