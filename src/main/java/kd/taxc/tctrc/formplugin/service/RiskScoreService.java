package kd.taxc.tctrc.formplugin.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Risk level scores (tctrc_risk_level).
 */
public class RiskScoreService {
    private static final String ENTITY_RISK_LEVEL = "tctrc_risk_level";

    /**
     * The level's default score as text, or null when the level is unknown or has none.
     */
    public static String getDefaultScoreByLevelId(long levelId) {
        DynamicObject level = QueryServiceHelper.queryOne(ENTITY_RISK_LEVEL, "defaultscore",
                new QFilter[]{new QFilter("id", "=", levelId)});
        return level == null ? null : level.getString("defaultscore");
    }
}
