/*
 * Searches an on-disk Lucene index of RD documents and turns the matching hits into RDMLModel
 * objects returned by getResult. The search overloads pass user text, fields, an optional version
 * and an optional creation-date range to makeQuery, which builds a classic query-parser string.
 * search then opens the index at JARVIS.RD_INDEX_REP, parses that string with KoreanAnalyzer and
 * hands the query to doPagingSearch, which replaces queryResult on each call. This class declares
 * its own queryResult, separate from the private one in SearchProto, so getResult is overridden to
 * return this class's list.
 */
package kr.ac.daldator;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ko.KoreanAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

public class SearchRDProto extends SearchProto {

    private ArrayList<RDMLModel> queryResult;
    /**
     * Fields searched when no searchField is given.
     */
    public static final String[] baseFieldList = {"contentsPlain", "title"};

    public static void main(String[] args) throws Exception {
        SearchRDProto proto = new SearchRDProto();
        proto.search("미래기술", "header", null, null, null);
    }

    public void search(String userQuery) throws Exception {
        search(userQuery, null, null, null, null);
    }

    public void search(String userQuery, String searchField) throws Exception {
        search(userQuery, searchField, null, null, null);
    }

    /**
     * 쿼리 만들어 주는 함수
     */
    private String makeQuery(String userQuery, String searchField, String version, String searchFrom, String searchTo) {
        // With a version the field list and commas are ignored: version 1.2 and userQuery RD7 give
        // newVersion:12 AND id:RD7.
        String resultQuery = "";

        // 기본 쿼리 만들기 (검색필드, 검색어)
        // 버전정보가 없으면 검색필드를 기준으로 쿼리를 만든다.
        if (JARVIS.isNullOrEmpty(version)) {
            // userQuery must not be null on this path because it is split; "a,b" with no
            // searchField yields contentsPlain:(a) OR contentsPlain:(b) OR title:(a) OR title:(b).
            String[] queryList = userQuery.split(",");
            String[] searchFieldList = (searchField == null) ? baseFieldList : searchField.split(",");

            for (String eachField : searchFieldList) {
                String newField = eachField;

                // header 필드는 title 필드로 검색함
                if (newField.equals("header")) {
                    newField = "title";
                }

                // 필드와 검색어를 OR로 이어 붙임
                for (String eachQuery : queryList) {
                    // The separator is added only once resultQuery already holds a clause, so the
                    // string never starts with OR.
                    resultQuery += (JARVIS.isNullOrEmpty(resultQuery)) ? "" : " OR ";
                    resultQuery += newField + ":(" + eachQuery + ")";
                }
            }

        } else {
            // 색인된 버전은 .을 제거한 상태로 저장되어 있으므로
            // 이를 매칭시킴
            resultQuery = "newVersion:" + version.replaceAll("\\.", "") + " AND id:" + userQuery;
        }

        // 기간 정보가 있으면 생성일 범위 조건을 붙여서 쿼리를 완료함
        if (!JARVIS.isNullOrEmpty(searchFrom) || !JARVIS.isNullOrEmpty(searchTo)) {
            // A missing bound is replaced by a fixed far-past or far-future 14-digit value, so a
            // one-sided range still forms a valid closed range.
            searchFrom = (JARVIS.isNullOrEmpty(searchFrom)) ? "19000101000000"  : searchFrom;
            searchTo   = (JARVIS.isNullOrEmpty(searchTo))   ? "29991231235959"  : searchTo;
            // An 8-digit day value is widened to 14 digits, the start to the first second and the
            // end to the last second, so the end day is included.
            searchFrom += (searchFrom.length() == 8) ? "000000"   :  "";
            searchTo += (searchTo.length() == 8)     ? "235959"   :  "";
            // The parentheses make the date condition apply to the whole OR chain instead of
            // binding only to its last clause.
            resultQuery = "(" + resultQuery + ") AND createdDate:[" + searchFrom + " TO " + searchTo + "]";
        }
        JARVIS.debug("resultQuery: " + resultQuery);
        return resultQuery;
    }

    // KRDML 기반 색인된 RD문서를 검색하기 위한 과정
    public void search(String userQuery, String searchField, String version, String searchFrom, String searchTo) throws Exception {
        // queries, queryString and repeat are fixed here, so the timing loop is skipped and
        // doPagingSearch runs with interactive set to true.
        String finalQuery = makeQuery(userQuery, searchField, version, searchFrom, searchTo);
        String queries = null;
        int repeat = 0;
        boolean raw = true;
        String queryString = null;
        int hitsPerPage = 50;
        // 색인된 RDML 즉 RD 저장소에서 뽑음
        IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(JARVIS.RD_INDEX_REP)));
        IndexSearcher searcher = new IndexSearcher(reader);
        Analyzer analyzer = new KoreanAnalyzer();
        BufferedReader in = null;
        // makeQuery puts a field name on every clause, so searchField, which may be null or
        // comma-separated, acts only as the parser's default field.
        QueryParser parser = new QueryParser(searchField, analyzer);

        // 완성된 쿼리를 파싱
        JARVIS.debug("* finalQuery: " + finalQuery);
        Query query = parser.parse(finalQuery);
        JARVIS.debug("* Searching for: [" + query.toString() + "]");
        // repeat 횟수만큼 쿼리를 반복 실행하고 걸린 시간을 출력함
        if (repeat > 0) {                           // repeat some number of times
            Date start = new Date();
            for (int i = 0; i < repeat; i++) {
                searcher.search(query, 100);
            }

            Date end = new Date();  // timing check
            JARVIS.debug("Time: " + (end.getTime() - start.getTime()) + "ms");
        }
        // in is null, and the last argument evaluates to true.
        doPagingSearch(in, searcher, query, hitsPerPage, raw, queries == null && queryString == null);
        reader.close();
    }

    // 검색 결과를 queryResult에 담음 (getResult로 반환)
    public void doPagingSearch(BufferedReader in, IndexSearcher searcher, Query query, int hitsPerPage, boolean raw, boolean interactive) throws IOException {
        // A new list on each call, so earlier results are dropped.
        queryResult = new ArrayList<>();

        // 쿼리를 실행하여 해당 결과를 뽑아냄
        TopDocs results = searcher.search(query, 5 * hitsPerPage);
        ScoreDoc[] hits = results.scoreDocs;

        int numTotalHits = (int) results.totalHits;
        JARVIS.debug("* Total: [ " + numTotalHits + " ] matching documents.");

        int start = 0;
        // The first page ends at 50 or at the total hit count if that is smaller.
        int end = Math.min(numTotalHits, hitsPerPage);

        while (true) {
            // 수집된 결과보다 더 필요하면 전체 결과를 다시 가져옴
            if (end > hits.length) {
                JARVIS.debug("Only results 1 - " + hits.length +" of " + numTotalHits + " total matching documents collected.");
                JARVIS.debug("Collect more (y/n) ?");
                String line = in.readLine();
                if (line.length() == 0 || line.charAt(0) == 'n') {
                    break;
                }
                hits = searcher.search(query, numTotalHits).scoreDocs;
            }

            // Clamps the page end to the hits actually collected.
            end = Math.min(hits.length, start + hitsPerPage);

            // 현재 페이지의 검색 결과를 하나씩 가져옴
            for (int i = start; i < end; i++) {
                // true이면 문서 번호와 스코어도 같이 출력
                if (raw) {
                    JARVIS.debug("* doc=" + hits[i].doc + " score=" + hits[i].score);
                }

                // 검색된 문서를 가져옴
                Document doc = searcher.doc(hits[i].doc);
                String path = doc.get("path");

                JARVIS.debug("* result    : " + (i + 1) + ". " + path);
                JARVIS.debug("* rdID      : " + doc.get("id") + "(version: " + doc.get("version") + ", newVersion: " + doc.get("newVersion") +")");
                JARVIS.debug("* title     : " + doc.get("title"));
                JARVIS.debug("* created   : " + doc.get("createdDate"));
                JARVIS.debug("* contentsP : " + StringUtils.abbreviate( doc.get("contentsPlain"), 30 ));

                // 저장된 값을 가져와서 RDMLModel 생성
                String rdID = doc.get("id");
                String version = doc.get("version");
                String rdType = doc.get("rdType");
                String title = doc.get("title");
                String contents = doc.get("contents");
                String contentsPlain = doc.get("contentsPlain");
                String projectName = doc.get("projectName");
                String creator = doc.get("creator");
                String createdDate = doc.get("createdDate");
                String modifier = doc.get("modifier");
                String modifiedDate = doc.get("modifiedDate");
                String depthStr = doc.get("depth");
                // A missing or empty depth becomes 0; a non-numeric value throws
                // NumberFormatException.
                int depth = (JARVIS.isNullOrEmpty(depthStr)) ?  0 : Integer.parseInt(depthStr);
                String imageUrl = doc.get("imageUrl");
                RDMLModel model = new RDMLModel(path, title, contents, contentsPlain, rdID, version, rdType, projectName,
                        creator, createdDate, modifier, modifiedDate, depth, imageUrl);
                queryResult.add(model);

                JARVIS.debug("---------------------------");
            }

            // 대화형이고 결과가 있을 때만 페이지 이동 메뉴를 처리함
            if (!interactive || end == 0) {
                break;
            }

            // 페이지 이동 메뉴 (입력은 항상 q로 고정되어 있음)
            if (numTotalHits >= end) {
                boolean quit = false;
                while (true) {
                    if (start - hitsPerPage >= 0) {
                        JARVIS.debug("(p)revious page ");
                    }
                    if (start + hitsPerPage < numTotalHits) {
                        JARVIS.debug("(n)ext page, ");
                    }
                    JARVIS.debug("(q)uit or enter number to jump to a page.");

                    // The answer is fixed to q, so as called from search the loop quits after the
                    // first page of at most 50 results.
                    String line = "q";
                    if (line.length() == 0 || line.charAt(0) == 'q') {
                        quit = true;
                        break;
                    }
                    if (line.charAt(0) == 'p') {
                        // Moving back never goes below the first hit.
                        start = Math.max(0, start - hitsPerPage);
                        break;
                    } else if (line.charAt(0) == 'n') {
                        if (start + hitsPerPage < numTotalHits) {
                            start += hitsPerPage;
                        }
                        break;
                    } else {
                        JARVIS.debug("----------Line: " + line);
                        int page = Integer.parseInt(line);
                        // A page number maps to its first hit: page 3 with 50 per page sets start
                        // to 100, accepted only if 100 is below numTotalHits.
                        if ((page - 1) * hitsPerPage < numTotalHits) {
                            start = (page - 1) * hitsPerPage;
                            break;
                        } else {
                            JARVIS.debug("No such page");
                        }
                    }
                }
                if (quit) break;
                // Recomputes the page end for the newly chosen start.
                end = Math.min(numTotalHits, start + hitsPerPage);
            }
       }
    }

    /**
     * Needed because SearchProto's getResult reads that class's own private list, not this one.
     */
    @Override
    public ArrayList<RDMLModel> getResult() {
        return queryResult;
    }

}
