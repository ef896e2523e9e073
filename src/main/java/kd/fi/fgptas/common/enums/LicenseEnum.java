/*
 * Ties each licence group to the numeric group id that LicenseCheckUtil passes to the licence
 * service.
 */
package kd.fi.fgptas.common.enums;

/**
 * 许可分组：智能审核助手，以及其提示词所用的大模型服务
 */
public enum LicenseEnum {

    PRO_GPTFAS(2021L),

    PRO_GAI(2022L);

    private final long id;

    LicenseEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
