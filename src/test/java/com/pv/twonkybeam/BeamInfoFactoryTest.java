/*
 * Checks three ways BeamInfoFactory builds a BeamInfo: from page JSON items, from a custom beam
 * URI, and from a metadata map whose bookmark points at a local JDK HttpServer that redirects to
 * itself.
 */
package com.pv.twonkybeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.pv.twonkybeam.application.TwonkyBeamApplication;
import com.pv.twonkysdk.Enums.Metadata;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
		// The two items without "data-content-id" get ids that differ from each other, while the
		// third keeps its "c".
		assertNotEquals(infos.get(0).getId(), infos.get(1).getId());
		assertEquals("c", infos.get(2).getId());
	}

	@Test
	@Config(application = TwonkyBeamApplication.class)
	public void aBeamLinkWhoseQueryEndsWithABareKeyKeepsItsItem() {
		// The URL and the MIME type sit percent-encoded in path segments, and the query ends in
		// "playnow" with no "="; the title "Clip" is still read.
		BeamInfo info = BeamInfoFactory.createBeamInfoFromCustomUri(
				"beam.example://beam/uri/http%3A%2F%2F127.0.0.1%2Fa.mp4/mime-type/video%2Fmp4?title=Clip&playnow");
		assertEquals("http://127.0.0.1/a.mp4", info.getUrl());
		assertEquals("Clip", info.getTitle());
	}

	@Test
	@Config(application = TwonkyBeamApplication.class)
	public void aRedirectLoopIsFollowedAsFarAsHttpClientFollowsOne() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String loop = "http://127.0.0.1:" + server.getAddress().getPort() + "/loop";
		AtomicInteger requests = new AtomicInteger();
		server.createContext("/", ex -> {
			requests.incrementAndGet();
			ex.getResponseHeaders().add("Location", loop);
			// A length of -1 sends headers only, with no body.
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.start();
		try {
			HashMap<String, String> map = new HashMap<>();
			map.put(Metadata.BOOKMARK.getTwonkyValue(), "followMoved:" + loop);
			map.put(Metadata.TITLE.getTwonkyValue(), "Loop");
			map.put(Metadata.RESOURCE_PROTOCOLINFO.getTwonkyValue(), "http-get:*:audio/mpeg:*");
			// Following the "followMoved:" bookmark gives back the loop URL itself, and 101
			// requests have reached the server by then.
			assertEquals(loop, BeamInfoFactory.createBeamInfoFromMap(map).getUrl());
			assertEquals(101, requests.get());
		} finally {
			// This sits in finally, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
