/*
 * Lists the shell services that the game page can call. None of them returns a value, so any
 * answer, such as the channel name that getChannelName produces, has to reach the page through a
 * separate call back into it.
 */
package com.veltevio.flplatform.core;

import org.json.JSONObject;

/**
 * The channel services that the game page asks the shell for. Each call arrives from the page as
 * {"method": <name of one of these methods>, …}.
 */
public interface IUserSystem {

    void onExitGameDialog();

    void onGoLogin();

    void onGoLogout();

    void onGoSwitchUser();

    void openX7Shop(String serverId);

    void onGoPurchase(JSONObject json);

    void invokeLog(JSONObject param);

    void onShowTool(JSONObject param);

    void restart();

    void copyToClipBoard(String txt);

    void getChannelName();
}
