package com.valvalia.pm.vmm.service.spi.dictionary.model;

import com.watchmark.common.expressions.kpi.Rate;

/**
 * The busy hour table of a traffic table for one rate (daily, weekly or monthly): the traffic
 * table's suffix is replaced by the busy hour code, CELL_TAB giving CELL_DBH. It keeps the traffic
 * table's key and takes the configured busy hour tablespace of the rate, or else the traffic
 * table's.
 */
public class TrafficBusyHourTableData extends TableData {

    private final TrafficTableData trafficTableData;

    private final Rate rate;

    public TrafficBusyHourTableData(TrafficTableData trafficTableData, Rate rate) {

        this.trafficTableData = trafficTableData;
        this.rate = rate;
        // replaceSuffix drops everything from the last "_" on, so the "_" is put back here in
        // front of the busy hour code.
        setName(TrafficTableData.replaceSuffix(trafficTableData.getName(), "_" + EntityBusyHourTableData.getBusyHourGroup(rate)));
        EntityBusyHourTableData.copyTableAttributes(this, trafficTableData, rate);
    }

    public TrafficTableData getTrafficTableData() {
        return trafficTableData;
    }

    public Rate getRate() {
        return rate;
    }

    /**
     * The frequency is the rate's code, not the frequency of the traffic table.
     */
    public String getFrequency() {
        return rate.getCode();
    }

    public boolean isTimeSeries() {
        return true;
    }
}
