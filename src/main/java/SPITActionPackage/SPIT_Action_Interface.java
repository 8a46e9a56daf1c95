package SPITActionPackage;

import DorneTra.SPIT_Object_Interface;

/**
 * An action that a trigger plays: started once, then play for each new status, then ended.
 */
public interface SPIT_Action_Interface {

    public void playStarted(SPIT_Object_Interface p_SPIT_Object_Interface,
                            SPIT_ActionStatus p_SPIT_ActionStatus, Object p_ActionObject);

    public void play(SPIT_Object_Interface p_SPIT_Object_Interface,
                     SPIT_ActionStatus p_SPIT_ActionStatus, Object p_ActionObject);

    public void playEnd(SPIT_Object_Interface p_SPIT_Object_Interface,
                        SPIT_ActionStatus p_SPIT_ActionStatus, Object p_ActionObject);
}
