/*
 * Holds a client's name, numeric type and library version. Gson maps the fields to the JSON keys
 * clientName, type and libraryVersion. Values are fixed at construction, since the class has only
 * getters.
 */
package com.lornetor.ifa.mirror.messaging;

import com.google.gson.annotations.SerializedName;

public class ClientInfo {
    private
    @SerializedName("clientName")
    String _clientName;

    private
    @SerializedName("type")
    Integer _type;

    private
    @SerializedName("libraryVersion")
    Integer _libraryVersion;

    public ClientInfo(String clientName, Integer type, Integer libraryVersion) {
        this._clientName = clientName;
        this._type = type;
        this._libraryVersion = libraryVersion;
    }

    public String getClientName() {
        return this._clientName;
    }

    public Integer getType() {
        return this._type;
    }

    public Integer getLibraryVersion() {
        return this._libraryVersion;
    }
}
