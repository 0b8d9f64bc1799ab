package kd.taxc.tctrc.common.util.biz;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandlerEnum;

/**
 * Status rules for acting on a risk run result. A refused action throws KDBizException with the
 * reason. The result is read through getString("status") and getLong("transmit.id"), so loaded
 * objects and query rows both work.
 */
public class RiskDealUtil {

    private static final String PROJECT = "taxc-tctrc-common";

    private RiskDealUtil() {
    }

    /**
     * Cancel handling is allowed for a handled result, and for a transmitting one only by the user
     * it was transmitted to. A result still waiting for handling has nothing to cancel.
     */
    public static void undoCheck(DynamicObject riskResult) {
        String status = riskResult.getString("status");
        if (DealStatusEnum.DONE.getCode().equals(status)) {
            return;
        }
        if (DealStatusEnum.CHANING.getCode().equals(status)) {
            checkTransmitUser(riskResult);
            return;
        }
        throw new KDBizException(ResManager.loadKDString("“待处理”状态的风险结果不能取消处理。",
                "RiskDealUtil_0", PROJECT));
    }

    /**
     * Handling actions (normal, risk, transmit) are refused for a handled result, and for a
     * transmitting one by anyone but the user it was transmitted to. Viewing the history is always
     * allowed.
     */
    public static void checkRecord(DynamicObject riskResult, RiskHandlerEnum type) {
        if (type == RiskHandlerEnum.HISTORY) {
            return;
        }
        String status = riskResult.getString("status");
        if (DealStatusEnum.DONE.getCode().equals(status)) {
            throw new KDBizException(ResManager.loadKDString("“已处理”状态的风险结果不能再处理，请先取消处理。",
                    "RiskDealUtil_1", PROJECT));
        }
        if (DealStatusEnum.CHANING.getCode().equals(status)) {
            checkTransmitUser(riskResult);
        }
    }

    private static void checkTransmitUser(DynamicObject riskResult) {
        if (RequestContext.get().getCurrUserId() != riskResult.getLong("transmit.id")) {
            throw new KDBizException(ResManager.loadKDString("“转交中”状态的风险结果只有转交后的处理人可以处理。",
                    "RiskDealUtil_2", PROJECT));
        }
    }
}
