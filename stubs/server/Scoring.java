package server;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** What a set is worth: its effort from the inputs, its points, its record score, its description. */
public class Scoring {
    private static final int KG = 0, EXTRA_KG = 1, REPS = 2, KM = 3, SECONDS = 4;

    /** [weight kg, extra or assisted kg, reps, km, seconds]; NaN where the set has no such input. */
    static double[] effort(JsonNode inputs) {
        double[] e = { Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN };
        for (JsonNode input : inputs) {
            String type = input.path("type").asText();
            String unit = input.path("unit").asText();
            double value = input.path("value").asDouble();
            if ("weight".equals(type)) {
                e[KG] = "kg".equals(unit) ? value : value * 0.45359237;
            } else if ("weightassist".equals(type)) {
                double kg = "kg".equals(unit) ? value : value * 0.45359237;
                String assist = input.path("assist_type").asText();
                e[EXTRA_KG] = "weighted".equals(assist) ? kg : "assisted".equals(assist) ? -kg : 0;
            } else if ("reps".equals(type) || "reps".equals(unit)) {
                e[REPS] = value;
            } else if ("distance".equals(type)) {
                e[KM] = "km".equals(unit) ? value : "m".equals(unit) ? value / 1000
                        : "yd".equals(unit) ? value * 0.0009144 : value * 1.609344;
            } else if ("time".equals(type)) {
                e[SECONDS] = "min".equals(unit) ? value * 60 : "hr".equals(unit) ? value * 3600 : value;
            }
        }
        return e;
    }

    static int points(double[] e) {
        double p = 0;
        double extra = Double.isNaN(e[EXTRA_KG]) ? 0 : e[EXTRA_KG];
        if (!Double.isNaN(e[REPS])) {
            p += Double.isNaN(e[KG]) ? e[REPS] * Math.max(0.5, 1.5 + extra / 20) : e[REPS] * (1 + e[KG] / 20);
        } else if (!Double.isNaN(e[KG])) {
            p += e[KG] / 10;
        }
        if (!Double.isNaN(e[KM])) {
            p += e[KM] * 10;
        } else if (!Double.isNaN(e[SECONDS]) && Double.isNaN(e[REPS])) {
            p += e[SECONDS] / 30;
        }
        return (int) Math.round(Math.max(0, p));
    }

    /** What a record is measured by: estimated one-rep max, distance, reps, then time. */
    static double score(double[] e) {
        if (!Double.isNaN(e[KG]) && !Double.isNaN(e[REPS]) && e[REPS] > 0) {
            return e[KG] * (1 + e[REPS] / 30);
        }
        if (!Double.isNaN(e[KM]) && e[KM] > 0) {
            return e[KM];
        }
        if (!Double.isNaN(e[REPS])) {
            double extra = Double.isNaN(e[EXTRA_KG]) ? 0 : e[EXTRA_KG];
            return e[REPS] * Math.max(0.1, 1 + extra / 50);
        }
        if (!Double.isNaN(e[SECONDS])) {
            return e[SECONDS];
        }
        return Double.isNaN(e[KG]) ? 0 : e[KG];
    }

    /** Like the app's own: "135 lb x 5 reps", other inputs joined with " | ". */
    static String describe(JsonNode inputs) {
        List<String> head = new ArrayList<String>();
        List<String> rest = new ArrayList<String>();
        for (JsonNode input : inputs) {
            String type = input.path("type").asText();
            String unit = input.path("unit").asText();
            String value = number(input.path("value").asDouble());
            if ("weight".equals(type)) {
                head.add(0, value + " " + unit);
            } else if ("weightassist".equals(type)) {
                String assist = input.path("assist_type").asText();
                head.add(0, "weighted".equals(assist) ? "+" + value + " " + unit
                        : "assisted".equals(assist) ? "-" + value + " " + unit : "BW");
            } else if ("reps".equals(type) || "reps".equals(unit)) {
                head.add(value + " reps");
            } else if ("time".equals(type)) {
                long secs = Math.round(input.path("value").asDouble() * ("min".equals(unit) ? 60 : 1));
                rest.add(secs >= 3600 ? String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60)
                        : String.format("%d:%02d", secs / 60, secs % 60));
            } else if (!"options".equals(type)) {
                rest.add(value + " " + unit);
            }
        }
        StringBuilder sb = new StringBuilder();
        if (head.size() == 2) {
            sb.append(head.get(0)).append(" x ").append(head.get(1));
        } else {
            rest.addAll(0, head);
        }
        for (String part : rest) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static String number(double v) {
        if (v == Math.rint(v)) {
            return Long.toString((long) v);
        }
        String s = String.format(Locale.US, "%.2f", v);
        return s.replaceAll("0+$", "");
    }
}
