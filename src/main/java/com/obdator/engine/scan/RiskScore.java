/*
 * Turns a set of risk factors into a 0-100 score and a green, yellow or red band. Each factor is
 * an enum constant holding a band, a weight, a data value and a cause; these are static and shared
 * across calls. getScorePercent runs RiskScoreHelper.extractData, sums weights and weighted data
 * per band, squashes each band's total into that band's span, and keeps the highest band with a
 * positive contribution. Along the way it rebuilds a JSON breakdown of every step. The other
 * public methods call it and derive a band, a 0-1 fraction or that breakdown.
 */
package com.obdator.engine.scan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class RiskScore {

    public enum BandTypeEnum {
        GREEN,
        YELLOW,
        RED,
    };

    /**
     * Band floors on the 0-100 scale; the gaps between them set the span each band can fill: 34,
     * 33 and 33.
     */
    private static final int BANDBASE_GREEN = 0;
    private static final int BANDBASE_YELLOW = 34;
    private static final int BANDBASE_RED = 67;
    private static final int BANDBASE_TOP = 100;

	/**
	 * Per-band weighted totals from the last calculateTQs run, read by getScorePercent.
	 */
	private static double m_redTQ = 0;
    private static double m_yellowTQ = 0;
    private static double m_greenTQ = 0;

    /**
     * Only its negative logarithm is used; since the value is below 1, that constant is positive
     * and is shared by all three bands.
     */
    private static final double KFACTOR = 0.005025125628140614;
    private static final double GSCALE = ((double)(BANDBASE_YELLOW - BANDBASE_GREEN));
    private static final double YSCALE = ((double)(BANDBASE_RED - BANDBASE_YELLOW));
    private static final double RSCALE = ((double)(BANDBASE_TOP - BANDBASE_RED));

    /**
     * Breakdown of the latest computation; getScorePercent replaces it with a fresh object on each
     * call.
     */
    private static JSONObject m_detailsHolder = new JSONObject();

    /**
     * Each constant starts in the band given here with weight 1, data 0 and an empty cause. Enum
     * constants are singletons, so values set on them persist until changed again.
     */
    public enum RiskFactorTypeEnum {
        MalwareTrojan(BANDBASE_RED),
        MalwareSystemMonitor(BANDBASE_RED),
        MalwareWorm(BANDBASE_RED),
        MalwareRootkit(BANDBASE_RED),
        MalwareSpyware(BANDBASE_RED),
        MalwareKeyLogger(BANDBASE_RED),
        MalwareUnclassified(BANDBASE_RED),
        MalwareAdware(BANDBASE_YELLOW),
        MalwarePUA(BANDBASE_GREEN),
        DeviceRooted(BANDBASE_RED),
        ScanUpToDate(BANDBASE_GREEN),
        HostDebuggable(BANDBASE_RED),
        HostInEmulator(BANDBASE_RED),
        UnknownSources(BANDBASE_YELLOW),
        UsbDebugging(BANDBASE_YELLOW),
        OsVersionUpToDate(BANDBASE_GREEN);

        private int m_bandBase = BANDBASE_GREEN;
        private double m_weight = 1;
        private double m_data = 0;
        private String m_cause = "";

        RiskFactorTypeEnum(int bandBase) {
            m_bandBase = bandBase;
        }

        /**
         * Negative weights are rejected; a weight of zero removes the factor from its band's
         * totals.
         */
        public void setWeight(double w) {
            if (w < 0) {
                throw new IllegalArgumentException("Argument cannot be negative");
            }
            m_weight = w;
        }

        /**
         * Negative data is rejected, and a null cause is stored as empty text.
         */
        protected void setData(double d, String c) {
            if (d < 0) {
                throw new IllegalArgumentException("Argument cannot be negative");
            }
            m_data = d;
            if (c == null) {
                c = "";
            }
            m_cause = c;
        }

        /**
         * Any value other than RED or YELLOW, including null, moves the factor to green.
         */
        protected void setBandBase(BandTypeEnum bandType) {
            if (bandType == BandTypeEnum.RED) {
                m_bandBase = BANDBASE_RED;
            } else if (bandType == BandTypeEnum.YELLOW) {
                m_bandBase = BANDBASE_YELLOW;
            } else {
                m_bandBase = BANDBASE_GREEN;
            }
        }
    }

    /**
     * Sums weight w and raw score w·d per band, then sets Q = k / total weight, so TQ = k · Σw·d /
     * Σw, that is, k times the band's weighted mean data. For example, red weights 1 and 3 with
     * data 1 and 0 give redT 1, redW 4 and redTQ k/4. A band with zero total weight gets Q 0 and
     * hence TQ 0.
     */
    private static void calculateTQs() {
        double greenW = 0, greenT = 0,
                yellowW = 0, yellowT = 0,
                redW = 0, redT = 0;

        JSONArray detailItems = new JSONArray();

        RiskFactorTypeEnum rfteArray[] = RiskFactorTypeEnum.values();
        for (RiskFactorTypeEnum rfte : rfteArray) {
            JSONObject jo;
            double w = rfte.m_weight;
            double t = rfte.m_weight * rfte.m_data;
            String band;

            if (rfte.m_bandBase == BANDBASE_RED) {
                redW += w;
                redT += t;
                band = "red";
            } else if (rfte.m_bandBase == BANDBASE_YELLOW) {
                yellowW += w;
                yellowT += t;
                band = "yellow";
            } else {
                greenW += w;
                greenT += t;
                band = "green";
            }

            try {
                jo = new JSONObject();
                jo.put("name", rfte.toString());
                jo.put("band", band);
                jo.put("bandBase", rfte.m_bandBase);
                jo.put("weight", w);
                jo.put("data", rfte.m_data);
                jo.put("rawScore", t);
                jo.put("comment", rfte.m_cause);
                detailItems.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        double kfactor = -Math.log(KFACTOR);
        double greenQ = (greenW > 0) ? kfactor / greenW : 0;
        double yellowQ = (yellowW > 0) ? kfactor / yellowW : 0;
        double redQ = (redW > 0) ? kfactor / redW : 0;

        // J values (range 0 - 100) are only reported in the details
        double greenJ = calculateJ(greenQ);
        double yellowJ = calculateJ(yellowQ);
        double redJ = calculateJ(redQ);

        m_greenTQ = (greenQ * greenT);
        m_yellowTQ = (yellowQ * yellowT);
        m_redTQ = (redQ * redT);

        try {
            if (detailItems.length() > 0) {
                m_detailsHolder.put("items", detailItems);
            }

            m_detailsHolder.put("greenTotalWeight", greenW);
            m_detailsHolder.put("greenQ", greenQ);
            m_detailsHolder.put("greenJ", greenJ);
            m_detailsHolder.put("greenT", greenT);

            m_detailsHolder.put("yellowTotalWeight", yellowW);
            m_detailsHolder.put("yellowQ", yellowQ);
            m_detailsHolder.put("yellowJ", yellowJ);
            m_detailsHolder.put("yellowT", yellowT);

            m_detailsHolder.put("redTotalWeight", redW);
            m_detailsHolder.put("redQ", redQ);
            m_detailsHolder.put("redJ", redJ);
            m_detailsHolder.put("redT", redT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps q onto 0-100 with 2/(1+e^-q) - 1, which rises from 0 toward 1. For example, q = ln 3
     * gives 2/(4/3) - 1 = 0.5, so J is 50. A non-positive q returns 0.
     */
    private static double calculateJ(double q) {
        double rv = 0.0;

        if (q > 0) {
            rv = ((2.0 / (1.0 + Math.exp(-q))) - 1.0) * 100.0;
        }

        return rv;
    }

    /**
     * Synchronized because it replaces the shared details object and reads the shared totals.
     * extractData runs before calculateTQs, so the totals use whatever values the factor constants
     * hold afterwards.
     */
    public synchronized static double getScorePercent(Context context) {
        double greenF, redF, yellowF, riskScore;
        m_detailsHolder = new JSONObject();

        RiskScoreHelper rsh = new RiskScoreHelper();
        rsh.extractData(context);

        // Calculate the total weighted scores
        calculateTQs();

        // Calculate the fractional contributions from green, yellow, and red
        greenF = (m_greenTQ > 0) ? ((2.0 / (1.0 + Math.exp(-m_greenTQ))) - 1.0) * GSCALE : 0;
        yellowF = (m_yellowTQ > 0) ? ((2.0 / (1.0 + Math.exp(-m_yellowTQ))) - 1.0) * YSCALE : 0;
        redF = (m_redTQ > 0) ? ((2.0 / (1.0 + Math.exp(-m_redTQ))) - 1.0) * RSCALE : 0;

        // Add up contributions
        if (yellowF > 0) {
            riskScore = yellowF + BANDBASE_YELLOW;
        } else {
            riskScore = greenF;
        }

        // Completely ignore other contributors to score if the red threshold has been breached
        if (redF > 0) {
            // For example, redF 0.5 gives 67.5, above every yellow result, since yellowF stays
            // below 33.
            riskScore = redF + BANDBASE_RED;
        }

        try {
            m_detailsHolder.put("FinalGreen", greenF);
            m_detailsHolder.put("FinalYellow", yellowF);
            m_detailsHolder.put("FinalRed", redF);
            m_detailsHolder.put("FinalScore", riskScore);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return riskScore;
    }

    /**
     * Thresholds are exclusive: a score of exactly 67 is yellow, and exactly 34 is green.
     */
    public static BandTypeEnum getScoreBand(Context context) {
        BandTypeEnum band;
        double score = getScorePercent(context);

        if (score > BANDBASE_RED) {
            band = BandTypeEnum.RED;
        } else if (score > BANDBASE_YELLOW) {
            band = BandTypeEnum.YELLOW;
        } else {
            band = BandTypeEnum.GREEN;
        }

        return band;
    }

    /**
     * The same score as a fraction, so 44 becomes 0.44.
     */
    public static double getScore(Context context) {
        return getScorePercent(context) / 100.0;
    }

    /**
     * Recomputes first, so the returned object describes a fresh calculation. Later calls assign a
     * new object rather than changing this one.
     */
    public static JSONObject getScoreCalculationDetails(Context context) {
        getScorePercent(context);
        return m_detailsHolder;
    }

    private RiskScore() {}
}
