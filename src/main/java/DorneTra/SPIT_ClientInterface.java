package DorneTra;

/**
 * A project's link to its peer.
 */
public interface SPIT_ClientInterface {

    public void setSPITProject(SPIT_Project p_SPIT_Project);

    public void sendReportSPITType(SPIT_Type p_SPIT_Type);

    public void sendRemoveSPITType(SPIT_Type p_SPIT_Type);
}
