/*
 * Looks up the first four characters of a serial number, after trimming and uppercasing, in a
 * static table that is filled once at class load. find gathers every name registered under that
 * prefix into one Match. displayName and scanLabel format that Match and return null when nothing
 * matches. isKnownSerial also requires the whole serial to be exactly fifteen letters or digits.
 */
package com.dorlanix.tftpatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serial number prefix -> marketing model names.
 */
public final class VehicleModelCatalog {

    public static final class Match {
        public final String code;
        public final String displayName;

        Match(String code, String displayName) {
            this.code = code;
            this.displayName = displayName;
        }
    }

    private static final Map<String, List<ModelEntry>> MODELS = new LinkedHashMap<>();

    static {
        add("2PDE", "MzMIX 2025");
        // 2PDA is registered again below, so its list holds two entries and find returns "MzMAX
        // 2025 / MMAX2 110P".
        add("2PDA", "MzMAX 2025");
        add("0WDA", "MzMIX 2024");
        add("2PDD", "Mz110");
        add("2VDA", "MMAX110 Mk2");
        add("2PDA", "MMAX2 110P");
        add("1RDA", "MMAX2 110P");
        add("1RDF", "MMAX2 110P EVA");
        add("N4DE", "Dz110P");
        add("N4DI", "Dz110P Mk2");
        add("1PDB", "Kz110");
        add("0KDK", "F2z110 MAX");
        add("0MDA", "Cz90");
        add("26DA", "Fz1 60");
        add("36DC", "Fz3 30");
        add("36DB", "Fz3 110");
        add("3QDB", "Fz5 110");
        add("4LDA", "Mz3 30");
        add("4LDB", "Mz3 30闪骑");
        add("2HDC", "N3 70c");
    }

    private VehicleModelCatalog() {
    }

    private static void add(String prefix, String displayName) {
        // Uppercasing with Locale.US, as normalize also does, keeps table keys and lookup prefixes
        // identical whatever the default locale is.
        String key = prefix.toUpperCase(Locale.US);
        MODELS.computeIfAbsent(key, k -> new ArrayList<>())
                .add(new ModelEntry(key, displayName));
    }

    public static Match find(String sn) {
        String normalized = normalize(sn);
        // Null, blank or too-short input returns null here, before substring could throw.
        if (normalized.length() < 4) {
            return null;
        }
        List<ModelEntry> entries = MODELS.get(normalized.substring(0, 4));
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        // The LinkedHashSet drops repeated names but keeps registration order for the joined
        // label.
        Set<String> displayNames = new LinkedHashSet<>();
        for (ModelEntry entry : entries) {
            displayNames.add(entry.name);
        }
        // Every entry in the list shares the key as its code, so the first one's code stands for
        // all.
        return new Match(entries.get(0).code, String.join(" / ", displayNames));
    }

    public static String displayName(String sn) {
        Match match = find(sn);
        return match == null ? null : match.displayName;
    }

    public static String scanLabel(String sn) {
        Match match = find(sn);
        if (match == null) {
            return null;
        }
        // For example "Cz90 (0MDA)".
        return match.displayName + " (" + match.code + ")";
    }

    public static boolean isKnownSerial(String sn) {
        String normalized = normalize(sn);
        // Only this method checks length and characters; find accepts any input of at least four
        // characters.
        if (!normalized.matches("^[A-Z0-9]{15}$")) {
            return false;
        }
        return MODELS.containsKey(normalized.substring(0, 4));
    }

    private static String normalize(String sn) {
        return sn == null ? "" : sn.trim().toUpperCase(Locale.US);
    }

    private static final class ModelEntry {
        final String code;
        final String name;

        ModelEntry(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }
}
