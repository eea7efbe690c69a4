/*
 * Finds two DMR devices by model name: one matching ownModelName and one matching otherModelName.
 * The constructor creates a native control-point context and registers this object for its status
 * callbacks. For event 16386, statusCallback selects the device's bookmark and reads its
 * isRemoteDevice, isLocalDevice and modelName metadata. It then stores the uuid as the local or
 * remote device id and tells the DeviceListener. The PlaybackController methods are no-ops, so
 * this class is used only for device discovery.
 */
package com.pv.photo;

import com.pv.ldmr.DmrPlayer;
import com.pv.ldmr.DmrPlayerBase.PlaylistEntry;
import com.pv.nmc.tm_dmr_cp_j;
import com.pv.nmc.tm_dmr_cp_statusListenerInterface;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Logger;

public class DmrStatusListener implements DmrPlayer.PlaybackController, tm_dmr_cp_statusListenerInterface
{
    /**
     * Native context created once in the constructor and used for callback registration;
     * statusCallback works on the context passed with each event instead.
     */
    protected int contextHandle;
    private String remoteDeviceId;
    private String localDeviceId;
    private DeviceListener listener;
    private String otherModelName;
    private String ownModelName;

    public DmrStatusListener(String ownModelName, String otherModelName, DeviceListener listener)
    {
        this.ownModelName = ownModelName;
        this.otherModelName = otherModelName;
        this.listener = listener;

        // Fields are assigned before this check, but it still runs before any native context
        // exists, so rejecting a null listener leaves nothing registered.
        if (listener == null)
        {
            throw new NullPointerException("Listener can not be null!");
        }

        contextHandle = tm_dmr_cp_j.createContext();
        // Registering this last means every field, including both model names, is set before the
        // first statusCallback can read them.
        tm_dmr_cp_j.tm_dmrcp_register_callback_j(contextHandle, this);
    }

    @Override
    public void statusCallback(int context, int event, String uuid)
    {
        // Events 1, 2 and 4 are only logged; any code other than those and 16386 is logged in
        // hexadecimal, so event 32 appears as "20".
        switch (event)
        {
            case 1:
            case 2:
            case 4:
                Logger.debug("FakeImageLdmrListener", "Server event received. This should not happen");
                break;
            case 16386:
                // The metadata reads below pass only the context, not uuid, so they depend on this
                // bookmark step; if it fails the event is dropped without notifying the listener.
                if (!isSuccessful(tm_dmr_cp_j.tm_dmrcp_go_bookmark_jni(context, uuid)))
                {
                    Logger.error("FakeImageLdmrListener", "error going to bookmark");
                    break;
                }

                tm_string_class_j isRemoteDevice = new tm_string_class_j("");
                tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(context, "isRemoteDevice", 0, 0, isRemoteDevice);
                // A device whose isRemoteDevice reads "true" in any letter case is skipped
                // silently; otherwise isLocalDevice must equal "true" exactly before the model
                // name is read.
                if (!isRemoteDevice.Value.equalsIgnoreCase("true"))
                {
                    tm_string_class_j isLocalDevice = new tm_string_class_j("");
                    tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(context, "isLocalDevice", 0, 0, isLocalDevice);
                    if (isLocalDevice.Value.equals("true"))
                    {
                        tm_string_class_j modelName = new tm_string_class_j("");
                        if (!isSuccessful(tm_dmr_cp_j.tm_dmrcp_extract_metadata_jni(context, "modelName", 0, 0, modelName)))
                        {
                            Logger.debug("FakeImageLdmrListener", "error getting DMR MODELNAME");
                            break;
                        }

                        // The own model is checked first, so if both names are equal only the
                        // local branch runs. A later event with a matching model overwrites the
                        // stored id and calls the listener again.
                        if (modelName.Value.equals(ownModelName))
                        {
                            localDeviceId = uuid;
                            listener.onLocalDeviceFound();
                        }
                        else
                        {
                            Logger.verbose("FakeImageLdmrListener", "LDMR found, but it's not our local DMR");
                            if (modelName.Value.equals(otherModelName))
                            {
                                remoteDeviceId = uuid;
                                listener.onOtherDeviceFound();
                            }
                        }
                    }
                    else
                    {
                        Logger.debug("FakeImageLdmrListener", "isLocalDevice: " + isLocalDevice.Value);
                    }

                }
                break;
            default:
                Logger.verbose("FakeImageLdmrListener", "Unhandled DMR event:" + Integer.toString(event, 16));
                break;
        }
    }

    /**
     * All five PlaybackController methods do nothing; the int ones return 0.
     */
    @Override
    public void releaseBackend()
    {
    }

    @Override
    public int pauseBackend()
    {
        return 0;
    }

    @Override
    public int openEntry(PlaylistEntry currentEntry)
    {
        return 0;
    }

    @Override
    public int resumeBackend()
    {
        return 0;
    }

    @Override
    public int stopBackend()
    {
        return 0;
    }

    private boolean isSuccessful(int result)
    {
        return tm_nmc_common_j.castBoolReturn(result);
    }

    /**
     * Both ids stay null until a matching device event has been handled.
     */
    public String getRemoteDeviceId()
    {
        return remoteDeviceId;
    }

    public String getLocalDeviceId()
    {
        return localDeviceId;
    }

    /**
     * Called synchronously from statusCallback, once per matching event rather than once per
     * device.
     */
    public interface DeviceListener
    {
        void onLocalDeviceFound();

        void onOtherDeviceFound();
    }
}
