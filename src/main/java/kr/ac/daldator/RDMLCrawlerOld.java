/*
 * Crawls an RDML server over HTTP, turns each listed document into a tree of models and logs every
 * model in numeric id order. start fetches the "list" endpoint and parses its rows into RDMLMeta
 * entries. It then requests each "id/version" document, parses it as XML and builds RDMLModel2
 * objects from the root element and its nested rd elements. Each model, root or nested, is put
 * into modelMap by its rdID, and start walks that map to log the id, title and descendant count.
 * All requests go through getHttpStr, whose connection, streams, buffer and retry counter are
 * instance fields.
 */
package kr.ac.daldator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RDMLCrawlerOld {

	public static void main(String[] args) {
		RDMLCrawlerOld rdmlCrawler = new RDMLCrawlerOld();
		rdmlCrawler.start();
	}

	/**
	 * Each request path is appended directly to this base; setting the rdml.url system property
	 * replaces the default.
	 */
	private final String BASE_URL = System.getProperty("rdml.url", "http://rdml-server.example:8888/rdml/");

	/**
	 * The metadata and model list are locals here, so only modelMap keeps the crawl's results
	 * after the call.
	 */
	public void start() {
		JARVIS.debug("Start crawling.");

		RDMLMetaList rdmlMetaList = getRDMLMetaList();
		RDMLModel2List modelList = getRDMLModel2ListFromMetaList(rdmlMetaList);

		JARVIS.debug("Crawling done.");
		JARVIS.debug("Total RDML size: " + modelList.size());

		Set<String> set = modelMap.keySet();
		String[] iter = set.toArray(new String[set.size()]);
		// Keys are compared as integers, so "10" sorts after "9"; every id in the map must parse
		// as an int, or parseInt throws NumberFormatException before any model is logged.
		Arrays.sort(iter, 0, iter.length, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				int num1 = Integer.parseInt(o1);
				int num2 = Integer.parseInt(o2);

				return Integer.compare(num1, num2);
			}

		});

		// Walks every model in the map, nested ones included, not just the roots in modelList.
		for (int modelCnt = 0; modelCnt < iter.length; modelCnt++) {
			RDMLModel2 eachModel = modelMap.get(iter[modelCnt]);

			JARVIS.debug("id: " + eachModel.rdID);
			JARVIS.debug("title: " + eachModel.title);
			JARVIS.debug("subRD count: " + eachModel.getSubCount());
			JARVIS.debug("---------------------------------");

		}
	}

	/**
	 * Shared read buffer; each read moves at most 1024000 bytes.
	 */
	private byte[] buf = new byte[1024000];
	private HttpURLConnection conn = null;
	private InputStream in = null;
	private ByteArrayOutputStream out = null;

	/**
	 * Count of failed attempts for the current request; only a successful read sets it back to 0.
	 */
	private int retry = 0;
	private final int MAX_RETRY = 3;
	/**
	 * Keyed by the rdID of every model built; a repeated id keeps only the model built last.
	 */
	private HashMap<String, RDMLModel2> modelMap = new HashMap<String, RDMLCrawlerOld.RDMLModel2>();

	/**
	 * Returns the body of a GET on BASE_URL + ParamUrl decoded as UTF-8. Each exception triggers a
	 * recursive call with retry incremented, so the URL is tried up to 1 + MAX_RETRY = 4 times
	 * before an IllegalStateException wraps the last failure. retry is cleared only after a
	 * successful read.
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

			// Reads until -1 marks the end of the stream; decoding waits for the full body so
			// UTF-8 sequences split between reads stay intact.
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
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Reached only after a successful read; a failed attempt leaves through the recursive
		// return or the throw in catch.
		retry = 0;
		return ret;
	}

	/**
	 * Parses xmlStr into a non-validating DOM Document; any failure is printed and yields null,
	 * which the caller skips.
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
	 * Builds one RDMLMeta per non-empty row of the "list" response; only RDId, Title and Version
	 * are kept, and each meta's date is the parsing time because null is passed.
	 */
	private RDMLMetaList getRDMLMetaList() {
		RDMLMetaList resultRDMLMetaList = new RDMLMetaList();
		String listStr = getHttpStr("list");

		// the list is an array of quoted rows: ["...","..."]
		String[] rowArr = listStr.split("(\",\"|\\x5b\"|\"\\x5d)");
		// Turns on printing of each raw row, line and split piece.
		boolean stdout = false;

		for (int rowCnt = 0; rowCnt < rowArr.length; rowCnt++) {
			String eachRow = rowArr[rowCnt];

			// The opening delimiter leaves an empty first piece: ["a","b"] splits into "", "a",
			// "b", and split drops the trailing empty piece.
			if (eachRow.length() == 0) {
				continue;
			}

			if (stdout) {
				JARVIS.debug(eachRow);
			}

			// each row holds "key = value" lines separated by an escaped "\n"
			String[] elems = eachRow.split("\\\\n");
			// Keys missing from a row leave their value "", so such a meta carries an empty id or
			// version.
			String folder = "", title = "", id = "", version = "";

			for (int elCnt = 0; elCnt < elems.length; elCnt++) {
				String elem = elems[elCnt];

				if (stdout) {
					System.out.println(elem);
				}

				// For "Title = A = B" the pieces are "Title", "A", "B", and the later pieces join
				// into the value "AB" without the separator.
				String[] attrs = elem.split(" = ");
				String attr = "", value = "";

				for (int attrCnt = 0; attrCnt < attrs.length; attrCnt++) {
					if (stdout) {
						JARVIS.debug(attrs[attrCnt]);
					}

					String eachAttr = attrs[attrCnt];

					if (attrCnt == 0) {
						attr = eachAttr;
					} else {
						value += eachAttr;
					}
				}

				// Only these exact, case-sensitive keys are kept; a later line with the same key
				// overwrites the earlier one, and a line without " = " becomes attr as a whole and
				// matches nothing.
				switch (attr) {
				case "RDId":
					id = value;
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

			RDMLMeta meta = new RDMLMeta(id, title, version, null);
			resultRDMLMetaList.add(meta);
		}

		return resultRDMLMetaList;
	}

	/**
	 * Requests "id/version" for each meta whose version lacks the substring "null" and appends the
	 * root model of each document that parses; an empty version passes the check. A request that
	 * still fails after all retries throws out of this loop.
	 */
	public RDMLModel2List getRDMLModel2ListFromMetaList(RDMLMetaList rdmlMetaList) {
		RDMLModel2List modelList = new RDMLModel2List();

		for (int i = 0; i < rdmlMetaList.size(); i++) {
			RDMLMeta rdmlMeta = rdmlMetaList.get(i);

			if (rdmlMeta.version.indexOf("null") < 0) {
				String model = getHttpStr(rdmlMeta.id + "/" + rdmlMeta.version);
				JARVIS.debug(model);

				Document doc = getRDML(model);
				if (doc != null) addToRDMLModel2List(modelList, doc);
			}
		}

		return modelList;
	}

	/**
	 * Only the root becomes a list entry; nested rd elements are kept under its subRDML.
	 */
	private void addToRDMLModel2List(RDMLModel2List list, Document doc) {
		Element root = doc.getDocumentElement();

		RDMLModel2 model = makeRDMLModel2(root);
		list.add(model);
	}

	/**
	 * Builds one model from an rd element, then recurses into its direct rd children. getAttribute
	 * gives "" for an absent attribute. Child names are lower-cased before matching, so the case
	 * of contents or rd tags does not matter; the last contents child wins and annotation children
	 * are ignored, leaving annotation "".
	 */
	private RDMLModel2 makeRDMLModel2(Element elem) {
		RDMLModel2 model = null;
		ArrayList<Element> subRDList = new ArrayList<>();

		String id = elem.getAttribute("id");
		String rdType = elem.getAttribute("rdType");
		String title = elem.getAttribute("title");
		String version = elem.getAttribute("version");
		String creator = elem.getAttribute("creator");
		String createDate = elem.getAttribute("createDate");

		String modifier = elem.getAttribute("modifier");
		String modifiedDate = elem.getAttribute("modifiedDate");

		String application = elem.getAttribute("application");
		String depth = elem.getAttribute("depth");
		String contents = "";
		String contentsPlain = "";
		ArrayList<String> contentsImg = new ArrayList<String>();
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
				getImages(contentsImg, contents);
				break;
			case "annotation":
				break;
			case "rd":
				subRDList.add(child);
				break;

			}
		}

		model = new RDMLModel2(id, rdType, title, version, creator, createDate, modifier, modifiedDate, application,
				depth, contents, contentsPlain, contentsImg, annotation);
		// Registering before recursing puts a parent into modelMap ahead of its descendants.
		modelMap.put(model.rdID, model);

		// Recursion is depth-first in document order; each child is also registered in modelMap by
		// its own call.
		for (int subRDCnt = 0; subRDCnt < subRDList.size(); subRDCnt++) {
			Element subRD = subRDList.get(subRDCnt);
			RDMLModel2 newRDML = makeRDMLModel2(subRD);
			model.subRDML.add(newRDML);
		}

		return model;
	}

	/**
	 * Collects the outer HTML of each img element in contents. The case-insensitive substring test
	 * skips parsing when "img" cannot occur as a tag; when it passes on plain text such as "imgs",
	 * select simply finds none.
	 */
	private void getImages(ArrayList<String> list, String contents) {
		if (contents.toLowerCase().indexOf("img") <= -1) {
			return;
		}

		org.jsoup.nodes.Document doc = Jsoup.parse(contents);
		Elements images = doc.select("img");

		for (int imgCnt = 0; imgCnt < images.size(); imgCnt++) {
			org.jsoup.nodes.Element eachImage = images.get(imgCnt);

			list.add(eachImage.toString());
		}
	}

	/**
	 * Entities are decoded before parsing, so "&lt;i&gt;y&lt;/i&gt;" turns into "<i>y</i>" and
	 * then into the text "y".
	 */
	private String getPlainText(String html) {
		html = StringEscapeUtils.unescapeHtml4(html);
		html = Jsoup.parse(html).text();

		return html;
	}

	public class RDMLModel2List extends ArrayList<RDMLModel2> {

	}

	/**
	 * Model of one rd element: its attributes, the raw contents with its plain text and img
	 * fragments, and the models of its nested rd children in subRDML.
	 */
	public class RDMLModel2 {

		public String rdID;

		public String rdType;
		public String title;
		public String version;
		public String creator;
		public String createDate;

		public String modifier;
		public String modifiedDate;

		public String application;
		public String depth;

		public String contents;
		public String contentsPlain;
		public ArrayList<String> contentsImg;

		public String annotation;

		public RDMLModel2List subRDML;

		public RDMLModel2(String rdID, String rdType, String title, String version, String creator, String createDate,
				String modifier, String modifiedDate, String application, String depth, String contents,
				String contentsPlain, ArrayList<String> contentsImg, String annotation) {
			this.rdID = rdID;
			this.rdType = rdType;
			this.title = title;
			this.version = version;
			this.creator = creator;
			this.createDate = createDate;
			this.modifier = modifier;
			this.modifiedDate = modifiedDate;
			this.application = application;
			this.depth = depth;
			this.contents = contents;
			this.contentsPlain = contentsPlain;
			this.contentsImg = contentsImg;

			// Filled by makeRDMLModel2 after construction.
			this.subRDML = new RDMLModel2List();
		}

		/**
		 * Total number of descendants at every depth: each child's own count plus one per child,
		 * so a root whose only child has two leaf children yields 2 + 1 = 3.
		 */
		public int getSubCount() {
			int ret = 0;

			for (int i = 0; i < subRDML.size(); i++) {
				ret += subRDML.get(i).getSubCount();
			}

			ret += subRDML.size();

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
			// null means now; other strings are parsed by the Date(String) constructor.
			this.date = (date == null) ? new Date() : new Date(date);
		}
	}
}
