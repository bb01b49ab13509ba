/*
 * Carries the business scope of an integration-service call as nine strings: business and finance
 * organisation, app and sub-app ids, a start and end date kept as text, a type, a book type and a
 * period name. Each field is written through its own setter and stays null until set.
 */
package kd.fi.fcc.business.dto;

/**
 * 集成服务业务数据：组织、应用、期间与账簿
 */
public class FccServiceBizData {
    private String bizOrg;
    private String appId;
    private String startDate;
    private String endDate;
    private String finOrg;
    private String type;
    private String bizBookType;
    private String periodName;
    private String subAppId;

    public void setBizOrg(String bizOrg) {
        this.bizOrg = bizOrg;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setFinOrg(String finOrg) {
        this.finOrg = finOrg;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBizBookType(String bizBookType) {
        this.bizBookType = bizBookType;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public void setSubAppId(String subAppId) {
        this.subAppId = subAppId;
    }
}
