/*
 * Checks that IndexSDFiles.startIndex indexes only the .java files in the documents folder and
 * stores each file's declared package. The test writes three files, runs the indexer, then reads
 * every document back from the index at JARVIS.SD_INDEX_REP and maps each title to its
 * sdPackageInfo field.
 */
package kr.ac.daldator;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

public class IndexSDFilesTest {

	@Test
	public void indexesEachJavaFileWithTitleAndPackage() throws Exception {
		Path docs = Files.createDirectories(Paths.get("C:/MachinLearning/TestFiles-Java/1.All"));
		Files.write(docs.resolve("Hello.java"), "package kr.ac.test;\n\npublic class Hello {}\n".getBytes(StandardCharsets.UTF_8));
		Files.write(docs.resolve("Plain.java"), "// 패키지 없음\nclass Plain {}\n".getBytes(StandardCharsets.UTF_8));
		// notes.txt contains a package line but must not show up in the result, so files are
		// picked by their .java ending and not by their content.
		Files.write(docs.resolve("notes.txt"), "package not.java;\n".getBytes(StandardCharsets.UTF_8));

		new IndexSDFiles().startIndex();

		Map<String, String> packages = new HashMap<>();
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(JARVIS.SD_INDEX_REP)))) {
			// Every document id below maxDoc is read, and put() is keyed by title, so a repeated
			// title keeps only the last document's package.
			for (int i = 0; i < reader.maxDoc(); i++) {
				Document doc = reader.document(i);
				packages.put(doc.get("title"), doc.get("sdPackageInfo"));
			}
		}
		Map<String, String> expected = new HashMap<>();
		expected.put("Hello.java", "kr.ac.test");
		// Plain.java declares no package, so its field is expected to be the empty string and not
		// null. Because the whole map is compared, any other title in the index fails the test.
		expected.put("Plain.java", "");
		assertEquals(expected, packages);
	}
}
