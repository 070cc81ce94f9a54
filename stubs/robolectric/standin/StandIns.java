package standin;

/**
 * Stand-ins for what the host (a phone) has and Robolectric does not: devices, system services,
 * codecs and outside servers. Install() is called once at the start of every test and by the start
 * command, inside Robolectric's sandbox, before the app's own classes run.
 */
public class StandIns {
    public static void Install() {
        PlatformUrlHandlers.Install();
        StandInCodecs.Install();
        GoLivecastController.Install();
        StandInCamera.Install();
        // A new LAN for each run: services and discoverers of an earlier run are gone.
        StandInNsdManager.reset();
    }
}
