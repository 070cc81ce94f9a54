package standin;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the LAN's DNS-SD (the host's): a service registered in this process is handed to
 * the discoverers of its type in this process, and resolves to the loopback address, so that the
 * real TCP connection runs on this machine. Both ends live in one process here and share Build's
 * name, which a receiver skips as its own; a second device on the LAN would carry another name,
 * so discoverers see the registered name with " (2)" appended, as mDNS renames a clashing name.
 * Listeners are called on one thread of the stand-in, as the system calls them on its own.
 */
@Implements(NsdManager.class)
public class StandInNsdManager {
    private static final Map<NsdManager.RegistrationListener, NsdServiceInfo> gRegistered = new LinkedHashMap<>();
    private static final Map<NsdManager.DiscoveryListener, String> gDiscoverers = new LinkedHashMap<>();
    private static ExecutorService gCallbackThread = Executors.newSingleThreadExecutor();

    @Implementation
    protected void registerService(NsdServiceInfo serviceInfo, int protocolType, NsdManager.RegistrationListener listener) {
        NsdServiceInfo seen = new NsdServiceInfo();
        seen.setServiceName(serviceInfo.getServiceName() + " (2)");
        seen.setServiceType(serviceInfo.getServiceType());
        seen.setPort(serviceInfo.getPort());
        synchronized (gRegistered) {
            gRegistered.put(listener, seen);
        }
        gCallbackThread.execute(() -> {
            listener.onServiceRegistered(serviceInfo);
            for (Map.Entry<NsdManager.DiscoveryListener, String> d : discoverers()) {
                if (d.getValue().equals(seen.getServiceType())) d.getKey().onServiceFound(seen);
            }
        });
    }

    @Implementation
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        NsdServiceInfo seen;
        synchronized (gRegistered) {
            seen = gRegistered.remove(listener);
        }
        if (seen == null) return;
        gCallbackThread.execute(() -> {
            listener.onServiceUnregistered(seen);
            for (Map.Entry<NsdManager.DiscoveryListener, String> d : discoverers()) {
                if (d.getValue().equals(seen.getServiceType())) d.getKey().onServiceLost(seen);
            }
        });
    }

    @Implementation
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        synchronized (gDiscoverers) {
            gDiscoverers.put(listener, serviceType);
        }
        List<NsdServiceInfo> found = new ArrayList<>();
        synchronized (gRegistered) {
            for (NsdServiceInfo info : gRegistered.values()) {
                if (info.getServiceType().equals(serviceType)) found.add(info);
            }
        }
        gCallbackThread.execute(() -> {
            listener.onDiscoveryStarted(serviceType);
            for (NsdServiceInfo info : found) listener.onServiceFound(info);
        });
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        String serviceType;
        synchronized (gDiscoverers) {
            serviceType = gDiscoverers.remove(listener);
        }
        if (serviceType != null) gCallbackThread.execute(() -> listener.onDiscoveryStopped(serviceType));
    }

    @Implementation
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(serviceInfo.getServiceName());
        resolved.setServiceType(serviceInfo.getServiceType());
        resolved.setPort(serviceInfo.getPort());
        resolved.setHost(InetAddress.getLoopbackAddress());
        gCallbackThread.execute(() -> listener.onServiceResolved(resolved));
    }

    private static List<Map.Entry<NsdManager.DiscoveryListener, String>> discoverers() {
        synchronized (gDiscoverers) {
            return new ArrayList<>(gDiscoverers.entrySet());
        }
    }

    @Resetter
    public static void reset() {
        synchronized (gRegistered) {
            gRegistered.clear();
        }
        synchronized (gDiscoverers) {
            gDiscoverers.clear();
        }
        gCallbackThread.shutdownNow();
        gCallbackThread = Executors.newSingleThreadExecutor();
    }
}
