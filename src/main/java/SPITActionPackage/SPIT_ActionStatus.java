package SPITActionPackage;

/**
 * Status handed to an action while it plays.
 */
public class SPIT_ActionStatus {

    /** 0 to 1000000, where 1000000 is full play */
    private int m_PlayValue;

    public SPIT_ActionStatus(int p_PlayValue) {
        m_PlayValue = p_PlayValue;
    }

    public int getPlayValue() {
        return m_PlayValue;
    }
}
