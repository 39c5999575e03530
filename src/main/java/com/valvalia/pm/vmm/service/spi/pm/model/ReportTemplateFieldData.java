/*
 * Mutable bean for one report template field. It is tied to its template by the template's name in
 * parentTemplate, not by reference. Strings start null, ordinal at 0 and shown at true, so a field
 * that was never set up is visible in first place.
 */
package com.valvalia.pm.vmm.service.spi.pm.model;

/**
 * One field shown by a report template, in its place (ordinal) and sort order.
 */
public class ReportTemplateFieldData {
    /**
     * Expected to match a ReportTemplateData name. AddReportTemplateFieldException puts it,
     * together with field, into its message.
     */
    private String parentTemplate = null;
    private String focalEntity = null;
    private String vendor = null;
    private String field = null;
    private String entity = null;
    private String commentAttrName = null;
    /**
     * Defaults to 0, so fields that are never given an ordinal all share the first position.
     */
    private int ordinal = 0;
    /**
     * Defaults to true, so a field is displayed unless setShown(false) is called.
     */
    private boolean shown = true;
    /**
     * Null when unset; the string is stored without any check of its content.
     */
    private String sortOrder = null;

    public String getParentTemplate() {
        return parentTemplate;
    }

    public void setParentTemplate(String parentTemplate) {
        this.parentTemplate = parentTemplate;
    }

    public String getFocalEntity() {
        return focalEntity;
    }

    public void setFocalEntity(String focalEntity) {
        this.focalEntity = focalEntity;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getCommentAttrName() {
        return commentAttrName;
    }

    public void setCommentAttrName(String commentAttrName) {
        this.commentAttrName = commentAttrName;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
