/*
 * Crawls an RDML server over HTTP and turns its documents into trees of in-memory models. start
 * first fetches the "list" endpoint and parses each quoted row of "key = value" lines into an
 * RDMLMeta. It then fetches each entry's "id/version" document, parses it as XML and converts the
 * root element and every nested rd element into RDMLModel2 objects. Every model built, nested ones
 * included, is also recorded in modelMap by id, while modelList holds only the root models. All
 * requests go through getHttpStr, which keeps its connection, streams, read buffer and retry
 * counter in instance fields shared by every call.
 */
package kr.ac.daldator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RDMLCrawler {

	/**
	 * When true, getRDMLMetaList logs each raw row and each piece split from it.
	 */
	private final boolean STDOUT = true;

	public static void main(String[] args) {
		RDMLCrawler rdmlCrawler = new RDMLCrawler();
		rdmlCrawler.start();
	}

	/**
	 * Every request path such as "list" is appended directly to this base, so it must end with a
	 * slash; the rdml.url system property replaces the default.
	 */
	private final String BASE_URL = System.getProperty("rdml.url", "http://rdml-server.example:8888/rdml/");

	/**
	 * Runs the whole crawl and keeps the results in rdmlMetaList and modelList for the getters;
	 * modelMap fills as a side effect of building the models.
	 */
	public void start() {
		JARVIS.debug("Start crawling.");

		// The list must come first because each model request path is built from the id and
		// version found in it.
		rdmlMetaList = getRDMLMetaList();
		modelList = getRDMLModel2ListFromMetaList(rdmlMetaList);

		JARVIS.debug("Done with crawling.");
		JARVIS.debug("Total RDML size: " + modelList.size());

		Set<String> set = modelMap.keySet();
		String[] iter = set.toArray(new String[set.size()]);

		JARVIS.debug("Done with sorting.");
		JARVIS.debug("All done.");
	}

	/**
	 * Scratch buffer reused by every read in getHttpStr; one read copies at most 1024000 bytes
	 * into out.
	 */
	private byte[] buf = new byte[1024000];
	private HttpURLConnection conn = null;
	private InputStream in = null;
	private ByteArrayOutputStream out = null;

	/**
	 * Number of failed attempts so far for the request in progress; getHttpStr compares it with
	 * MAX_RETRY.
	 */
	private int retry = 0;
	private final int MAX_RETRY = 3;
	/**
	 * Every model built, root or nested, keyed by its id attribute; a later model with the same id
	 * replaces the earlier entry, and models with no id attribute share the empty-string key.
	 */
	private HashMap<String, RDMLModel2> modelMap = new HashMap<String, RDMLCrawler.RDMLModel2>();

	/**
	 * Returns the body of a GET on BASE_URL + ParamUrl decoded as UTF-8. On any exception it calls
	 * itself again with retry raised by one, so a failing URL is tried 1 + MAX_RETRY = 4 times
	 * before an IllegalStateException carrying the last cause is thrown. The finally block resets
	 * retry to 0 on every exit, so the next request starts with a fresh count.
	 */
	private String getHttpStr(String ParamUrl) {
		JARVIS.debug("get HTTP: " + ParamUrl);

		String ret = "";

		String urlStr = BASE_URL + ParamUrl;

		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(300000); // 300 seconds
			conn.setReadTimeout(300000); // 300 seconds

			in = conn.getInputStream();
			out = new ByteArrayOutputStream();

			int length = 0;

			// Reads until -1 marks the end of the stream; the body is decoded only once complete,
			// so a multi-byte UTF-8 character split across two reads still decodes correctly.
			while ((length = in.read(buf)) != -1) {
				out.write(buf, 0, length);
			}

			ret = new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();

			// retry the same request up to MAX_RETRY times, then give up
			if (retry == MAX_RETRY) throw new IllegalStateException("No answer from " + urlStr, e);
			retry++;
			JARVIS.debug("Retry: " + retry);
			return getHttpStr(ParamUrl);
		} finally {
			retry = 0;

			// Releases the connection whether the body was read or the attempt failed.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return ret;
	}

	/**
	 * Parses an XML string into a non-validating DOM Document; on failure the exception is only
	 * printed and null is returned, which the caller skips.
	 */
	private Document getRDML(String xmlStr) {
		Document ret = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setIgnoringElementContentWhitespace(true);

		try {
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xmlStr));
			ret = builder.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Fetches the "list" endpoint and builds one RDMLMeta per non-empty row. Only RDId, Title and
	 * Version reach the RDMLMeta, and the date is passed as null, so each meta gets the time it
	 * was parsed.
	 */
	private RDMLMetaList getRDMLMetaList() {
		RDMLMetaList resultRDMLMetaList = new RDMLMetaList();
		String listStr = getHttpStr("list");

		// the list is an array of quoted rows: ["...","..."]
		String[] rowArr = listStr.split("(\",\"|\\x5b\"|\"\\x5d)");

		for (int rowCnt = 0; rowCnt < rowArr.length; rowCnt++) {
			String eachRow = rowArr[rowCnt];

			// The opening delimiter leaves an empty first piece: ["a","b"] splits into "", "a",
			// "b", and split drops the trailing empty piece.
			if (eachRow.length() == 0) {
				continue;
			}

			if (STDOUT) {
				JARVIS.debug(eachRow);
			}

			// each row holds "key = value" lines separated by an escaped "\n"
			String[] elems = eachRow.split("\\\\n");
			// Keys missing from a row stay "", so a row without a Version line yields a meta whose
			// version is "".
			String folder = "", title = "", rdID = "", version = "";

			for (int elemCnt = 0; elemCnt < elems.length; elemCnt++) {
				String elem = elems[elemCnt];

				System.out.println(elem);

				// A value may itself contain " = ": for "Title = A = B" the pieces are "Title",
				// "A", "B", and the loop joins the later ones without the separator into the value
				// "AB".
				String[] attrs = elem.split(" = ");
				String attr = "", value = "";

				for (int attrCnt = 0; attrCnt < attrs.length; attrCnt++) {
					if (STDOUT) {
						JARVIS.debug(attrs[attrCnt]);
					}

					String eachAttr = attrs[attrCnt];

					if (attrCnt == 0) {
						attr = eachAttr;
					} else {
						value += eachAttr;
					}
				}

				// Keys are matched exactly and case-sensitively; other keys, or a line with no " =
				// " (whose whole text becomes attr), are ignored, and a repeated key keeps its
				// last value.
				switch (attr) {
				case "RDId":
					rdID = value;
					break;
				case "Title":
					title = value;
					break;
				case "Version":
					version = value;
					break;
				case "folder":
					folder = value;
					break;
				}
			}

			RDMLMeta meta = new RDMLMeta(rdID, title, version, null);
			resultRDMLMetaList.add(meta);
		}

		return resultRDMLMetaList;
	}

	/**
	 * Roots of the last crawl, set by start and returned by getModelList; null until start has
	 * run.
	 */
	private RDMLModel2List modelList = null;

	/**
	 * For each meta whose version does not contain "null", requests "id/version" and adds the
	 * parsed root model to a new list; an empty version passes this check and requests "id/".
	 * Documents that fail to parse are skipped, while a request that still fails after its retries
	 * ends the loop with getHttpStr's exception.
	 */
	public RDMLModel2List getRDMLModel2ListFromMetaList(RDMLMetaList rdmlMetaList) {
		RDMLModel2List modelList = new RDMLModel2List();

		for (int i = 0; i < rdmlMetaList.size(); i++) {
			RDMLMeta rdmlMeta = rdmlMetaList.get(i);

			if (rdmlMeta.version.indexOf("null") < 0) {
				String model = getHttpStr(rdmlMeta.id + "/" + rdmlMeta.version);
				Document doc = getRDML(model);
				if (doc != null) addRDMLModel2ToList(modelList, doc);
			}
		}

		return modelList;
	}

	/**
	 * Only the document element becomes an entry in list; its nested rd elements end up inside its
	 * nestedRDML.
	 */
	private void addRDMLModel2ToList(RDMLModel2List list, Document doc) {
		Element root = doc.getDocumentElement();

		RDMLModel2 model = makeRDMLModel2(root);
		list.add(model);
	}

	/**
	 * Builds a model from one rd element, then recursively from each of its direct rd children.
	 * getAttribute returns "" for an absent attribute, not null. Child names are compared in lower
	 * case, so "Contents" or "RD" match too; if several contents children exist the last one wins,
	 * and annotation children are skipped, so annotation stays "".
	 */
	private RDMLModel2 makeRDMLModel2(Element elem) {
		RDMLModel2 model = null;
		ArrayList<Element> nestedRDList = new ArrayList<>();

		String rdID = elem.getAttribute("id");
		String rdType = elem.getAttribute("rdType");
		String title = elem.getAttribute("title");
		String version = elem.getAttribute("version");
		String creator = elem.getAttribute("creator");
		String createDate = elem.getAttribute("createdDate");

		String modifier = elem.getAttribute("modifier");
		String modifiedDate = elem.getAttribute("modifiedDate");

		String application = elem.getAttribute("application");
		String depth = elem.getAttribute("depth");
		String contents = "";
		String contentsPlain = "";
		ArrayList<String> contentsImg = new ArrayList<String>();
		ArrayList<String> contentsTable = new ArrayList<String>();
		String annotation = "";

		NodeList nodeList = elem.getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			Element child = (Element) node;

			switch (child.getNodeName().toLowerCase()) {
			case "contents":
				contents = child.getTextContent();
				contentsPlain = getPlainText(contents);
				getDataFromTag(contentsImg, contents, "img");
				getDataFromTag(contentsTable, contents, "table");

				JARVIS.debug("RD ID -> " + rdID);
				JARVIS.debug("contents -> " + StringUtils.abbreviate(contents, 20));
				JARVIS.debug("contentsPlain -> " + StringUtils.abbreviate(contentsPlain, 20));
				JARVIS.debug("contentsImg -> " + StringUtils.abbreviate(StringUtils.join(contentsImg.toArray(), ""), 20));
				JARVIS.debug("contentsTable -> " + StringUtils.abbreviate(StringUtils.join(contentsTable.toArray(), ""), 20));

				break;
			case "annotation":
				break;
			case "rd":
				nestedRDList.add(child);
				break;

			}
		}

		// The model enters modelMap before its children are built, so the map receives models
		// parent first, in pre-order.
		model = new RDMLModel2(rdID, rdType, title, version, creator, createDate, modifier, modifiedDate, application,
				depth, contents, contentsPlain, contentsImg, contentsTable, annotation);
		modelMap.put(model.id, model);

		// Children are appended in document order; each recursive call also puts its child into
		// modelMap.
		for (int nestedRDCnt = 0; nestedRDCnt < nestedRDList.size(); nestedRDCnt++) {
			Element nestedRD = nestedRDList.get(nestedRDCnt);
			RDMLModel2 newRDML = makeRDMLModel2(nestedRD);
			model.nestedRDML.add(newRDML);
		}

		return model;
	}

	/**
	 * Appends the outer HTML of every tagName element in contents to list. The lower-cased
	 * substring test only skips parsing: text such as "tables" passes it, is parsed, and select
	 * then finds no matching element.
	 */
	private void getDataFromTag(ArrayList<String> list, String contents, String tagName) {
		if (contents.toLowerCase().indexOf(tagName) <= -1) {
			return;
		}

		org.jsoup.nodes.Document doc = Jsoup.parse(contents);
		Elements elm = doc.select(tagName);

		for (int elmCnt = 0; elmCnt < elm.size(); elmCnt++) {
			org.jsoup.nodes.Element eachElement = elm.get(elmCnt);

			list.add(eachElement.toString());
		}
	}

	/**
	 * Entities are decoded before parsing, so escaped markup is stripped too:
	 * "&lt;b&gt;x&lt;/b&gt;" becomes "<b>x</b>" and then the text "x".
	 */
	private String getPlainText(String html) {
		html = StringEscapeUtils.unescapeHtml4(html);
		html = Jsoup.parse(html).text();

		return html;
	}

	/**
	 * Returns the field itself, so the caller sees and shares the same map the crawl fills.
	 */
	public HashMap<String, RDMLModel2> getModelMap() {
		return modelMap;
	}

	public RDMLModel2List getModelList() {
		return modelList;
	}

	public class RDMLModel2List extends ArrayList<RDMLModel2> {

	}

	/**
	 * One rd element: its attributes as strings, the raw contents markup with its plain text, img
	 * and table fragments, and the models of its nested rd children.
	 */
	public class RDMLModel2 {

		public String id;

		public String rdType;
		public String title;
		public String version;
		public String creator;
		public String createdDate;

		public String modifier;
		public String modifiedDate;

		public String application;
		public String depth;

		public String contents;
		public String contentsPlain;
		public ArrayList<String> contentsImg;
		public ArrayList<String> contentsTable;

		public String annotation;

		public RDMLModel2List nestedRDML;

		public RDMLModel2(String rdID, String rdType, String title, String version, String creator, String createDate,
				String modifier, String modifiedDate, String application, String depth, String contents,
				String contentsPlain, ArrayList<String> contentsImg, ArrayList<String> contentsTable,
				String annotation) {
			this.id = rdID;
			this.rdType = rdType;
			this.title = title;
			this.version = version;
			this.creator = creator;
			this.createdDate = createDate;
			this.modifier = modifier;
			this.modifiedDate = modifiedDate;
			this.application = application;
			this.depth = depth;
			this.contents = contents;
			this.contentsPlain = contentsPlain;
			this.contentsImg = contentsImg;
			this.contentsTable = contentsTable;

			// Starts empty; makeRDMLModel2 fills it after the constructor returns.
			this.nestedRDML = new RDMLModel2List();
		}

		/**
		 * Counts all descendants, not just direct children: a model with two children, one of
		 * which has three children of its own, gives (3 + 0) + 2 = 5, and a leaf returns 0.
		 */
		public int getSubCount() {
			int ret = 0;

			for (int i = 0; i < nestedRDML.size(); i++) {
				ret += nestedRDML.get(i).getSubCount();
			}

			ret += nestedRDML.size();

			return ret;
		}
	}

	public class RDMLMetaList extends ArrayList<RDMLMeta> {
	}

	public class RDMLMeta {

		public String id;
		public String title;
		public String version;
		public Date date;

		public RDMLMeta(String id, String title, String version, String date) {
			this.id = id;
			this.title = title;
			this.version = version;
			// A null date stores the current time; any other string goes through the Date(String)
			// parsing constructor.
			this.date = (date == null) ? new Date() : new Date(date);
		}
	}

	/**
	 * Metadata of the last crawl, set by start; null until start has run.
	 */
	private RDMLMetaList rdmlMetaList = null;
}
