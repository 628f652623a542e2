/*
 * Room-type plugin that ChatApplet loads by name; it enters rooms through a ChatHost and supplies
 * the room component.
 */
package com.syretec.gamesnchat;

import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingComponent;

public interface Species {
    String getSpeciesName();

    String getSpeciesTitle(Lang activeLang);

    void enterRoom(ChatHost host, String name);

    void onDisconnect();

    WingComponent getRoomComponent();
}
