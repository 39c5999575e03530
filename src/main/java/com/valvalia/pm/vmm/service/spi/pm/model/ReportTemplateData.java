/*
 * Mutable bean for one report template. The strings start null, the criteria field starts at -1,
 * and the getters return what the setters last stored, with no checks.
 */
package com.valvalia.pm.vmm.service.spi.pm.model;

/**
 * A report template of a tech pack: its name, the folder it goes in and the entity it reports on.
 */
public class ReportTemplateData {
    private String entity = null;
    private String name = null;
    /**
     * Holds the folder only by name, since ReportFolderData has no fields to refer to.
     */
    private String parentFolder = null;
    private String description = null;
    private String category = null;
    private String type = null;
    private String user = null;
    /**
     * The field the template selects on; -1 when there is none.
     */
    private int criteriaField = -1;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getCriteriaField() {
        return criteriaField;
    }

    /**
     * There is no range check, so any int is stored as given; -1 is the only value that marks no
     * field.
     */
    public void setCriteriaField(int criteriaField) {
        this.criteriaField = criteriaField;
    }
}
