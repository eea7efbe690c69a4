package com.pv.stubs.nmc;

import com.pv.nmc.tm_device_icon_j;
import com.pv.nmc.tm_nmc_common_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the NMC library's device icon natives (tm_device_icon_j): a local renderer's icons
 * come from its LDMR2 object; the stand-in server and remote renderer advertise none.
 */
@Implements(tm_device_icon_j.class)
public class ShadowDeviceIcon {

	private static StubRenderer local(int context) {
		ShadowDmrCp.Ctx c = ShadowDmrCp.contexts.get(context);
		return c != null && c.renderer.ldmr != null ? c.renderer : null;
	}

	@Implementation
	protected static int tm_get_device_icon_count_jni(int context, tm_int32_class_j count) {
		if (!ShadowDmsCp.contexts.containsKey(context) && !ShadowDmrCp.contexts.containsKey(context)) {
			return tm_nmc_common_j.CP_ERR_INVALID_PARAM;
		}
		StubRenderer r = local(context);
		count.Value = r != null ? r.ldmr.getIconCount() : 0;
		return 0;
	}

	@Implementation
	protected static int tm_get_device_icon_info_jni(int context, int index, tm_int32_class_j width, tm_int32_class_j height,
			tm_string_class_j mimeType, tm_string_class_j uri) {
		StubRenderer r = local(context);
		if (r == null || index < 0 || index >= r.ldmr.getIconCount()) {
			return tm_nmc_common_j.CP_ERR_INVALID_INDEX;
		}
		width.Value = r.ldmr.getIconWidth(index);
		height.Value = r.ldmr.getIconHeight(index);
		mimeType.Value = r.ldmr.getIconMimeType(index);
		uri.Value = r.ldmr.getIconUrl(index);
		return 0;
	}
}
