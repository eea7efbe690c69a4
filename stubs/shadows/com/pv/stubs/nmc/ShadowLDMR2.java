/*
 * Every handler finds this renderer's entry through ShadowDmrCp.local, so after disable_ or
 * delete_ the UPnP switches and the state, status, volume and mute events do nothing. A second
 * enable_ without a disable_ between them fails with CP_ERR_DUPLICATE.
 */
package com.pv.stubs.nmc;

import com.pv.nmc.LDMR2;
import com.pv.nmc.tm_nmc_common_j;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the NMC library's local renderer natives (LDMR2): enabling gives the renderer its
 * nmc reference and puts it in the DMR control point's renderer list (ShadowDmrCp), where commands
 * call its Java methods; the state and status events it sends are reported to the control point's
 * listeners, and a play that stops by itself moves the queue on.
 */
@Implements(LDMR2.class)
public class ShadowLDMR2 {
	@RealObject
	private LDMR2 real;

	@Implementation
	protected int enable_() {
		if (ShadowDmrCp.local(real) != null) {
			return tm_nmc_common_j.CP_ERR_DUPLICATE;
		}
		int ref = StubNmc.newHandle();
		ReflectionHelpers.setField(real, "nmcInstance", ref);
		ReflectionHelpers.setField(real, "enabledState", true);
		String name = ReflectionHelpers.getField(real, "rendererName");
		StubRenderer r = new StubRenderer("uuid:ldmr-" + ref, name, real);
		ShadowDmrCp.locals.add(r);
		ShadowDmrCp.device(r, 0x4002);
		return 0;
	}

	@Implementation
	protected int disable_() {
		StubRenderer r = ShadowDmrCp.local(real);
		if (r == null) {
			return tm_nmc_common_j.CP_ERR_NOT_AVAILABLE;
		}
		ShadowDmrCp.locals.remove(r);
		ReflectionHelpers.setField(real, "enabledState", false);
		ShadowDmrCp.device(r, 0x4001);
		return 0;
	}

	@Implementation
	protected int delete_() {
		ShadowDmrCp.locals.remove(ShadowDmrCp.local(real));
		return 0;
	}

	@Implementation
	protected void enableLdmrAsUpnp() {
		StubRenderer r = ShadowDmrCp.local(real);
		if (r != null) {
			r.settings.put("Upnp", "true");
		}
	}

	@Implementation
	protected void disableLdmrAsUpnp() {
		StubRenderer r = ShadowDmrCp.local(real);
		if (r != null) {
			r.settings.put("Upnp", "false");
		}
	}

	@Implementation
	protected void eventState(int state) {
		StubRenderer r = ShadowDmrCp.local(real);
		if (r != null) {
			int previous = r.state;
			r.state = state;
			ShadowDmrCp.stateChanged(r, state);
			if (state == 0 && previous == 1 && !r.stopRequested) {
				ShadowDmrCp.itemEnded(r);
			}
		}
	}

	@Implementation
	protected void eventStatus(int rsrc, String status) {
		StubRenderer r = ShadowDmrCp.local(real);
		if (r != null && status != null) {
			r.status = status;
		}
	}

	@Implementation
	protected void eventVolume(int rsrc, int left, int right) {
		StubRenderer r = ShadowDmrCp.local(real);
		if (r != null) {
			r.volume = Math.max(left, right);
		}
	}

	@Implementation
	protected void eventMute(int rsrc, boolean mute) {
		StubRenderer r = ShadowDmrCp.local(real);
		if (r != null) {
			r.mute = mute;
		}
	}
}
