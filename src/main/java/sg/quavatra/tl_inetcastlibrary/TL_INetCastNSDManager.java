/*
 * Advertises this device over DNS-SD and discovers peers that advertise the same service type.
 * Found peers are kept in a list and passed to a caller-supplied resolve listener. The name, type
 * and listener are read only when registerService, StartServiceDiscovery or a resolve runs, so the
 * setters must be called first. StartServiceDiscovery creates the peer list that AddService,
 * RemoveService and TryResolve lock on, so those calls need it to have run. Boolean flags make
 * repeated start, stop, register and unregister calls no-ops.
 */
package sg.quavatra.tl_inetcastlibrary;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class TL_INetCastNSDManager {
  private final String LOG_TAG = "NSDManager";
  protected NsdManager mNsdManager;
  protected NsdServiceInfo mNsdServiceInfo;

  protected ArrayList<NsdServiceInfo> mServiceList;

  protected boolean mRegisteredService;
  protected String mServiceType;
  protected String mServiceName;
  protected boolean mServiceDiscoveryRunning;
  protected NsdServiceInfo mResolvedServiceInfo;
  protected NsdManager.ResolveListener mResolveListener;
  protected WifiManager.MulticastLock mMulticastLock;

  public TL_INetCastNSDManager(Context context) {
    mNsdServiceInfo = new NsdServiceInfo();
    // Build.HOST makes the default name depend on the build host. onServiceFound skips any service
    // with exactly this name, treating it as this device's own advertisement.
    mServiceName = "INetCast "+Build.HOST;
    mServiceType = "_tl_inetcast._tcp.";
    mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
  }

  public void SetServiceName(String name) {
    mServiceName = name;
  }

  public void SetServiceType(String type) {
    mServiceType = type;
  }

  public void SetResolveListener(NsdManager.ResolveListener listener) {
    mResolveListener = listener;
  }

  public void registerService(int port) {
    if (mRegisteredService)
      return;

    mNsdServiceInfo.setServiceName(mServiceName);
    mNsdServiceInfo.setServiceType(mServiceType);
    mNsdServiceInfo.setPort(port);

    mNsdManager.registerService(mNsdServiceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
    // The flag is set when the request is made. The registration listener only logs, so the flag
    // does not track the request's success or failure.
    mRegisteredService = true;
  }

  public void AddService(NsdServiceInfo service) {
    // Services are matched by name only. A second entry with a name already listed is ignored,
    // even if its host or port differ.
    synchronized (mServiceList) {
      int i, iSize = mServiceList.size();

      for (i = 0; i < iSize; i++) {
        if (mServiceList.get(i).getServiceName().equals(service.getServiceName()))
          return;
      }

      mServiceList.add(service);
    }
  }

  public void RemoveService(NsdServiceInfo service) {
    synchronized (mServiceList) {
      String serviceName = service.getServiceName();
      int i, iSize = mServiceList.size();

      for(i=0;i<iSize;i++) {
        NsdServiceInfo nsdInfo = mServiceList.get(i);

        if (nsdInfo.getServiceName().equals(serviceName)) {
          mServiceList.remove(nsdInfo);
          return;
        }
      }
    }
  }

  public void StartServiceDiscovery(Context context) {
    if (mServiceDiscoveryRunning)
      return;

    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    // The multicast lock lets Wi-Fi receive the multicast traffic that DNS-SD discovery uses. It
    // is reference counted, and the running flag keeps it to one acquire per start, matched by the
    // single release in StopServiceDiscovery.
    mMulticastLock = wifi.createMulticastLock("multicastLock");
    mMulticastLock.setReferenceCounted(true);
    mMulticastLock.acquire();

    // Each start makes a fresh list, so entries from an earlier discovery run are dropped.
    mServiceList = new ArrayList<NsdServiceInfo>();
    mNsdManager.discoverServices(mServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    mServiceDiscoveryRunning = true;
  }

  public void StopServiceDiscovery() {
    if (!mServiceDiscoveryRunning)
      return;

    mNsdManager.stopServiceDiscovery(mDiscoveryListener);

    if (mMulticastLock != null) {
      mMulticastLock.release();
      mMulticastLock = null;
    }

    mServiceDiscoveryRunning = false;
  }

  public void UnregisterService() {
    if (mRegisteredService) {
      mNsdManager.unregisterService(mRegistrationListener);
      mRegisteredService = false;
    }
  }

  /**
   * Resolves only the first listed peer, which is the oldest one still present. An empty list does
   * nothing.
   */
  public void TryResolve() {
    synchronized (mServiceList) {
      if (mServiceList.size() <= 0)
        return;

      NsdServiceInfo nsdInfo = mServiceList.get(0);

      try {
        mNsdManager.resolveService(nsdInfo, mResolveListener);
      }
      catch (IllegalArgumentException exc) {
        //already resolving..
      }
    }
  }

  private NsdManager.RegistrationListener mRegistrationListener = new NsdManager.RegistrationListener() {
    @Override public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
      Log.d(LOG_TAG, "onServiceRegistered");
    }
    @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
      Log.d(LOG_TAG, "onRegistrationFailed");
    }
    @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
      Log.d(LOG_TAG, "onServiceUnregistered");
    }
    @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
      Log.d(LOG_TAG, "onUnregistrationFailed");
    }
  };

  private NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {
    //  Called as soon as service discovery begins.
    @Override
    public void onDiscoveryStarted(String regType) {
      Log.d(LOG_TAG, "Service discovery started");
      mServiceList.clear();
    }

    @Override
    public void onServiceFound(NsdServiceInfo service) {
      Log.d(LOG_TAG, "Service discovery success" + service);

      // There are three cases. Another type is only logged, this device's own name is skipped, and
      // any other peer is both resolved and added. If resolveService throws, the add is skipped
      // too.
      if (!service.getServiceType().equals(mServiceType)) {
        Log.d(LOG_TAG, "Unknown Service Type: " + service.getServiceType());
      }
      else if (service.getServiceName().equals(mServiceName))
      {
        Log.d(LOG_TAG, "Same machine: " + mServiceName);
      } else {
        try {
          mNsdManager.resolveService(service, mResolveListener);
          AddService(service);
        } catch (Exception e) {
          Log.d(LOG_TAG, "resolveService Error: "+e.toString());
        }
      }
    }

    @Override
    public void onServiceLost(NsdServiceInfo service) {
      Log.e(LOG_TAG, "service lost: " + service);

      // Lost services leave the list by name, so a peer that is found again later is added again.
      RemoveService(service);
    }

    //  Called as soon as service discovery is stopped.
    @Override
    public void onDiscoveryStopped(String regType) {
      Log.i(LOG_TAG, "Discovery stopped: " + regType);
      mServiceList.clear();
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
      Log.e(LOG_TAG, "Discovery failed: Error code:" + errorCode);
      // Both failure callbacks ask NsdManager to stop discovery with this same listener.
      // mServiceDiscoveryRunning is left unchanged.
      mNsdManager.stopServiceDiscovery(this);
    }
    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
      Log.e(LOG_TAG, "Discovery failed: Error code:" + errorCode);
      mNsdManager.stopServiceDiscovery(this);
    }
  };
}
