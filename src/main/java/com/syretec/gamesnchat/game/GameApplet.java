package com.syretec.gamesnchat.game;

import com.syretec.gamesnchat.ChatApplet;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingPanel;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Klasa aplet − rozszerzenie apletu wirtualnego pokoju
 * rozmów.
 */
public class GameApplet 
    extends ChatApplet
{
    /**
     * Maps each panel to its window, so a panel has at most one window at a time. Hashtable
     * rejects null keys, so the panel must not be null.
     */
    Hashtable windows=new Hashtable();
    /**
     * Wyświetla panel w osobnym okienku; jeśli okienko dla
     * panelu już istnieje, przenosi je na pierwszy plan.
     * @param owner właściciel panelu
     * @param panel panel do wyświetlenia na ekranie
     * @param title tytuł okienka (lub <code>null</code>)
     * @param icon ikona okienka (lub <code>null</code>)
     */
    public void addPlayerPanel(Object owner, WingPanel panel, 
                               String title, WingImage icon) 
    {
        GameWindow gameWindow=(GameWindow)windows.get(panel);
        if(gameWindow==null) {
            gameWindow=new GameWindow(owner, panel, title, icon);
            gameWindow.showCentered();
            // The window is stored after it is shown; a repeat call for the same panel then reuses
            // it.
            windows.put(panel, gameWindow);
        }
        else {
            // Re-shows a window that was hidden but not closed through addBottomBar.
            gameWindow.setVisible(true);
            gameWindow.toFront();
        }
    }

    /**
     * Pusta implementacja.
     * @param panel panel
     * @param Title tytuł
     * @param icon ikona
     */
    public void addBanner(WingPanel panel, 
                          String Title, WingImage icon) 
    {
    }

    /**
     * Przenosi okienko panelu na pierwszy plan, jeśli istnieje.
     * @param chat panel, którego okienko ma być pokazane
     */
    public void addTopBar(WingPanel chat) {
        GameWindow gameWindow=(GameWindow)windows.get(chat);
        if(gameWindow!=null)
            gameWindow.toFront();
    }
    
    /**
     * Zamyka i zwalnia okienko panelu.
     * @param panel panel, którego okienko ma być zamknięte
     */
    public void addBottomBar(WingPanel panel) {
        GameWindow gameWindow=(GameWindow)windows.get(panel);
        if(gameWindow!=null) {
            // The entry is dropped before disposal, so a later addPlayerPanel call builds a fresh
            // window.
            windows.remove(panel);
            gameWindow.setVisible(false);
            gameWindow.dispose();
        }
    }
    public InputStream openEmoticonsStream() {
        // No emoticons are supplied; callers always get null.
        return null;
    }
}
