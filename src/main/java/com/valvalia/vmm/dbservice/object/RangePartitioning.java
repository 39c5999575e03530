package com.valvalia.vmm.dbservice.object;

import com.watchmark.common.expressions.kpi.Rate;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Range partitioning of a time series table on its TSTAMP column, one partition per period of the
 * partitioning rate (hour, day, week or month). When the template is applied, the table gets the
 * partition of the current period, pastPart partitions before it and futurePart partitions after
 * it. The data part (retention, in partitions) is kept for the partition maintenance. Without a
 * partitioning rate the table is left unpartitioned.
 */
public class RangePartitioning {

    /** The column the tables are partitioned on */
    public static final String PARTITION_COLUMN = "TSTAMP";

    private final String partitionPrefix;

    private int dataPart = 0;

    private int pastPart = 0;

    private int futurePart = 0;

    private Rate partitioningRate = null;

    private Rate futureRate = null;

    /**
     * @param partitionPrefix put before the generated partition names, which are "P" followed by
     *        the start of the period, for example P20240131
     */
    public RangePartitioning(String partitionPrefix) {
        // With a null prefix the names are plain, such as P20240131.
        this.partitionPrefix = partitionPrefix == null ? "" : partitionPrefix;
    }

    public void setDataPart(int dataPart) {
        this.dataPart = dataPart;
    }

    public int getDataPart() {
        return dataPart;
    }

    public void setPastPart(int pastPart) {
        this.pastPart = pastPart;
    }

    public int getPastPart() {
        return pastPart;
    }

    /**
     * The rate given here is the one used when no partitioning rate is set.
     */
    public void setFuturePart(int futurePart, Rate rate) {
        this.futurePart = futurePart;
        this.futureRate = rate;
    }

    public int getFuturePart() {
        return futurePart;
    }

    public void setPartitioningRate(Rate rate) {
        this.partitioningRate = rate;
    }

    /**
     * The rate the partitions follow, or null when the table is not partitioned.
     */
    public Rate getPartitioningRate() {
        // The future rate is used only when no partitioning rate is set.
        return partitioningRate != null ? partitioningRate : futureRate;
    }

    /**
     * Partitions the relation by range on its TSTAMP column, which must exist by now.
     */
    public void applyTemplate(Relation relation) {

        Rate rate = getPartitioningRate();
        if (rate == null) {
            return;
        }

        Column column = relation.getCols().getColumn(PARTITION_COLUMN);
        if (column == null) {
            throw new IllegalArgumentException("relation " + relation + " has no " + PARTITION_COLUMN
                    + " column to partition on");
        }

        int field = getCalendarField(rate);
        // Week and month partitions are named by their first day, as yyyyMMdd.
        SimpleDateFormat nameFormat = new SimpleDateFormat(field == Calendar.HOUR_OF_DAY ? "yyyyMMddHH" : "yyyyMMdd");

        RangePartitionStrategy strategy = relation.partitionByRange(column);
        // Negative counts count as 0. For example pastPart 2 and futurePart 3 on a daily rate give
        // 6 partitions, from two days before today to three days after.
        for (int i = -Math.max(pastPart, 0); i <= Math.max(futurePart, 0); i++) {

            // Each bound starts again from the period start, so a single add of i periods places
            // it.
            Calendar lower = getPeriodStart(field);
            lower.add(field, i);
            Calendar upper = (Calendar) lower.clone();
            // The upper bound is the start of the next period, since a range partition holds the
            // values below its bound.
            upper.add(field, 1);

            strategy.addPartition(partitionPrefix + "P" + nameFormat.format(lower.getTime()), upper.getTime());
        }
    }

    /**
     * Raw data is partitioned by day.
     */
    private static int getCalendarField(Rate rate) {

        if (rate.equals(Rate.hourly)) {
            return Calendar.HOUR_OF_DAY;
        } else if (rate.equals(Rate.daily) || rate.equals(Rate.raw)) {
            return Calendar.DAY_OF_MONTH;
        } else if (rate.equals(Rate.weekly)) {
            return Calendar.WEEK_OF_YEAR;
        } else if (rate.equals(Rate.monthly)) {
            return Calendar.MONTH;
        }
        throw new IllegalArgumentException("No partitioning period for rate " + rate);
    }

    /**
     * The start of the current period: the hour, the day, the Monday of the week or the first of
     * the month.
     */
    private static Calendar getPeriodStart(int field) {

        // The current time in the JVM's default time zone and locale.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.MILLISECOND, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MINUTE, 0);
        if (field == Calendar.HOUR_OF_DAY) {
            return start;
        }
        start.set(Calendar.HOUR_OF_DAY, 0);
        if (field == Calendar.WEEK_OF_YEAR) {
            // Steps back to Monday whatever the locale takes as the first day of the week.
            while (start.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                start.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else if (field == Calendar.MONTH) {
            start.set(Calendar.DAY_OF_MONTH, 1);
        }
        return start;
    }
}
