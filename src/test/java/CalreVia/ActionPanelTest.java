/*
 * Checks that the red and yellow action panels turn a play status value into a background shade,
 * and that a click on a panel's first child reaches a listener added to the panel itself.
 */
package CalreVia;

import static org.junit.Assert.*;

import SPITActionPackage.SPIT_ActionStatus;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.junit.Test;

public class ActionPanelTest {

    private static int clicksHeardFromLabel(JPanel p_Panel) {
        // A one-element array holds the count, since the anonymous listener can only capture an
        // effectively final local.
        int[] intArray_Clicks = new int[1];
        p_Panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                intArray_Clicks[0]++;
            }
        });
        Component o_Label = p_Panel.getComponent(0);
        o_Label.dispatchEvent(new MouseEvent(o_Label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        return intArray_Clicks[0];
    }

    @Test
    public void playShowsPlayValueAsColourAndLabelClicksReachPanelListener() {
        jPanelActionColorRed o_Red = new jPanelActionColorRed();
        jPanelActionColorYellow o_Yellow = new jPanelActionColorYellow();

        // The test expects 500000 to give a channel value of 127 and 1000000 the full 255.
        o_Red.play(null, new SPIT_ActionStatus(500000), null);
        o_Yellow.play(null, new SPIT_ActionStatus(500000), null);
        assertEquals(new Color(127, 0, 0), o_Red.getBackground());
        assertEquals(new Color(127, 127, 0), o_Yellow.getBackground());

        o_Red.play(null, new SPIT_ActionStatus(1000000), null);
        assertEquals(Color.RED, o_Red.getBackground());

        assertEquals(1, clicksHeardFromLabel(o_Red));
        assertEquals(1, clicksHeardFromLabel(o_Yellow));
    }
}
