/*
 * Holds one module record that Gson maps to JSON, with each key matching its field name. Getters
 * are public, but the setters for the serialized fields are private, so outside code can change
 * only the delete flag.
 */
package com.teltavel.controller.bean;

import com.google.gson.annotations.SerializedName;

public class ModuleBean {
    @SerializedName("gameId")
    private String gameId;
    /**
     * isDelete is the only field without a SerializedName annotation, and the only one with a
     * public setter, setDelete.
     */
    private boolean isDelete;
    @SerializedName("moduleAuthor")
    private String moduleAuthor;
    @SerializedName("moduleDesc")
    private String moduleDesc;
    @SerializedName("moduleName")
    private String moduleName;
    @SerializedName("moduleSize")
    private String moduleSize;
    /**
     * moduleState is an int, so a missing key leaves it at 0, while missing string fields stay
     * null.
     */
    @SerializedName("moduleState")
    private int moduleState;
    @SerializedName("url")
    private String url;

    public String getGameId() {
        return gameId;
    }

    public String getModuleAuthor() {
        return moduleAuthor;
    }

    public String getModuleDesc() {
        return moduleDesc;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModuleSize() {
        return moduleSize;
    }

    public int getModuleState() {
        return moduleState;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDelete() {
        return this.isDelete;
    }

    public void setDelete(boolean delete) {
        this.isDelete = delete;
    }

    private void setModuleAuthor(String moduleAuthor) {
        this.moduleAuthor = moduleAuthor;
    }

    private void setModuleDesc(String moduleDesc) {
        this.moduleDesc = moduleDesc;
    }

    private void setModuleSize(String moduleSize) {
        this.moduleSize = moduleSize;
    }

    private void setModuleState(int moduleState) {
        this.moduleState = moduleState;
    }

    private void setGameId(String gameId) {
        this.gameId = gameId;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
}
