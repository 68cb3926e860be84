/*
 * Indexes Java source files under DOCS_PATH into JARVIS.SD_INDEX_REP. startIndex checks that the
 * folder is readable and opens a CREATE-mode IndexWriter with the Korean analyzer. indexDocs then
 * walks the tree and passes each ".java" file to indexDoc. indexDoc parses the file with
 * RDMLParser and stores its contents, title and package info along with its path and modification
 * time. indexedCount and totalFileSize accumulate through debugDot and are reported after the
 * writer closes.
 */
package kr.ac.daldator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ko.KoreanAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * 문서를 색인한다. 
 */
public class IndexSDFiles {
	private final String DOCS_PATH = "C:/MachinLearning/TestFiles-Java/1.All";
	private final Boolean CREATE = true;

	private final Path DOC_DIR = Paths.get(DOCS_PATH);
	private final int MAX_FILES = 0;
	
	/**
	 * Shared counters, updated only by the CREATE branch of indexDoc through debugDot.
	 */
	private int indexedCount = 0;
	private long totalFileSize = 0;

	public static void main(String[] args) {
		IndexSDFiles indexFiles = new IndexSDFiles();
		indexFiles.startIndex();
	}
	
	/** 텍스트 파일을 색인하는 예제 코드 */
	public void startIndex() {
		// A missing or unreadable source folder ends the JVM with status 1 before the index
		// directory is opened.
		if (!Files.isReadable(DOC_DIR)) {
		    JARVIS.debug("Check path: [" + DOC_DIR.toAbsolutePath() + "]");
		    System.exit(1);
		}

		Date start = new Date();
		try {
			JARVIS.debug("current dir: " + System.getProperty("user.dir"));
		    JARVIS.debug("Indexing to directory [ " + JARVIS.SD_INDEX_REP + " ]");

		    Directory dir = FSDirectory.open(Paths.get(JARVIS.SD_INDEX_REP));
		    Analyzer analyzer = new KoreanAnalyzer();
			analyzer.setVersion(Version.LUCENE_6_1_0);
			
		    IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
		
		   // CREATE is fixed at true, so an existing index is replaced and indexDoc always takes
		   // its addDocument branch.
		   iwc.setOpenMode(CREATE ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		   
		   JARVIS.debug("IndexWriter initializing.");
		   
		   IndexWriter writer = new IndexWriter(dir, iwc);
		   JARVIS.debug("IndexDocs loading.");
		   
		   indexDocs(writer, DOC_DIR);
		   writer.close();
		    
		   // 완료 후 통계정보 출력
		   JARVIS.debug("Result: " + indexedCount + " files");
		   JARVIS.debug((new Date().getTime() - start.getTime()) + " total milliseconds");
		   
		  } catch (IOException e) {
		   JARVIS.debug(" caught a " + e.getClass() +
		    "\n with message: " + e.getMessage());
		 }
		} // end of startIndex()

	/** 대상 디렉토리(indexPath)가 디렉토리인 경우와 아닌 경우를 나누어 처리하고 결과는 writer에 담는다. */
	void indexDocs(final IndexWriter writer, Path indexPath) throws IOException {
	    if (Files.isDirectory(indexPath)) {
	     // Files whose names do not end in ".java" are passed over without being opened.
	     Files.walkFileTree(indexPath, new SimpleFileVisitor<Path>() {
	       private boolean stop = false; //파일 갯수 제한을 위한 정지 
	       private int processed = 0;
	       @Override
	       public FileVisitResult visitFile(Path visitPath, BasicFileAttributes attrs) throws IOException {
	        try {
				// 파일 이름이 .java으로 끝나는 것만 색인
	            if (visitPath.getFileName().toString().endsWith(".java")) {
	             //파일을 색인하는 함수를 통해 색인한다.
	             indexDoc(writer, visitPath, attrs.lastModifiedTime().toMillis());
				 // stop is only ever assigned false, so the walk never ends early.
				 stop = false;
	            }
	           } catch (IOException ignore) {
	             // An IOException on one file is logged, and the walk moves on to the next file.
	             JARVIS.debug("Excepted: " + visitPath.toString());
	           }
	           
	           return stop ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
	       }
	     });
	    } else { // 대상이  indexPath가 단일 파일일 경우 파일을 색인한다.
	     JARVIS.debug("else - filename : " + indexPath.getFileName());
	     // A single file path is indexed whatever its extension.
	     indexDoc(writer, indexPath, Files.getLastModifiedTime(indexPath).toMillis());
	    }
	}
	
	/* 단일 파일을 색인 */
	void indexDoc(IndexWriter writer, Path indexPath, long lastModified) throws IOException {
		try (InputStream stream = Files.newInputStream(indexPath)) {
			// 필드 추가
			Document doc = new Document();
			// The untokenized StringField "path" is what the Term in updateDocument matches
			// exactly. The TextField of the same name makes the path searchable word by word.
			doc.add(new StringField("path", indexPath.toString(), Field.Store.YES));
			// The LongPoint is indexed for range queries but not stored, so hits do not return the
			// time.
			doc.add(new LongPoint("modified", lastModified));
			doc.add(new TextField("path", indexPath.toString(), Field.Store.YES));
			doc.add(new TextField("fileName", indexPath.getFileName().toString(), Field.Store.YES));
			
			RDMLParser rdmlParser = new RDMLParser();
			RDMLModel resultModel = rdmlParser.parse(indexPath.toFile(), RDMLModel.RD_SOURCE);
			
			doc.add(new TextField("contents", resultModel.getContents(), Field.Store.YES)); 
			doc.add(new TextField("title", resultModel.getTitle(), Field.Store.YES));
			doc.add(new TextField("sdPackageInfo", resultModel.getSDPackageInfo(), Field.Store.YES));
			
			//색인이 존재하지않는 경우 색인을 생성한다.
			if(writer.getConfig().getOpenMode() == IndexWriterConfig.OpenMode.CREATE) {
				// The file size is added before debugDot runs, so the total printed at each
				// hundredth file includes that file.
				totalFileSize += indexPath.toFile().length();
				debugDot();
				writer.addDocument(doc);
			} else {
				JARVIS.debug("updating " + indexPath);
				// Replaces any document whose path term equals this path, or adds the document if
				// none exists.
				writer.updateDocument(new Term("path", indexPath.toString()), doc);
			}
		}
	}

	/** 필수는 아님. 색인 건수와 파일의 용량을 출력 */
	void debugDot() {		
		 // The size line uses integer division, so 250000 bytes prints as 244 Kb.
		 if(++indexedCount %100 == 0) {
			 JARVIS.debug(indexedCount + " files has been indexed.");
			 JARVIS.debug("Total file size: " + totalFileSize + " bytes, " + totalFileSize/1024 + " Kb." );
		 }
	}
}
