package com.syretec.gamesnchat.game;

import com.syretec.gamesnchat.BannerPanel;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingSplitPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JSplitPane;

/**
 * Implementacja okna gry. Zawiera szkielet widoku okna gry,
 * etykiety, przyciski informacyjne.
 */
public class GamePanel2 
    extends WingPanel 
{
    private WingPanel topPanel;
    private Container topComponent;
    protected BannerPanel chatField;
    private WingPanel boardPanel;
    private GameSessionBase game;
    private WingSplitPane rightSplit;
    protected ChatPanel logArea;
    private WingPanel messagePanel;
    private WingLabel messageLabel;
    private WingButton firstButton;
    private WingButton secondButton;
    private WingLabel hintLabel;
    private Component extraComponent;
    private WingSplitPane mainSplit;

    /**
     * Konstruktor. Tworzy obiekt, podłączając go pod obiekt 
     * kontekstu gry.
     * @param game obiekt kontekstu gry, z którego czerpane
     * będą informacje i do którego kierowane będą kontrolki
     * panelu (np. przyciski)
     */
    public GamePanel2(GameSessionBase game) {
        this.game=game;

        setLayout(new BorderLayout());

        // Tworzymy panel z planszą;
        boardPanel=new WingPanel(new BorderLayout());
        // The game's board canvas must already exist here, because it is read straight from the
        // game object.
        boardPanel.add(this.game.boardCanvas, 
                       BorderLayout.CENTER);
        // Opakowujemy panel z planszą;
        chatField=new BannerPanel(boardPanel, 
                                  15);
            
        // Tworzymy okienko podzielone na składowe;
        mainSplit=new WingSplitPane(JSplitPane.VERTICAL_SPLIT);
        // Weight 1.0 gives all extra height to the board side, so the lower split keeps its size
        // when the window grows.
        mainSplit.setResizeWeight(1.0);
        
        mainSplit.setLeftComponent(chatField);
        // Na dole tworzymy okienko dziennika komunikatów:
        logArea=new ChatPanel(this.game.session, 
                              3);
        // Drugi podział: górny panel i dziennik;
        rightSplit=new WingSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // Weight 1.0 likewise gives extra space to topPanel, while logArea keeps the preferred
        // size set below.
        rightSplit.setResizeWeight(1.0);
        logArea.setPreferredSize(new Dimension(40, 80));
        rightSplit.setBottomComponent(logArea);
        mainSplit.setRightComponent(rightSplit);
            

        // Górny panelik;
        topPanel=new WingPanel(new BorderLayout());
        rightSplit.setTopComponent(topPanel);
        add(mainSplit, BorderLayout.CENTER);

        // Panelik z informacjami, przyciskami:
        messagePanel=new WingPanel(new GridBagLayout());
        // Grid rows: row 0 is left for the extra component, row 1 holds the message and two
        // buttons, and row 2 holds the hint across all three columns.
        GridBagConstraints c=new GridBagConstraints();
        c.gridy=1;
        c.weightx=1.0;
        c.gridwidth=1;
        c.fill=GridBagConstraints.HORIZONTAL;
        messagePanel.add(messageLabel=new WingLabel(null, 1), c);
        // The buttons keep their natural width; only the message label takes spare horizontal
        // space.
        c.weightx=0.0;
        messagePanel.add(firstButton=new WingButton(null), c);
        messagePanel.add(secondButton=new WingButton(null), c);
        c.gridy=2;
        c.weightx=1.0;
        c.gridwidth=3;
        messagePanel.add(hintLabel=new WingLabel(null, 1), c);
        // Everything starts hidden; showMessage and setHint reveal each part only for non-null
        // text.
        messageLabel.setVisible(false);
        hintLabel.setVisible(false);
        firstButton.setVisible(false);
        secondButton.setVisible(false);
        // Placed south of the board inside the wrapped panel, so messages appear beneath the
        // board.
        boardPanel.add(messagePanel, BorderLayout.SOUTH);
    }

    /**
     * Metoda dodaje dodatkowy komponent w górnej części 
     * okienka.
     * @param panel komponent do umieszczenia
     */
    public void addHeader(Component panel) {
        topPanel.add(panel, BorderLayout.NORTH);
    }
    void setTopComponent(Container component) {
        // Passing the current component does nothing. Otherwise the old one is removed first, so
        // CENTER holds only the new one.
        if(component==topComponent)
            return;
        if(topComponent!=null)
            topPanel.remove(topComponent);
        topPanel.add(component, BorderLayout.CENTER);
        topComponent=component;
    }
    /**
     * Zwraca referencję do komponentu górnego wyświetlanego
     * w oknie.
     * @return obiekt klasy <code>Container</code> 
     * wyświetlany w górnej sekcji okna
     */
    public Container getTopComponent() {
        return topComponent;
    }

    /**
     * Pokazuje komunikat; jeśli argument jest 
     * <code>null</code>, komunikat jest nieaktywowany.
     * @param message powiadomienie dla użytkownika
     * @see #showMessage(String,String,String) showMessage(String,String,String)
     */
    public void showMessage(String message) {
        showMessage(message, null, null);
    }

    /**
     * Pokazuje komunikat; jeśli argumenty są <code>null</code>, 
     * komunikat jest nieaktywowany.
     * @param message komunikat dla użytkownika
     * @param labelA tekst na etykiecie pierwszego guzika
     * @param labelB tekst na etykiecie drugiego guzika
     */
    public void showMessage(String message, String labelA, String labelB) {
        // Each part is shown only when its text is non-null, so one call can show the message
        // alone, or with one or both buttons.
        messageLabel.setLabel(message);
        messageLabel.setVisible(message!=null);
        firstButton.setLabel(labelA);
        firstButton.setVisible(labelA!=null);
        secondButton.setLabel(labelB);
        secondButton.setVisible(labelB!=null);
        revalidateAndRepaint();
    }
    /**
     * Wyświetla wskazówkę. Jeśli argument
     * jest <code>null</code>, wskazówka nie jest wyświetlana.
     * @param hint komunikat wskazówki
     */
    public void setHint(String hint) {
        hintLabel.setLabel(hint);
        hintLabel.setVisible(hint!=null);
    }
    /**
     * Metoda umieszcza komponent lub zeruje referencję 
     * do niego w dolnej sekcji okna gry.
     * @param c komponent do umieszczenia lub <code>null</code>
     */
    public void setExtraComponent(Component c) {
        // Passing the same component does nothing. Otherwise the old one is detached before the
        // new one takes row 0, above the message row.
        if(extraComponent==c)
            return;
        if(extraComponent!=null)
            messagePanel.remove(extraComponent);
        extraComponent=c;
        if(c!=null) {
            GridBagConstraints cons=new GridBagConstraints();
            cons.gridy=0;
            cons.weightx=1.0;
            cons.gridwidth=3;
            cons.fill=GridBagConstraints.HORIZONTAL;
            messagePanel.add(c, cons);
        }
        revalidateAndRepaint();
    }
    /**
     * Usuwa komunikat.
     */
    public void clearMessages() {
        // Hides the message and both buttons; the hint is left as it is.
        showMessage(null, null, null);
    }
    /**
     * Aktywuje/dezaktywuje przyciski.
     * @param a czy aktywować przycisk 1
     * @param b czy aktywować przycisk 2
     */
    public void setButtonsEnabled(boolean a, boolean b) {
        // Only the enabled state changes; visibility stays as showMessage set it.
        firstButton.setEnabled(a);
        secondButton.setEnabled(b);
    }
    /**
     * Metoda wywoływana przez komponenty w oknie gry, w tym
     * przez przyciski.
     * @param e zdarzenie akcji, np. naciśnięcie przycisku
     */
    public void wingProcessActionEvent(ActionEvent e) {
        Object source=e.getSource();
        // Button 1 calls joinSeat(1) and button 2 joinSeat(2), which answer a draw offer unless a
        // subclass gives joinSeat another meaning. Events from any other source are dropped.
        if(source==firstButton)
            game.joinSeat(1);
        else if(source==secondButton)
            game.joinSeat(2);
        else if(source==chatField) {
            String s=e.getActionCommand();
            // Empty or null commands from the chat field are ignored.
            if(s!=null&&s.length()>0)
                game.session.client.openBanner(s);
        }
        else if(source==game.timer)
            game.tickClocks();
    }
}
