/*
 * Asks the native DMS control point to rescan the network through a temporary context: it creates
 * the context, issues the NMCRescan ioctl, then deletes the context. It returns true only when the
 * ioctl returns 0. A nonzero result is logged and gives false, and any exception also gives false.
 */
package com.pv.nmcwrapper.rescan;

import com.pv.nmc.tm_dms_cp_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;
import com.pv.utils.Logger;

public class NetworkRescan
{
	public static boolean  rescanNetwork()
    {
		boolean rescanStatus = false;
		try
		{
			tm_int32_class_j pHandle = new tm_int32_class_j (0);
			tm_dms_cp_j.tm_dmscp_create_context_jni(pHandle);
			tm_string_class_j pOutString = new tm_string_class_j(new String());
			int rescanRes = tm_dms_cp_j.tm_dmscp_ioctl_jni(pHandle.Value, "NMCRescan", 0, pOutString);
			if(rescanRes != 0)
			{
				Logger.warn("NMCControls", "Unable to rescan network" + rescanRes);
			}
			else
			{
				Logger.debug("NMCControls", "started rescan network");
				rescanStatus = true;
			}
			tm_dms_cp_j.tm_dmscp_delete_context_jni(pHandle.Value);
		}
		catch(Exception ex)
		{
			
		}
		
		return rescanStatus;
    }
}
