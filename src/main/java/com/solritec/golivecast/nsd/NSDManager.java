package com.solritec.golivecast.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

/**
 * Publishes this app over DNS-SD and watches for peers of the same service type, resolving only
 * those whose names contain "NsdChat".
 */
public class NSDManager {
    public NSDManager( Context context ) {
        mNsdServiceInfo = new NsdServiceInfo();
        mServiceName = "INetCast";
        mServiceType = "_tl_inetcast._tcp.";
        mNsdManager = (NsdManager) context.getSystemService( Context.NSD_SERVICE );
    }

    /**
     * Takes effect only at the next registerService call; a service already registered keeps its
     * old name.
     */
    public void SetServiceName( String name )
    {
        mServiceName = name;
    }

    public void SetServiceType( String type )
    {
        mServiceType = type;
    }

    public void registerService( int port )
    {
        // Registers at most once until UnregisterService. The flag is set right after the request,
        // before the registration listener reports a result.
        if ( mRegisteredService == true ) return;
        mNsdServiceInfo.setServiceName( mServiceName );
        mNsdServiceInfo.setServiceType( mServiceType );
        mNsdServiceInfo.setPort( port );

        mNsdManager.registerService( mNsdServiceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener );
        mRegisteredService = true;
    }

    public void StartServiceDiscovery() {
        // The same listener object is reused for every start and stop, so a second start is
        // blocked here.
        if ( mServiceDiscoveryRunning == true ) return;
        mNsdManager.discoverServices(mServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        mServiceDiscoveryRunning = true;
    }

    public void StopServiceDiscovery() {
        if ( mServiceDiscoveryRunning == false ) return;
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        mServiceDiscoveryRunning = false;
    }

    public void UnregisterService()
    {
        if ( mRegisteredService == true ) {
            mNsdManager.unregisterService(mRegistrationListener);
            mRegisteredService = false;
        }
    }
    protected boolean mRegisteredService;
    protected boolean mServiceDiscoveryRunning;
    protected NsdManager mNsdManager;
    protected NsdServiceInfo mNsdServiceInfo;
    protected String mServiceName;
    protected String mServiceType;
    protected NsdServiceInfo mResolvedServiceInfo;
    protected boolean mResolving;

    private final String LOG_TAG = "NSDManager";

    private NsdManager.RegistrationListener mRegistrationListener = new NsdManager.RegistrationListener() {

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            /*
             *  Service has been unregistered. This only happens when you call
             *  NsdManager.unregisterService() and pass in this listener.
             */

        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            /*
             * Registration failed!  Put debugging code here to determine why.
             */

        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            /*
             * Unregistration failed.  Put debugging code here to determine why.
             */
        }

    };

    private NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {

        // Called as soon as service discovery begins.
        @Override
        public void onDiscoveryStarted(String regType) {
            Log.d(LOG_TAG, "Service discovery started");
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            // A service was found!  Do something with it.
            Log.d(LOG_TAG, "Service discovery success" + service);
            // The type must match mServiceType exactly as a string; a type written in any other
            // form is only logged.
            if ( !service.getServiceType().equals( mServiceType ) ) {
                // Service type is the string containing the protocol and
                // transport layer for this service.
                Log.d(LOG_TAG, "Unknown Service Type: " + service.getServiceType());
            } else if ( service.getServiceName().equals( mServiceName ) ) {
                // The name of the service tells the user what they'd be
                // connecting to.
                Log.d(LOG_TAG, "Same machine: " + mServiceName);
            } else if ( service.getServiceName().contains( "NsdChat") && !mResolving )  {
                // The listener takes one resolve at a time; a peer found meanwhile is skipped.
                mResolving = true;
                mNsdManager.resolveService(service, mResolveListener);
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            // When the network service is no longer available.
            // Internal bookkeeping code goes here.
            Log.e(LOG_TAG, "service lost: " + service);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.i(LOG_TAG, "Discovery stopped: " + serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(LOG_TAG, "Discovery failed: Error code:" + errorCode);
            // The listener is no longer registered after a failed start, so there is nothing to
            // stop; the next StartServiceDiscovery starts again.
            mServiceDiscoveryRunning = false;
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(LOG_TAG, "Discovery failed: Error code:" + errorCode);
            mNsdManager.stopServiceDiscovery( this );
        }
    };

    private NsdManager.ResolveListener mResolveListener = new NsdManager.ResolveListener() {

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // Called when the resolve fails.  Use the error code to debug.
            Log.e(LOG_TAG, "Resolve failed: " + errorCode);
            mResolving = false;
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            Log.e(LOG_TAG, "Resolve Succeeded. " + serviceInfo);
            mResolving = false;

            // Checks our own name again at resolve time.
            if ( serviceInfo.getServiceName().equals( mServiceName ) ) {
                // the same IP.
                Log.d(LOG_TAG, "Same IP.");
                return;
            }
            // Only the most recent resolved peer is kept; each later resolve replaces it.
            mResolvedServiceInfo = serviceInfo;

            // Port number and IP address of the service on the host machine.

            mResolvedServiceInfo.getPort();

            mResolvedServiceInfo.getHost();
        }
    };
}
