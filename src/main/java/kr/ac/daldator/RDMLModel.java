/*
 * Holds one RD document record as mutable string fields plus an integer depth, filled either by a
 * constructor or by the setters. SearchRDProto builds each search hit with the fourteen-argument
 * constructor from the fields stored in the index. The SD fields, application and
 * sdLimitedCodeInfo are not taken by any constructor argument, so they can be given values only
 * through their setters. The RD_* constants are public, non-final static strings holding field
 * names.
 */
package kr.ac.daldator;

public class RDMLModel {
    private String path;
    private String title;
    private String contents;
    private String contentsPlain;
    private String id;
    /**
     * Stored exactly as given; the search side matches versions through a separate dot-free
     * newVersion index field, not through this value.
     */
    private String version;
    private String rdType;
    private String projectName;
    private String creator;
    private String createdDate;
    private String modifier;
    private String modifiedDate;
    private String application;
    /**
     * Starts at 0; the search side also passes 0 when the index holds no depth value.
     */
    private int depth;
    private String imageUrl;
    private String sdPackageInfo;
    private String sdProjectInfo;
    private String sdCodeInfo;
    private String sdLimitedCodeInfo;
    private String sdReuseCount; // 개체 재사용 번호

    // RDML 관련 용어
    public static String RD_TEXT = "contents";
    public static String RD_SOURCE = "source";
    public static String RD_IMAGE = "image";
    public static String RD_TABLE = "table";
    public static String RD_TITLE = "title";
    public static String RD_ID = "id";

    // 모든 값을 넘겨받도록
    public RDMLModel(String path, String title, String contents, String contentsPlain, String rdID, String version, String rdType, String projectName, String creator, String createdDate, String modifier, String modifiedDate, int depth, String imageUrl) {
        // Sets every field except the SD fields and application, so those stay null after this
        // constructor.
        setPath(path);
        setTitle(title);
        setContents(contents);
        setContentsPlain(contentsPlain);
        setRDID(rdID);
        setVersion(version);
        setRDType(rdType);
        setProjectName(projectName);
        setCreator(creator);
        setCreatedDate(createdDate);
        setModifier(modifier);
        setModifiedDate(modifiedDate);
        setDepth(depth);
        setImageUrl(imageUrl);
    }
    /**
     * Only path, title and contents are set; every other String field stays null and depth stays
     * 0.
     */
    public RDMLModel(String path, String title, String contents) {
        setPath(path);
        setTitle(title);
        setContents(contents);
    }
    /**
     * Fills the remaining string fields with empty strings so most getters return "" instead of
     * null; application and sdLimitedCodeInfo are not set here and stay null.
     */
    public RDMLModel(String rdType){
        setRDType(rdType);
        setPath(""); setTitle(""); setContents(""); setContentsPlain("");
        setRDID(""); setVersion(""); setProjectName(""); setCreator("");
        setCreatedDate(""); setModifier(""); setModifiedDate(""); setDepth(0); setImageUrl("");
        setSDCodeInfo(""); setSDPackageInfo(""); setSDProjectInfo(""); setSDReuseCount("");

    }
    /**
     * Leaves every String field null and depth 0.
     */
    public RDMLModel() { } // TODO setRDType 처럼 빈 값을 설정해야 하나?

    // getters
    public String getPath() {
        return path;
    }
    public String getTitle() {
        return title;
    }
    public String getContents() {
        return contents;
    }
    public String getContentsPlain() {
        return contentsPlain;
    }
    /**
     * Reads the field named id; the RDID accessor names map to it.
     */
    public String getRDID() {
        return id;
    }
    public String getRDType() {
        return rdType;
    }
    public String getProjectName() {
        return projectName;
    }
    public String getCreator() {
        return creator;
    }
    public String getCreatedDate() {
        return createdDate;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public String getSDPackageInfo() {
        return sdPackageInfo;
    }
    public String getSDCodeInfo() {
        return sdCodeInfo;
    }
    public String getSDLimitedCodeInfo() {
        return sdLimitedCodeInfo;
    }
    public String getSDProjectInfo() {
        return sdProjectInfo;
    }
    public String getSDReuseCount() {
        return sdReuseCount;
    }

    // setters
    public void setPath(String path) {
        this.path = path;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setContents(String contents) {
        this.contents = contents;
    }
    public void setContentsPlain(String contentsPlain) {
        this.contentsPlain = contentsPlain;
    }
    /**
     * Writes the id field, which getRDID returns.
     */
    public void setRDID(String rdID) {
        this.id = rdID;
    }
    public void setRDType(String rdType) {
        this.rdType = rdType;
    }
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    public void setCreator(String creator) {
        this.creator = creator;
    }
    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public void setSDPackageInfo(String sdPackageInfo) { this.sdPackageInfo = sdPackageInfo; }
    public void setSDCodeInfo(String sdCodeInfo) { this.sdCodeInfo = sdCodeInfo; }
    public void setSDLimitedCodeInfo(String sdLimitedCodeInfo) { this.sdLimitedCodeInfo = sdLimitedCodeInfo; }
    public void setSDProjectInfo(String sdProjectInfo) { this.sdProjectInfo = sdProjectInfo; }
    public void setSDReuseCount(String sdReuseCount) {this.sdReuseCount = sdReuseCount; }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
