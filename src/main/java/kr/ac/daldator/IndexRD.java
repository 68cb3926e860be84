/*
 * Builds a Lucene index of crawled RD models. startIndex runs the RDMLCrawler, opens an
 * IndexWriter on JARVIS.RD_INDEX_REP with the Korean analyzer, and passes the crawler's model map
 * to indexModel. indexModel turns each model into a text document and a title document, plus one
 * image document and one table document when the model has entries of that kind. Each document is
 * tagged by rdType and searchType. Documents are written only when the writer is in CREATE mode,
 * which the create flag selects, so a run replaces any earlier index. indexCnt counts written
 * models and is reported at the end.
 */
package kr.ac.daldator;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ko.KoreanAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class IndexRD {
    /**
     * Counts the models written in this run. indexCount raises it once per model, and the total is
     * printed after the writer closes.
     */
    private int indexCnt = 0;
    private String sourceRDMLURL = "";

	/**
	 * Picks the open mode in startIndex. True gives CREATE, which replaces any existing index and
	 * is the only mode in which indexModel writes documents.
	 */
	private Boolean create = true;
	private RDMLCrawler.RDMLModel2List modelList = null;
	private HashMap<String, RDMLCrawler.RDMLModel2> modelMap = null;
	private RDMLCrawler rdmlCrawler = null;

	public static void main(String[] args) {
	    IndexRD indexRD = new IndexRD();
	    indexRD.startIndex();
	}

	/**
	 * Crawls first, then indexes the crawler's model map. An IOException from opening, writing or
	 * closing the index is logged, and the method returns without rethrowing.
	 */
	public void startIndex() {
		rdmlCrawler = new RDMLCrawler();
		rdmlCrawler.start();
		modelList = rdmlCrawler.getModelList();
		modelMap = rdmlCrawler.getModelMap();

		Date start = new Date();
		try {
		    JARVIS.debug("Indexing to directory [ " + JARVIS.RD_INDEX_REP + " ]");

		    JARVIS.debug("IndexWriter initializing.");
			
			Analyzer analyzer = new KoreanAnalyzer();
			analyzer.setVersion(Version.LUCENE_6_1_0);
			
			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);

		   // With create fixed at true this always resolves to CREATE.
		   iwc.setOpenMode(create ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		   // Lets the writer buffer up to 256 MB of documents in memory before it flushes them to
		   // disk.
		   iwc.setRAMBufferSizeMB(256.0);
		   
		   Directory indexDir = FSDirectory.open(Paths.get(JARVIS.RD_INDEX_REP));		   
		   IndexWriter writer = new IndexWriter(indexDir, iwc);
			
		   JARVIS.debug("IndexWriter initialized.");
		   JARVIS.debug("IndexDocs loading.");
		   
		   indexModel(writer, modelList, modelMap);
		   // Closing commits the buffered documents, so the counts printed below describe
		   // committed work.
		   writer.close();
		    
		   // 완료 후 통계정보 출력
		   JARVIS.debug("Result: " + indexCnt + " files");
		   JARVIS.debug("Elapsed: " + ((new Date()).getTime() - start.getTime()) + " milliseconds");
		   
		} catch (IOException e) {
		   JARVIS.debug(" caught a " + e.getClass() +  "\n with message: " + e.getMessage());
		}
	} // end of startIndex()
	
	/**
	 * Removes every colon, plus and minus sign, then appends two zeros: "10:20:30" becomes
	 * "102030" and then "10203000". A null date throws a NullPointerException.
	 */
	private String dateFormat(String date) {
		String result = date.replaceAll("[:+-]", "");
		return result + "00";
	}

	/**
	 * Keys of modelMap are the RD ids. The same four Document objects are cleared and refilled for
	 * each model rather than created anew.
	 */
	private void indexModel(IndexWriter writer, RDMLCrawler.RDMLModel2List modelList, HashMap<String, RDMLCrawler.RDMLModel2> modelMap) throws IOException{
		// Lucene Document 생성
		Document docRD = new Document();
		Document docRDTitle = new Document();
		Document docImg = new Document();
		Document docTable = new Document();

		Set<String> set  = modelMap.keySet();
        Iterator<String> iterator = set.iterator();
        
        String RDID = "";
        String newVersion = "";
        RDMLCrawler.RDMLModel2 eachModel = null;
			
        while(iterator.hasNext()) {
			// Clearing drops the previous model's fields; without it the document would keep every
			// earlier model's fields.
			docRD.clear();

            RDID = iterator.next();
            eachModel = modelMap.get(RDID);
			// Removes every dot, so version "1.2.3" gives newVersion "123".
			newVersion = eachModel.version.replaceAll("\\.", "");

            JARVIS.debug("RD ID: " + eachModel.id);
            JARVIS.debug("RD version: " + eachModel.version);
            JARVIS.debug("RD new version: " + newVersion);
            JARVIS.debug("created date: " + eachModel.createdDate);
            JARVIS.debug("modified date: " + eachModel.modifiedDate);
            JARVIS.debug("contents: " + StringUtils.abbreviate(eachModel.contents, 20));
            JARVIS.debug("contents plain: " + StringUtils.abbreviate(eachModel.contentsPlain, 20));
            JARVIS.debug("-----------------------------");
            
        	// 필드 추가
			// RD 에 대한 색인
            docRD.add(new TextField("id", eachModel.id, Field.Store.YES));
            docRD.add(new TextField("version", eachModel.version, Field.Store.YES));
            docRD.add(new TextField("newVersion", newVersion, Field.Store.YES));
            // Joins id and version, so id "15" with version "1.0" gives "15/1.0". The title
            // document reuses this value.
            String path = eachModel.id + "/" + eachModel.version;
            docRD.add(new TextField("path", path, Field.Store.YES));
            docRD.add(new TextField("rdType", RDMLModel.RD_TEXT, Field.Store.YES)); 
            docRD.add(new TextField("searchType", RDMLModel.RD_TEXT, Field.Store.YES));
            docRD.add(new TextField("title", eachModel.title, Field.Store.YES));
            // projectName is filled from the title, so both fields hold the same text.
            docRD.add(new TextField("projectName", eachModel.title, Field.Store.YES));
            docRD.add(new TextField("creator", eachModel.creator, Field.Store.YES));
            docRD.add(new TextField("modifier", eachModel.modifier, Field.Store.YES));
            String eachCreatedDate = dateFormat(eachModel.createdDate);
            docRD.add(new TextField("createdDate", eachCreatedDate, Field.Store.YES));
			JARVIS.debug("Created date -> " + eachCreatedDate);
            String eachModifiedDate = dateFormat(eachModel.modifiedDate);
            docRD.add(new TextField("modifiedDate", eachModifiedDate, Field.Store.YES));
            docRD.add(new TextField("depth", eachModel.depth, Field.Store.YES));
            docRD.add(new TextField("contents", eachModel.contents, Field.Store.YES));
            docRD.add(new TextField("contentsPlain", eachModel.contentsPlain, Field.Store.YES));
            // Images and tables are also joined with no separator into single fields of the text
            // document, besides getting their own documents below.
            docRD.add(new TextField("imageUrl", StringUtils.join(eachModel.contentsImg, ""), Field.Store.YES));
            docRD.add(new TextField("contentsTable", StringUtils.join(eachModel.contentsTable, ""), Field.Store.YES));

			// RD 타이틀 색인
			docRDTitle.clear();
            docRDTitle.add(new TextField("id", eachModel.id, Field.Store.YES));
            docRDTitle.add(new TextField("version", eachModel.version, Field.Store.YES));
            docRDTitle.add(new TextField("newVersion", newVersion, Field.Store.YES));
            docRDTitle.add(new TextField("path", path, Field.Store.YES));
            docRDTitle.add(new TextField("rdType", RDMLModel.RD_TITLE, Field.Store.YES));
            docRDTitle.add(new TextField("searchType", RDMLModel.RD_TITLE, Field.Store.YES));
            docRDTitle.add(new TextField("title", eachModel.title, Field.Store.YES));
           
            // 이미지 색인
			docImg.clear();
            // Each image appends another full set of fields to the one docImg. A model with three
            // images therefore yields a single document with three id points and three contents
            // values.
            for(int imgCnt = 0; imgCnt < eachModel.contentsImg.size(); imgCnt++) {
            	String eachImg = eachModel.contentsImg.get(imgCnt);
            	// The map key must parse as an int. A non-numeric key throws
            	// NumberFormatException, which is not an IOException. The id is an unstored
            	// LongPoint here, so it is searchable by range but not returned with hits.
            	docImg.add(new LongPoint("id", Integer.parseInt(RDID)));
            	docImg.add(new TextField("version", eachModel.version, Field.Store.YES));
                docImg.add(new TextField("newVersion", newVersion, Field.Store.YES));
            	docImg.add(new TextField("rdType", RDMLModel.RD_IMAGE, Field.Store.YES));
            	docImg.add(new TextField("searchType", RDMLModel.RD_IMAGE, Field.Store.YES));
            	docImg.add(new TextField("contents", eachImg, Field.Store.YES));
            }
            
            // 테이블 색인
			docTable.clear();
            for(int tableCnt = 0; tableCnt < eachModel.contentsTable.size(); tableCnt++) {
            	String eachTable = eachModel.contentsTable.get(tableCnt);
            	docTable.add(new LongPoint("id", Integer.parseInt(RDID)));
            	docTable.add(new TextField("version", eachModel.version, Field.Store.YES));
            	docTable.add(new TextField("newVersion", newVersion, Field.Store.YES));
            	docTable.add(new TextField("rdType", RDMLModel.RD_TABLE, Field.Store.YES));
            	docTable.add(new TextField("searchType", RDMLModel.RD_TABLE, Field.Store.YES));
            	docTable.add(new TextField("contents", eachTable, Field.Store.YES));
            }
            
            // 색인 생성
            if(writer.getConfig().getOpenMode() == IndexWriterConfig.OpenMode.CREATE) {
               indexCount();
               writer.addDocument(docRD);
               writer.addDocument(docRDTitle);
               // Image and table documents are skipped when the model has none, so empty documents
               // never reach the index.
               if (docImg.getFields().size() > 0) writer.addDocument(docImg);
               if (docTable.getFields().size() > 0) writer.addDocument(docTable);
            }
		} // end of while
	}// end of indexModel()
	
	
	/**
	 * Pre-increments, so the 100th, 200th and each later hundredth model print a progress line.
	 */
	private void indexCount() {    
		 if(++indexCnt %100 == 0) JARVIS.debug(indexCnt + " files has been indexed.");
	} 
}
