package com.valvalia.pm.vmm.service.spi.dictionary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A file type that the loaders read: its name, frequency, the entity and vendor it belongs to, the
 * module, the file extension, whether a loader is generated for it, and the tables it loads.
 */
public class FileTypeData {
    /**
     * Every field starts as null except tables, which starts as an empty list.
     */
    private String name = null;
    private String frequency = null;
    private String fileDescription = null;
    private String entityName = null;
    private String vendor = null;
    private String moduleName = null;
    private String fileExtension = null;
    /**
     * This is a Boolean rather than a boolean, so it stays null until a value is given, which a
     * boolean could not express.
     */
    private Boolean generateLoader = null;
    /**
     * The names of the tables the file type loads.
     */
    private List tables = new ArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public Boolean getGenerateLoader() {
        return generateLoader;
    }

    public void setGenerateLoader(Boolean generateLoader) {
        this.generateLoader = generateLoader;
    }

    /**
     * This returns the list itself, not a copy, so adding to it changes this file type's tables.
     */
    public List getTables() {
        return tables;
    }

    /**
     * The given list is stored as it is. A null argument makes getTables return null.
     */
    public void setTables(List tables) {
        this.tables = tables;
    }
}
