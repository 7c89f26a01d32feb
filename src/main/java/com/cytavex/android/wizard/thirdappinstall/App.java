/*
 * Plain data holder for one app entry of a feed, carrying display text, download and icon
 * locations, package identity, version and several state flags. Values go in through constructors
 * or setters and come out through getters with no checking or conversion.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.graphics.drawable.Drawable;

public class App {
    private String m_strAppName;
    private String m_description;
    private String m_strInstallURI;

    private String m_apkName;
    private String m_packageName;
    private boolean m_bInstalled;

    private String m_icoURI;

    /**
     * Public and set directly by callers; no constructor or setter here touches it.
     */
    public Drawable mApplicationIcon;

    private String m_top;

    private String m_strRegion;
    /**
     * 0 marks an unknown version; AppUpdate's checkEntry skips the version comparison when either
     * side is 0.
     */
    private int m_version = 0;
    private String m_permission = "";

    /**
     * Leaves m_top null, unlike the other constructors, and sets check to false explicitly.
     */
    public App() {
        check = false;
    }

    public App(String strAppName, String description, String strResourceURI,
               String apkName, String packageName, boolean bInstalled) {
        m_strAppName = strAppName;
        m_description = description;
        m_strInstallURI = strResourceURI;

        m_apkName = apkName;
        m_packageName = packageName;
        m_bInstalled = bInstalled;
        // Top defaults to "1" in this constructor and in the seven-argument one; only the
        // eight-argument constructor takes it from the caller.
        m_top = "1";
    }

    public App(String strAppName, String description, String strResourceURI,
               String apkName, String packageName, boolean bInstalled, String icoUri) {
        m_strAppName = strAppName;
        m_description = description;
        m_strInstallURI = strResourceURI;

        m_apkName = apkName;
        m_packageName = packageName;
        m_bInstalled = bInstalled;
        m_icoURI = icoUri;
        m_top = "1";

    }

    public App(String strAppName, String description, String strResourceURI,
               String apkName, String packageName, boolean bInstalled, String icoUri, String top) {
        m_strAppName = strAppName;
        m_description = description;
        m_strInstallURI = strResourceURI;

        m_apkName = apkName;
        m_packageName = packageName;
        m_bInstalled = bInstalled;
        m_icoURI = icoUri;
        m_top = top;
    }

    public boolean isInstalled() {
        return m_bInstalled;
    }

    public void setInstalled(boolean bInstalled) {
        m_bInstalled = bInstalled;
    }

    public void setRegion(String region) {
        m_strRegion = region;
    }

    public String getRegion() {
        return m_strRegion;
    }

    public String getName() {
        return m_strAppName;
    }

    public String getDescription() {
        return m_description;
    }

    public String getInstallURI() {
        return m_strInstallURI;
    }

    public void setIcon(String icoUri) {
        m_icoURI = icoUri;
    }

    public String getIcon() {
        return m_icoURI;
    }

    public void setName(String Name) {
        m_strAppName = Name;
    }

    public void setDescription(String Description) {
        m_description = Description;
    }

    public void setFileName(String FileName) {
        m_apkName = FileName;
    }

    public String getFileName() {
        return m_apkName;
    }

    /**
     * The id is stored in the package-name field, so getId returns what the constructors received
     * as packageName, and AppUpdate matches feed entries by this value.
     */
    public void setId(String Id) {
        m_packageName = Id;
    }

    public String getId() {
        return m_packageName;
    }

    public void setTop(String top) {
        m_top = top;
    }

    public String getTop() {
        return m_top;
    }

    /**
     * Path and install URI share one field, so setPath changes what getInstallURI returns.
     */
    public void setPath(String path) {
        m_strInstallURI = path;
    }

    public String getPath() {
        return m_strInstallURI;
    }

    public boolean getCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    private String fileSize;

    public void setFileSize(String size) {
        fileSize = size;
    }

    public String getFileSize() {
        return fileSize;
    }

    /**
     * Java initialises boolean fields to false, so check starts false with every constructor.
     */
    private boolean check;

    public void setVersion(int version) {
        m_version = version;
    }

    public int getVersion() {
        return m_version;
    }

    public void setPermission(String permission) {
        m_permission = permission;
    }

    public String getPermission() {
        return m_permission;
    }

    /**
     * Stays false until setUpdated is called; nothing in this class derives it from the version.
     */
    private boolean update = false;

    public void setUpdated(boolean update) {
        this.update = update;
    }

    public boolean isUpdate() {
        return update;
    }

}
