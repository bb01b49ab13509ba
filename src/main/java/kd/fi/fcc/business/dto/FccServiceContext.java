/*
 * Holds a call's nonce text plus two boxed ids, one for the services record and one for the
 * plan-execute task; unset fields stay null.
 */
package kd.fi.fcc.business.dto;

/**
 * 集成服务调用上下文
 */
public class FccServiceContext {
    private String nonce;
    private Long servicesId;
    private Long planExecuteTaskId;

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setServicesId(Long servicesId) {
        this.servicesId = servicesId;
    }

    public void setPlanExecuteTaskId(Long planExecuteTaskId) {
        this.planExecuteTaskId = planExecuteTaskId;
    }
}
