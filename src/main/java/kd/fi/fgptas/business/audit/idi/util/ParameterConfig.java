/*
 * Reads one setting from fgptas_paramconfig by matching the given key against the number field.
 */
package kd.fi.fgptas.business.audit.idi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置：按编号读取fgptas_paramconfig的参数值
 */
public class ParameterConfig {

    private ParameterConfig() {
    }

    public static String getParameterValue(String key) {
        DynamicObject parameter = QueryServiceHelper.queryOne("fgptas_paramconfig", "value",
                new QFilter[] {new QFilter("number", "=", key)});
        // A missing parameter gives null rather than an exception, so callers must handle null.
        return parameter == null ? null : parameter.getString("value");
    }
}
