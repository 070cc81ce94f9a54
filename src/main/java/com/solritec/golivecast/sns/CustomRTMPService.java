/*
 * Defines a custom RTMP destination whose settings are a URL and a stream key stored under the
 * "CustomRTMP_" prefix. The base class builds the stream URL from them, and this class lets a
 * broadcast start once only the URL is set.
 */
package com.solritec.golivecast.sns;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.fragment.livesetting.SNSCustomFragment;

public class CustomRTMPService extends LiveServiceBase {
    /**
     * Creates the single instance on the first call and returns that same instance afterwards; the
     * constructor is private, so this is the only way to get one.
     */
    public static CustomRTMPService SharedInstance() {
        if(gCustomRTMPService == null) {
            gCustomRTMPService = new CustomRTMPService();
        }
        return  gCustomRTMPService;
    }

    public static CustomRTMPService gCustomRTMPService = null;

    private CustomRTMPService() {
        mPrefix = "CustomRTMP_";
    }

    @Override
    public Fragment GetSettingFragment()
    {
        return new SNSCustomFragment();
    }

    @Override
    public boolean CanStart()
    {
        // This drops the base rule that also needs a stream key, so with a URL alone
        // GetRTMPStreamURL returns just that URL.
        return GetRTMPURL().length() > 0;
    }

    @Override
    public String GetServiceName()
    {
        return "Custom RTMP";
    }
}
