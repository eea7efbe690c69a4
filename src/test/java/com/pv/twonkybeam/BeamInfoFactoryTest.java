/*
 * Checks how beam infos are built from page JSON items and from a custom beam link URI.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.pv.twonkybeam.application.TwonkyBeamApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BeamInfoFactoryTest {

	@Test
	public void pageItemsWithoutContentIdGetIdsOfTheirOwn() throws Exception {
		List<JSONObject> items = new ArrayList<>();
		items.add(new JSONObject("{\"url\":\"http://127.0.0.1/a.mp4\"}"));
		items.add(new JSONObject("{\"url\":\"http://127.0.0.1/b.mp4\"}"));
		items.add(new JSONObject("{\"url\":\"http://127.0.0.1/c.mp4\",\"data-content-id\":\"c\"}"));
		ArrayList<BeamInfo> infos = BeamInfoFactory.beamInfosFromJsonList(items);
		// The first two items have no data-content-id, so their ids must still differ; the third
		// keeps the id it was given.
		assertNotEquals(infos.get(0).getId(), infos.get(1).getId());
		assertEquals("c", infos.get(2).getId());
	}

	@Test
	@Config(application = TwonkyBeamApplication.class)
	public void aBeamLinkWhoseQueryEndsWithABareKeyKeepsItsItem() {
		// The URL and MIME type travel URL-encoded as path segments; the query ends with playnow,
		// a key with no = and no value, and the item must still be built with the decoded URL and
		// title.
		BeamInfo info = BeamInfoFactory.createBeamInfoFromCustomUri(
				"beam.example://beam/uri/http%3A%2F%2F127.0.0.1%2Fa.mp4/mime-type/video%2Fmp4?title=Clip&playnow");
		assertEquals("http://127.0.0.1/a.mp4", info.getUrl());
		assertEquals("Clip", info.getTitle());
	}
}
