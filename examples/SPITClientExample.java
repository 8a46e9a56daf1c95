import BraviTor.SPITServer;
import BraviTor.SPITServer_Client;
import DorneTra.SPIT_Project;
import DorneTra.SPIT_Type;
import PelsaRia.ServerAutoDetect;
import PelsaRia.ServerAutoDetect_Client;

/**
 * Finds a SPIT server on the local network, adds one trigger type for each argument to the
 * server's project and prints whether the server confirmed each one.
 *
 * java -cp target/classes examples/SPITClientExample.java <typeName>...
 */
public class SPITClientExample {

    public static void main(String[] p_Args) throws Exception {
        Object o_Caller = new Object();
        ServerAutoDetect_Client o_ServerAutoDetect_Client;
        ServerAutoDetect.DetectedServer o_DetectedServer = null;

        ServerAutoDetect_Client.DEBUGON = false;
        SPITServer_Client.DEBUGON = false;

        // Discovery broadcasts a request on every interface once a second.
        ServerAutoDetect_Client.setMutlicastRefreshTime(1000);
        o_ServerAutoDetect_Client = ServerAutoDetect_Client.startServerAutoDetect(o_Caller, "SPIT");
        for (int intWait = 0; intWait < 50; intWait++) {
            o_DetectedServer = o_ServerAutoDetect_Client.getDetectedServer(0);
            if (o_DetectedServer != null && o_DetectedServer.IsDetected()) break;
            Thread.sleep(100);
        }
        ServerAutoDetect_Client.stopServerAutoDetect(o_Caller, "SPIT");

        if (o_DetectedServer == null || !o_DetectedServer.IsDetected()) {
            System.out.println("No SPIT server found");
            return;
        }

        // The server announces its project ID as its addition.
        SPIT_Project o_SPIT_Project = new SPIT_Project(o_DetectedServer.getServerAddition(),
                o_DetectedServer.getServerTaskName(), true, true);

        // Answers come back to this process's own SPIT server.
        SPITServer o_SPITServer = new SPITServer(0);
        o_SPITServer.start();

        SPITServer_Client o_SPITServer_Client = new SPITServer_Client(o_DetectedServer.getFirstInetAddress(),
                o_DetectedServer.getPort());
        o_SPITServer_Client.setSPITProject(o_SPIT_Project);

        for (String stringName : p_Args) {
            SPIT_Type o_SPIT_Type = new SPIT_Type(o_SPIT_Project);
            o_SPIT_Type.setName(stringName);
            o_SPIT_Project.addSPITType(o_SPIT_Type);
        }

        Thread.sleep(1000);

        for (int intType = 0; intType < o_SPIT_Project.getSPITTypeCount(); intType++) {
            SPIT_Type o_SPIT_Type = o_SPIT_Project.getSPIT_Type(intType);
            System.out.println(o_SPIT_Type.getName() + " confirmed: " + o_SPIT_Type.getConfirmed());
        }

        o_SPITServer.stop();
    }
}
