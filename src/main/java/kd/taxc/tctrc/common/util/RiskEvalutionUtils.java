package kd.taxc.tctrc.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Numbers of risk evaluations.
 */
public class RiskEvalutionUtils {

    private static final String ENTITY_RISK_EVALUATION = "tctrc_risk_evaluation_new";
    private static final String PREFIX = "FXPJ";

    /**
     * Numbers handed out in this JVM and maybe not saved yet (callers may save several new rows at
     * once), so that they are not handed out twice.
     */
    private static final Set<String> ISSUED = new HashSet<>();

    private RiskEvalutionUtils() {
    }

    /**
     * A new evaluation number "FXPJ" + yyyyMMdd + a 4-digit counter (e.g. FXPJ202401310001), not
     * used by any tctrc_risk_evaluation_new row in the store nor handed out before.
     */
    public static synchronized String getCodeRuleNumber() {
        String head = PREFIX + new SimpleDateFormat("yyyyMMdd").format(new Date());
        int counter = QueryServiceHelper.query(ENTITY_RISK_EVALUATION, "number",
                new QFilter[]{new QFilter("number", "like", head + "%")}).size() + 1;
        String number = head + String.format("%04d", counter);
        while (ISSUED.contains(number) || exists(number)) {
            counter++;
            number = head + String.format("%04d", counter);
        }
        ISSUED.add(number);
        return number;
    }

    private static boolean exists(String number) {
        return QueryServiceHelper.queryOne(ENTITY_RISK_EVALUATION, "id",
                new QFilter[]{new QFilter("number", "=", number)}) != null;
    }
}
