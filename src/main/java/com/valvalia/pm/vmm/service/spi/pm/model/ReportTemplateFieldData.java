package com.valvalia.pm.vmm.service.spi.pm.model;

/**
 * One field shown by a report template, in its place (ordinal) and sort order.
 */
public class ReportTemplateFieldData {
    private String parentTemplate = null;
    private String focalEntity = null;
    private String vendor = null;
    private String field = null;
    private String entity = null;
    private String commentAttrName = null;
    private int ordinal = 0;
    private boolean shown = true;
    private String sortOrder = null;

    public String getParentTemplate() {
        return parentTemplate;
    }

    public String getFocalEntity() {
        return focalEntity;
    }

    public String getVendor() {
        return vendor;
    }

    public String getField() {
        return field;
    }

    public String getEntity() {
        return entity;
    }

    public String getCommentAttrName() {
        return commentAttrName;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public boolean isShown() {
        return shown;
    }

    public String getSortOrder() {
        return sortOrder;
    }
}
