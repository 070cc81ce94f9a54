package sg.quavatra.tl_restlibrary;

/**
 * A callback for receiving a command from the server.
 *
 *  After receiving, developers will distribute the received command to the respective processes.
 *
 */
public interface ITL_RESTCallback {

    /**
     * command data received from server
     * @param _data received command data
     */
    public void OnNotify_Received( String _data );

 }
