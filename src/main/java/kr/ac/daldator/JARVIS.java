package kr.ac.daldator;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;

/**
 * Static helpers for logging, timing and search-result display. limitedCode and packageInfo are
 * shared static state that the last getWebStyledCode call sets.
 */
public class JARVIS {
		
	public static final String SD_INDEX_REP = "C:/MachinLearning/IndexRepository/IndexSD/";
	public static final String RD_INDEX_REP = "C:/MachinLearning/IndexRepository/IndexRD";

	///////////////////////////////////////////////////////////////////////////////////////////////////////////	
	/* <<<<<<<<<<<<<<<<<<<<<<<<<<<< For debug message >>>>>>>>>>>>>>>>>>>>>>>>>>>>> */
	private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");
	private static String limitedCode;
	private static String packageInfo;
	private static long startTime;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	/* <<<<<<<<<<<<<<<<<<<<<<<<<<<< For Measure execution time >>>>>>>>>>>>>>>>>>>>>>>>>>>>> */

	/* 시간을 측정하기 위한 Timer */
	public static void timerStart() {
		startTime = System.nanoTime();
	}
	
	/* 시간을 측장하기 위한 Timer */
	public static long timerStop() {
		// Returns the nanoseconds since the last timerStart on the shared static start time.
		return System.nanoTime() - startTime;
	}
	
	/**
	 * Debug 위한 출력 - 현재 시각과 함께 출력
	 */
	public static void debug(Object msg) {
		// print current date time 
		Date date = new Date();
		String curTime = simpleDateFormat.format(date);
		System.out.println("[" + curTime + "] " + msg);
	}
	
	/**
	 * Prints msg without a timestamp or newline. noNL is not read.
	 */
	public static void debug(Object msg, boolean noNL) {
		System.out.print(msg);
	}
	
	public static boolean isNullOrEmpty(String str) {
		// A string of only whitespace counts as empty.
		if(str == null || str.trim().length() == 0) {
			return true;
		}
		return false;
	}
	
	/** 단어형 검색일 경우 매치된 단어 앞뒤 30글자만 잘라서 출력 */
	public static String[] emphasis(String src, String emWord, String limitedView) {
		int wordPadding = 30; //앞뒤 몇글자 추출할지
		String[] result = {"", ""};
		
		int loop = 0;
		int startIdx = src.indexOf(emWord);
		int beforeIdx = 0;
		
		while(startIdx > -1 && loop++ < 4) { // 현상태에서는 최대 4개까지 출력
			if(startIdx > wordPadding){
				result[0] += "... " + src.substring(startIdx-wordPadding, startIdx+emWord.length());
			} else if(startIdx <= wordPadding){
				result[0] += src.substring(beforeIdx, startIdx+emWord.length());
			}
			
			beforeIdx = startIdx + emWord.length();
			startIdx = src.indexOf(emWord, startIdx+emWord.length());
			wordPadding = wordPadding + startIdx;
		}
		
		// When nothing matches, the excerpt is the first wordPadding*4 characters (120 at the
		// start) or the whole source if it is shorter.
		if(loop == 0){ //발견된게 없다면 30*4가 아니거나 짧다면 끝까지 출력한다.
			int lastIdx = wordPadding*4;
			
			if((wordPadding*4) > src.length()){
				lastIdx = src.length();
			}
			
			result[0] += src.substring(0, lastIdx);
		} else if(loop <4){ //if탐색한게 4번이하라면 마지막 부분을 추출해준다. (중간누락방지)
			int lastIdx = src.lastIndexOf(emWord);
			
			result[0] += src.substring(lastIdx+emWord.length(), ((lastIdx+wordPadding>src.length())?src.length():lastIdx+wordPadding));			
		}
		
		result[0] += " ...";
		System.out.println("["+result[0]+"]");
		
		String escapedWord = StringEscapeUtils.escapeHtml4(emWord);
		// A non-null limitedView highlights only inside the excerpt. Otherwise result[0] becomes
		// the whole highlighted source.
		if(limitedView != null){
			result[0] = emphasis(StringEscapeUtils.escapeHtml4(result[0]), escapedWord);
		} else {
			result[0] = emphasis(StringEscapeUtils.escapeHtml4(src), escapedWord);
		}
		
		result[1] = StringEscapeUtils.escapeHtml4(src).replace(escapedWord, "<span class='r-matched-terms'>"+escapedWord+"</span>");
		
		return result;
	}
	/** 단어형 검색일 경우 매치된 단어강조*/
	public static String emphasis(String code, String emWord) {
		String resultCode = "";
		int idx = code.toLowerCase().indexOf(emWord.toLowerCase());

		if(idx > -1) { 
			// Pattern.quote makes regex characters in the word literal. Every match is wrapped
			// using the casing of the first match.
			String[] codeArr = code.split("(?i)" + Pattern.quote(emWord)); // '(?i)'는 대소문자 구분 없이 split 하기 위함
			String emWordOrigin = code.substring(idx, idx + emWord.length());
			
			for(int pos = 0; pos < codeArr.length; pos++) {
				resultCode = resultCode + (pos == 0 ? "" : "<span class='r-matched-terms'>"+emWordOrigin+"</span>") + codeArr[pos];
			}
			
			return resultCode;
			
		} else {
			resultCode = code;
			return resultCode;
		}
	}
	
	public static String getSimpleFileName(String path) {
		// Splits only on backslashes. A path without one is returned whole, because lastIndexOf
		// gives -1 and the substring starts at 0.
		return path.substring(path.lastIndexOf("\\") + 1);
	}
	
	public static String chkNull(String str) {
		return (str == null ? "" : str.trim());
	}
	
	/** Web에서 소스를 읽기 위해 각 코드 줄 번호 및 매치되는 키워드 강조 */
	public static String getWebStyledCode(String code, String searchKeyword) {
		JARVIS.debug("* Keyword: " + searchKeyword);
		String resultCode = "";
		String eachCode = "";
		String eachModifiedCode = "";
		String[] codeArr;
		limitedCode = "";
		packageInfo = "";
		int matchedLineNum = 0;
		
		// 각 라인 별로 라인 번호 추가
		codeArr = code.split("\\r?\\n"); //개행 기준 분리

		for(int lineNum = 0; lineNum < codeArr.length; lineNum++) {
			// Escaping comes first, so the only "<br>" strings later are the ones appended below.
			// The split into lines depends on this.
			eachCode = StringEscapeUtils.escapeHtml4(codeArr[lineNum]);

			//공백, tab 적용이 안되어 문자열로 치환
			eachCode = eachCode.replaceAll(" ", "&nbsp;");

			// tab 치환과 함께 padding도 여기서 함.
			eachCode = eachCode.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
			// Each line gets a 1-based "N," prefix.
			eachModifiedCode = (lineNum + 1) + "," + eachCode + "<br>";
			
			resultCode += emphasis(eachModifiedCode, searchKeyword);

			if (matchedLineNum == 0 
					&& !eachCode.trim().startsWith("import")
					&& (eachCode.toLowerCase().indexOf(searchKeyword.toLowerCase()) > -1)) { // 검색 키워드가 매칭되는 첫번째 줄을 잡음 (맨 첫번째가 아님) 
				// Stores the 0-based index of the first matching non-import line. A value of 0
				// also means no match, so a match on the first line looks the same as none.
				matchedLineNum = lineNum;
			}
			
			// 한번만 package 정보 세팅
			if(isNullOrEmpty(packageInfo)) {
				setPackageInfo(eachCode);
			}
		}

		// 결과를 <br> 로 나눔.
		codeArr = resultCode.split("<br>");
		makeLimitedCode(codeArr, matchedLineNum, searchKeyword);

		return resultCode;
	}
	
	public static void makeLimitedCode(final String[] codeArr, int matchedLineNum, final String searchKeyword) {
		JARVIS.debug(Arrays.toString(codeArr));
		// Indices 0 and 1 are moved to 3, so the window always starts at index 1 or later.
		if((matchedLineNum-2) < 0) { // 첫번째 줄에 있다면
			matchedLineNum = 3;
		}
		
		try {
			for(int pos = matchedLineNum-2; pos < (matchedLineNum + 3); pos++ ) {
				limitedCode += (isNullOrEmpty(limitedCode) ? "" : "_NEWLINE_") + codeArr[pos];
			}
		} catch(Exception e) {
			JARVIS.debug("codeArr len: " + codeArr.length);
			JARVIS.debug(e.toString());
			
			limitedCode = "Source code has some problem.";
		}
	}
	
	public static String getLimitedCode() {
		return limitedCode;
	}

	public static void setPackageInfo(String eachCode) {
		if(eachCode.trim().startsWith("package")) {
			// Removes every "package" and "&nbsp;", so "package&nbsp;kr.ac.daldator;" becomes
			// "kr.ac.daldator;" and the semicolon stays.
			packageInfo = eachCode.replaceAll("package", "")
					.replaceAll("&nbsp;", "")
					.trim();
		}
	}
	
	public static String getPackageInfo() {
		return packageInfo;
	}

	/** input the HTML text and get only plain text(not HTML tag) */
	public static String getPlainText(String html) {
		// Entities are unescaped first so Jsoup sees real tags and drops them.
		html = StringEscapeUtils.unescapeHtml4(html);
		html = Jsoup.parse(html).text();
		return html;
	}

	
}
