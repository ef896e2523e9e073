/*
 * Mutable holder for the extraction way and the three model names that CvpSyncHelper copies onto
 * every classification it saves. It checks nothing itself.
 */
package kd.fi.fgptas.business.audit.cvp.pojo;

/**
 * 视觉识别服务的提取方式及模型配置
 */
public class CvpLlmConfig {

    /**
     * Saved as extractway; syncCvp refuses to run while this is null or empty.
     */
    private String extractWay;

    private String multiModel;

    private String docParseModel;

    private String textModel;

    public String getExtractWay() {
        return extractWay;
    }

    public void setExtractWay(String extractWay) {
        this.extractWay = extractWay;
    }

    public String getMultiModel() {
        return multiModel;
    }

    public void setMultiModel(String multiModel) {
        this.multiModel = multiModel;
    }

    public String getDocParseModel() {
        return docParseModel;
    }

    public void setDocParseModel(String docParseModel) {
        this.docParseModel = docParseModel;
    }

    public String getTextModel() {
        return textModel;
    }

    public void setTextModel(String textModel) {
        this.textModel = textModel;
    }
}
