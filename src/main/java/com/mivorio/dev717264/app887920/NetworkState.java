package com.mivorio.dev717264.app887920;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether cached files can be kept and downloads can run. Callers pass no Context, so both checks
 * read process-wide state.
 */
public final class NetworkState
{
    /** Cached files live on external storage, so they are usable only while it is mounted. */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A download needs the storage and a network interface that is up. */
    public static boolean isDownloadAllowed()
    {
        if(!isAvailable())
            return false;
        try
        {
            for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if(networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
        }
        catch(SocketException e)
        {
        }
        return false;
    }
}
