/*
 * Mutable Gson-mapped record with five string fields that use the same keys as ModuleBean, minus
 * state, url and the delete flag. Every field has a public getter and setter, so callers can fill
 * any of them.
 */
package com.teltavel.controller.bean;

import com.google.gson.annotations.SerializedName;

public class UploadDataBean {
    /**
     * All fields start null until set.
     */
    @SerializedName("gameId")
    private String gameId;
    @SerializedName("moduleAuthor")
    private String moduleAuthor;
    @SerializedName("moduleDesc")
    private String moduleDesc;
    @SerializedName("moduleName")
    private String moduleName;
    @SerializedName("moduleSize")
    private String moduleSize;

    public String getGameId() {
        return this.gameId;
    }

    public String getModuleAuthor() {
        return this.moduleAuthor;
    }

    public String getModuleDesc() {
        return this.moduleDesc;
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public String getModuleSize() {
        return this.moduleSize;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setModuleAuthor(String moduleAuthor) {
        this.moduleAuthor = moduleAuthor;
    }

    public void setModuleDesc(String moduleDesc) {
        this.moduleDesc = moduleDesc;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setModuleSize(String moduleSize) {
        this.moduleSize = moduleSize;
    }
}
