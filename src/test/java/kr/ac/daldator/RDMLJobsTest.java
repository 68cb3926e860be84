/*
 * Exercises RDMLCrawler, RDMLCrawlerOld, IndexRD and SearchRDProto against an RDMLServer on a free
 * loopback port. The server serves copies of stubs/rdml plus one draft whose version is "null".
 * All tests share that server and read its address from the rdml.url system property. The error
 * test rewrites the property and restores it in a finally block, so the other tests see the
 * original value whatever order they run in.
 */
package kr.ac.daldator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.RDMLServer;

/** The crawl, index and search jobs, through the RDML stand-in serving stubs/rdml and one unversioned draft. */
public class RDMLJobsTest {
	/**
	 * The folder is created once for the class and deleted afterwards. The server reads its files
	 * on every request.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		File rdml = folder.newFolder("rdml");
		for (File sample : new File(System.getProperty("basedir"), "stubs/rdml").listFiles()) {
			Files.copy(sample.toPath(), new File(rdml, sample.getName()).toPath());
		}
		// The draft is listed with "Version = null", and none of the expected id sets below
		// contain 950, so the crawlers must skip it.
		Files.write(new File(rdml, "draft.xml").toPath(), "<rd id=\"950\" title=\"초안\" version=\"null\"/>".getBytes(StandardCharsets.UTF_8));
		server = RDMLServer.start(0, rdml);
		// The URL is built from the port actually bound and ends in /rdml/ to match the server's
		// context.
		System.setProperty("rdml.url", "http://localhost:" + server.getAddress().getPort() + "/rdml/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void crawlerBuildsModelsWithNestedRDs() {
		RDMLCrawler crawler = new RDMLCrawler();
		crawler.start();

		// The list holds two models while the map holds four ids, so the map also keys nested RDs
		// such as 1002 and 1003.
		assertEquals(2, crawler.getModelList().size());
		assertEquals(new HashSet<>(Arrays.asList("900", "1001", "1002", "1003")), crawler.getModelMap().keySet());

		RDMLCrawler.RDMLModel2 report = crawler.getModelMap().get("1001");
		assertEquals("1002", report.nestedRDML.get(0).id);
		// 1001 contains 1002, which contains 1003, so the sub count covers every descendant: 2.
		assertEquals(2, report.getSubCount());
		assertEquals("인공지능과 로봇 분야의 미래기술을 정리한다. 2018 자율주행", report.contentsPlain);
		assertEquals(Arrays.asList("<img src=\"images/roadmap.png\">"), report.contentsImg);
		assertTrue(report.contentsTable.get(0).startsWith("<table>"));
		assertTrue(report.contentsTable.get(0).contains("<td>자율주행</td>"));
	}

	@Test
	public void oldCrawlerPrintsRDsInIdOrderWithSubCount() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// stdout is captured as UTF-8 so the Korean titles survive. The finally block restores it
		// even if start() throws.
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			new RDMLCrawlerOld().start();
		} finally {
			System.setOut(stdout);
		}

		List<String> printed = new ArrayList<>();
		for (String line : captured.toString("UTF-8").split("\n")) {
			// Only lines like "[...] id: ..." are kept, with everything up to "] " cut off.
			if (line.matches("\\[.*?\\] (id|title|subRD count): .*")) {
				printed.add(line.substring(line.indexOf("] ") + 2));
			}
		}
		// The RDs are printed in ascending id order, each followed by its descendant count.
		assertEquals(Arrays.asList(
				"id: 900", "title: 연구 계획서", "subRD count: 0",
				"id: 1001", "title: 미래기술 동향 보고서", "subRD count: 2",
				"id: 1002", "title: 자율주행 세부 과제", "subRD count: 1",
				"id: 1003", "title: 라이다 보정", "subRD count: 0"), printed);
	}

	@Test
	public void indexThenSearchByFieldsVersionAndDate() throws Exception {
		// IndexRD fetches the RDs through rdml.url, so this relies on the server set up in
		// startServer.
		new IndexRD().startIndex();
		SearchRDProto proto = new SearchRDProto();

		proto.search("미래기술", "header");
		assertEquals(2, proto.getResult().size());
		// Result order is not fixed, so the RD_TEXT model of 1001 is picked by its type, not its
		// position.
		RDMLModel found = proto.getResult().get(RDMLModel.RD_TEXT.equals(proto.getResult().get(0).getRDType()) ? 0 : 1);
		assertEquals(new HashSet<>(Arrays.asList(RDMLModel.RD_TEXT, RDMLModel.RD_TITLE)), values(proto, RDMLModel::getRDType));
		assertEquals(Arrays.asList("1001", "미래기술 동향 보고서", "1.2", "20180501102000"),
				Arrays.asList(found.getRDID(), found.getTitle(), found.getVersion(), found.getCreatedDate()));

		// A comma separates alternatives, so either term is enough: "센서" finds 1002 and "계획" finds
		// 900.
		proto.search("센서,계획");
		assertEquals(new HashSet<>(Arrays.asList("1002", "900")), values(proto, RDMLModel::getRDID));

		// 공백 뒤의 단어도 같은 필드에서 찾음
		proto.search("없는말 계획");
		// An unknown word does not block the hit, so 900 is still found through "계획".
		assertEquals(new HashSet<>(Arrays.asList("900")), values(proto, RDMLModel::getRDID));

		// 이미지, 테이블 문서도 색인되고 버전이 바르게 저장됨
		proto.search("image,table", "searchType");
		assertEquals(new HashSet<>(Arrays.asList(RDMLModel.RD_IMAGE, RDMLModel.RD_TABLE)), values(proto, RDMLModel::getRDType));
		for (RDMLModel model : proto.getResult()) {
			assertEquals("1.2", model.getVersion());
		}

		// Arguments: query, field (null), version "1.2", and no date bounds.
		proto.search("1001", null, "1.2", null, null);
		assertEquals(new HashSet<>(Arrays.asList("1001")), values(proto, RDMLModel::getRDID));

		// The bounds are yyyyMMdd and the created dates are yyyyMMddHHmmss. Only 900 falls in
		// 2019, while 1001 is from 2018.
		proto.search("연구", null, null, "20190101", "20191231");
		assertEquals(new HashSet<>(Arrays.asList("900")), values(proto, RDMLModel::getRDID));
	}

	@Test
	public void crawlersGiveUpOnAnErrorStatusAndSkipBrokenRDs() {
		server.createContext("/broken/", exchange -> {
			// The list names RD 7, but every other path answers 200 with truncated XML.
			byte[] body = (exchange.getRequestURI().getPath().endsWith("list") ? "[\"RDId = 7\\nVersion = 1.0\"]" : "<rd id=\"7\"").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		String url = System.getProperty("rdml.url");
		try {
			// No context exists for /none/, so the server answers 404, and both crawlers must
			// throw IllegalStateException.
			System.setProperty("rdml.url", url.replace("/rdml/", "/none/"));
			assertThrows(IllegalStateException.class, () -> new RDMLCrawler().start());
			assertThrows(IllegalStateException.class, () -> new RDMLCrawlerOld().start());

			System.setProperty("rdml.url", url.replace("/rdml/", "/broken/"));
			RDMLCrawler crawler = new RDMLCrawler();
			crawler.start();
			// The unparsable RD is skipped, leaving no models, and the old crawler must finish
			// without throwing.
			assertEquals(0, crawler.getModelList().size());
			new RDMLCrawlerOld().start();
		} finally {
			System.setProperty("rdml.url", url);
		}
	}

	/**
	 * Collects one field from every result into a set, so order and duplicates do not affect the
	 * assertions.
	 */
	private static HashSet<String> values(SearchRDProto proto, Function<RDMLModel, String> field) {
		HashSet<String> values = new HashSet<>();
		for (RDMLModel model : proto.getResult()) {
			values.add(field.apply(model));
		}
		return values;
	}
}
