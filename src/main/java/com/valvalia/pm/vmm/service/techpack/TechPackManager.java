package com.valvalia.pm.vmm.service.techpack;

import com.valvalia.pm.vmm.exception.VMMException;

/**
 * Installs, upgrades, patches, uninstalls and deletes tech packs. The location of the tech packs
 * and the database connection URL must be set before any other call.
 */
public interface TechPackManager {
    /**
     * The folder that the list file, the tech packs and the patch folders are read from.
     */
    public void setTechPacksLocation(String location);

    public void setDatabaseConnectionUrl(String url);

    /**
     * Installs every tech pack of the list file in the tech packs location.
     */
    public void installAllTechPacks() throws VMMException;

    /**
     * Each overload adds one argument to the same install: release, summaries, summary rates, then
     * upgrade.
     */
    public void installTechPack(String name) throws VMMException;

    public void installTechPack(String name, boolean createSummariesToo) throws VMMException;

    public void installTechPack(String name, String version) throws VMMException;

    public void installTechPack(String name, String version, boolean createSummariesToo) throws VMMException;

    /**
     * @param summaryTypes the letters of the summary rates to build (D, W, M).
     */
    public void installTechPack(String name, String version, boolean createSummariesToo, String summaryTypes)
            throws VMMException;

    /**
     * @param upgrade true to upgrade the installed release of the tech pack to this one.
     */
    public void installTechPack(String name, String version, boolean createSummariesToo, String summaryTypes,
            boolean upgrade) throws VMMException;

    /**
     * What the uninstall leaves behind is removed later by deleteTechPack.
     */
    public void uninstallTechPack(String name) throws VMMException;

    /**
     * @param partOfUpgrade true to uninstall even when other tech packs depend on this one.
     */
    public void uninstallTechPack(String name, boolean partOfUpgrade) throws VMMException;

    /**
     * Deletes what the uninstall of the tech pack left.
     */
    public void deleteTechPack(String name) throws VMMException;

    public boolean isTechPackInstalled(String name) throws VMMException;

    /**
     * Applies the patch in the folder (relative to the tech packs location) to the release.
     */
    public void patchTechPack(String name, String version, String folder) throws VMMException;
}
