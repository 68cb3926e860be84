package kr.ac.daldator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 파일을 읽어 색인할 RDMLModel 을 만든다.
 */
public class RDMLParser {
	// 소스 코드가 선언한 package 이름
	private static final Pattern PACKAGE_PATTERN = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

	/** 파일 전체를 UTF-8 로 읽어 경로, 이름, 내용, package 정보를 담는다. */
	public RDMLModel parse(File file, String rdType) throws IOException {
		RDMLModel model = new RDMLModel(rdType);
		String contents = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

		model.setPath(file.getPath());
		model.setTitle(file.getName());
		model.setContents(contents);

		Matcher matcher = PACKAGE_PATTERN.matcher(contents);
		if (matcher.find()) {
			model.setSDPackageInfo(matcher.group(1));
		}

		return model;
	}
}
