/*
 * Holds one text entry with translations keyed by language code plus display and ordering fields;
 * lookup falls back from the requested language to English, then to the first stored translation.
 */
package com.syretec.server.chatroom;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.util.SortMap;

public class LocalizedText {
    public String key;
    public SortMap translations = new SortMap();
    public boolean enabled;
    public int priority;
    public String text;
    public int index;
    public GameState owner;
    public int order;
    public int refCount;

    public String lookup(String languageCode) {
        String result = (String) translations.get(languageCode);
        if (result == null) {
            result = (String) translations.get("en");
        }
        // Null is returned only when no translation exists at all.
        if (result == null && translations.size() > 0) {
            result = (String) translations.value(0);
        }
        return result;
    }

    public boolean hasTranslations() {
        return translations.size() > 0;
    }
}
