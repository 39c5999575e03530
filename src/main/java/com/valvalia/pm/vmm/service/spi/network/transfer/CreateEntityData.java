package com.valvalia.pm.vmm.service.spi.network.transfer;

/**
 * One network entity of a tech pack (the Entity element of main.xml): its name, its entity table
 * and the expressions that name, label and order its instances.
 */
public class CreateEntityData {
    private String name = null;
    /**
     * The entity (NC) table; null for the root entity.
     */
    private String table = null;
    private String description = null;
    private String defaultNameExpression = null;
    private String labelExpression = null;
    private String reportNameExpression = null;
    private String reportNameHeader = null;
    private String image = null;
    private String localKeyType = null;
    private String orderExpression = null;
    /**
     * The vendor of the entity; null when the entity is vendor neutral.
     */
    private String vendor = null;
    /**
     * An entity is not a group unless setGroup(true) is called.
     */
    private boolean group = false;
    /**
     * The order number; 0 when none was given, the value the network service stores then, so that
     * the upgrade check finds no change in it.
     */
    private Integer order = Integer.valueOf(0);

    /**
     * The name is what EntityCreationException reports for a failed entity, so set it before the
     * item is passed on.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTable() {
        return table;
    }

    /**
     * Pass null for the root entity, as the field comment requires, rather than an empty name.
     */
    public void setTable(String table) {
        this.table = table;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultNameExpression() {
        return defaultNameExpression;
    }

    public void setDefaultNameExpression(String defaultNameExpression) {
        this.defaultNameExpression = defaultNameExpression;
    }

    public String getLabelExpression() {
        return labelExpression;
    }

    public void setLabelExpression(String labelExpression) {
        this.labelExpression = labelExpression;
    }

    public String getReportNameExpression() {
        return reportNameExpression;
    }

    public void setReportNameExpression(String reportNameExpression) {
        this.reportNameExpression = reportNameExpression;
    }

    public String getReportNameHeader() {
        return reportNameHeader;
    }

    public void setReportNameHeader(String reportNameHeader) {
        this.reportNameHeader = reportNameHeader;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLocalKeyType() {
        return localKeyType;
    }

    public void setLocalKeyType(String localKeyType) {
        this.localKeyType = localKeyType;
    }

    public String getOrderExpression() {
        return orderExpression;
    }

    public void setOrderExpression(String orderExpression) {
        this.orderExpression = orderExpression;
    }

    public String getVendor() {
        return vendor;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public Integer getOrder() {
        return order;
    }

    /**
     * Passing null replaces the default 0 with null. To keep the 0 that the upgrade check expects
     * when no order is given, leave this uncalled.
     */
    public void setOrder(Integer order) {
        this.order = order;
    }
}
