/*
 * A Swing panel that serves as a playable action. Each play call sets its background to the shared
 * s_ActionColor scaled by the status play value, fading between black and yellow. The start and
 * end callbacks only log the class name. A mouse listener added to the panel is also added to its
 * label.
 */
package CalreVia;

import SPITActionPackage.SPIT_ActionStatus;
import SPITActionPackage.SPIT_Action_Interface;

import DorneTra.SPIT_Object_Interface;

import java.awt.Color;
import java.awt.event.MouseListener;

public class jPanelActionColorYellow extends javax.swing.JPanel
                                  implements SPIT_Action_Interface
{
  /**
   * Shared by all instances of this class, so reassigning it recolours every yellow panel on its
   * next play call.
   */
  public static Color s_ActionColor = java.awt.Color.YELLOW;

  private javax.swing.JLabel jLabel1;

  /**
   * Creates new form jPanelActionColorYellow
   */
  public jPanelActionColorYellow()
  {
    initComponents();
  }

  @Override
  public void addMouseListener(MouseListener p_MouseListener)
  {
    super.addMouseListener(p_MouseListener);
    // The listener is also registered on the label so clicks on the label text are reported too.
    jLabel1.addMouseListener(p_MouseListener);
  }

  private void initComponents()
  {

    jLabel1 = new javax.swing.JLabel();

    // Black matches what play produces at a play value of zero.
    setBackground(new Color(0, 0, 0));
    setToolTipText("Click here to select / uneselect action");
    setMaximumSize(new java.awt.Dimension(300, 300));
    setMinimumSize(new java.awt.Dimension(20, 20));
    setPreferredSize(new java.awt.Dimension(100, 100));
    setLayout(new java.awt.GridBagLayout());

    jLabel1.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
    // The light grey text keeps the label readable against the dark and scaled backgrounds.
    jLabel1.setForeground(new java.awt.Color(204, 204, 204));
    jLabel1.setText("Action Yellow");
    jLabel1.setToolTipText("");
    add(jLabel1, new java.awt.GridBagConstraints());
  }

  @Override
  public void playStarted(SPIT_Object_Interface p_SPIT_Object_Interface,
                          SPIT_ActionStatus p_SPIT_ActionStatus,
                          Object p_ActionObject)
  {
    System.out.println(this.getClass().getSimpleName() + " started");
  }

  @Override
  public void play(SPIT_Object_Interface p_SPIT_Object_Interface,
                   SPIT_ActionStatus p_SPIT_ActionStatus, Object p_ActionObject)
  {
    double doubleFactor = p_SPIT_ActionStatus.getPlayValue()/1000000.0;
    // Yellow is (255,255,0); at a play value of 250000 the factor is 0.25 and the result is
    // (63,63,0). Values above 1000000 push channels past 255 and make the Color constructor throw.
    Color o_Color = new Color((int)(s_ActionColor.getRed() * doubleFactor), (int)(s_ActionColor.getGreen() * doubleFactor), (int)(s_ActionColor.getBlue() * doubleFactor));
    setBackground(o_Color);
  }

  @Override
  public void playEnd(SPIT_Object_Interface p_SPIT_Object_Interface,
                      SPIT_ActionStatus p_SPIT_ActionStatus,
                      Object p_ActionObject)
  {
    // Only logs; the background keeps whatever colour the last play call set.
    System.out.println(this.getClass().getSimpleName() + " ended");
  }
}
