/*
 * Works out which visual-recognition document classification a bill type belongs to. A bill type
 * has one only while some enabled attachment template lists it among its bill types.
 */
package kd.fi.fgptas.business.audit.cvp;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 视觉识别服务的文档分类：每个被启用附件模板关联的单据类型对应一个分类
 */
public class CvpDocClassifyHelper {

    /**
     * CvpSyncHelper selects its records with a like filter on this prefix, so every classification
     * number built here has to start with it.
     */
    public static final String CLASSIFY_PREFIX = "IDI_";

    private CvpDocClassifyHelper() {
    }

    /**
     * 单据类型对应的文档分类编号，没有启用的附件模板关联该单据类型时返回空串
     */
    public static String getCvpDocClassifyByEntityNumber(String entityNumber) {
        // Only whether a row exists matters, so only id is fetched. Example: ap_bill linked by an
        // enabled template gives IDI_ap_bill.
        boolean served = QueryServiceHelper.queryOne("fgptas_attachtemplate", "id", new QFilter[] {
                new QFilter("enable", "=", "1"), new QFilter("billtype.fbasedataid", "=", entityNumber)}) != null;
        return served ? CLASSIFY_PREFIX + entityNumber : "";
    }
}
