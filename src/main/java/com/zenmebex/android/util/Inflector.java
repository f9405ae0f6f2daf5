/*
 * Turns English nouns into their plural or singular form using regex rules kept in static lists.
 * The static block fills the lists once, when the class loads. singularize and pluralize return
 * words whose last word is uncountable unchanged; otherwise they apply only the first rule, in
 * list order, that matches. Because plural and singular insert at index 0, each list runs from the
 * last rule registered to the first, so the irregulars registered at the end are tried before the
 * general rules. Each Inflection compiles its pattern again on every call.
 */
package com.zenmebex.android.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Inflector {

    /**
     * Ordered newest rule first, and that order decides which rule wins when several match.
     */
    private static final List<Inflection> singulars = new ArrayList<>();
    private static final List<Inflection> plurals = new ArrayList<>();
    /**
     * Compared case-insensitively, and only against the final word of the input.
     */
    private static final List<String> uncountables = new ArrayList<>();

    static {
        // Rules are inserted at the front, so later rules take precedence over earlier ones

        // Start with default rules
        Inflector.plural("$", "s", true);
        // This rule and the bare "$" rule above are the final plural fallbacks. "$" appends "s" to
        // any word, so "cat" becomes "cats". This rule is newer, so it is tried first and leaves a
        // word already ending in "s" unchanged.
        Inflector.plural("s$", "s", true);
        Inflector.plural("^(ax|test)is$", "$1es", true);
        Inflector.plural("(octop|vir)us$", "$1i", true);
        Inflector.plural("(octop|vir)i$", "$1i", true); // already plural
        Inflector.plural("(alias|status)$", "$1es", true);
        Inflector.plural("(bu)s$", "$1ses", true);
        Inflector.plural("(buffal|tomat)o$", "$1oes", true);
        Inflector.plural("([ti])um$", "$1a", true);
        Inflector.plural("([ti])a$", "$1a", true); // already plural
        Inflector.plural("sis$", "ses", true);
        Inflector.plural("(?:([^f])fe)$", "$1ves", true);
        Inflector.plural("(?:([lr])f)$", "$1ves", true);
        Inflector.plural("(hive)$", "$1s", true);
        Inflector.plural("([^aeiouy]|qu)y$", "$1ies", true);
        Inflector.plural("(x|ch|ss|sh)$", "$1es", true);
        Inflector.plural("(matr|vert|ind)(?:ix|ex)$", "$1ices", true);
        Inflector.plural("^(m|l)ouse$", "$1ice", true);
        Inflector.plural("^(m|l)ice$", "$1ice", true);
        Inflector.plural("^(ox)$", "$1en", true);
        Inflector.plural("^(oxen)$", "$1", true);
        Inflector.plural("(quiz)$", "$1zes", true);

        // Singular fallback, tried last: it drops one trailing "s" when nothing more specific
        // matches, so "cats" becomes "cat".
        Inflector.singular("s$", "", true);
        Inflector.singular("(ss)$", "$1", true);
        Inflector.singular("(n)ews$", "$1ews", true);
        Inflector.singular("([ti])a$", "$1um", true);
        Inflector.singular("((a)naly|(b)a|(d)iagno|(p)arenthe|(p)rogno|(s)ynop|(t)he)(sis|ses)$", "$1sis", true);
        Inflector.singular("(^analy)(sis|ses)$", "$1sis", true);
        Inflector.singular("([^f])ves$", "$1fe", true);
        Inflector.singular("(hive)s$", "$1", true);
        Inflector.singular("(tive)s$", "$1", true);
        Inflector.singular("([lr])ves$", "$1f", true);
        Inflector.singular("([^aeiouy]|qu)ies$", "$1y", true);
        Inflector.singular("(s)eries$", "$1eries", true);
        Inflector.singular("(m)ovies$", "$1ovie", true);
        Inflector.singular("(x|ch|ss|sh)es$", "$1", true);
        Inflector.singular("^(m|l)ice$", "$1ouse", true);
        Inflector.singular("(bus)(es)?$", "$1", true);
        Inflector.singular("(o)es$", "$1", true);
        Inflector.singular("(shoe)s$", "$1", true);
        Inflector.singular("(cris|test)(is|es)$", "$1is", true);
        Inflector.singular("^(a)x[ie]s$", "$1xis", true);
        Inflector.singular("(octop|vir)(us|i)$", "$1us", true);
        Inflector.singular("(alias|status)(es)?$", "$1", true);
        Inflector.singular("^(ox)en", "$1", true);
        Inflector.singular("(vert|ind)ices$", "$1ex", true);
        Inflector.singular("(matr)ices$", "$1ix", true);
        Inflector.singular("(quiz)zes$", "$1", true);
        Inflector.singular("(database)s$", "$1", true);

        // Each irregular pair adds one case-sensitive rule in each direction, and these are tried
        // before every rule above.
        Inflector.irregular("person", "people");
        Inflector.irregular("man", "men");
        Inflector.irregular("child", "children");
        Inflector.irregular("sex", "sexes");
        Inflector.irregular("move", "moves");
        Inflector.irregular("zombie", "zombies");

        uncountable("equipment");
        uncountable("information");
        uncountable("rice");
        uncountable("money");
        uncountable("species");
        uncountable("series");
        uncountable("fish");
        uncountable("sheep");
        uncountable("jeans");
        uncountable("police");
    }

    /**
     * Removes any uncountable entry equal to the pattern or the replacement, so that string is no
     * longer skipped. The new rule goes to the front and is tried before all existing ones.
     */
    private static void singular(String pattern, String replacement, boolean caseInsensitive) {
        uncountables.remove(pattern);
        uncountables.remove(replacement);
        singulars.add(0, new Inflection(pattern, replacement, caseInsensitive));
    }

    private static void plural(String pattern, String replacement, boolean caseInsensitive) {
        uncountables.remove(pattern);
        uncountables.remove(replacement);
        plurals.add(0, new Inflection(pattern, replacement, caseInsensitive));
    }

    private static void uncountable(String word) {
        uncountables.add(word);
    }

    /**
     * Example: "boxes" misses the irregulars and every more specific rule, including "(o)es$" and
     * "^(a)x[ie]s$", until "(x|ch|ss|sh)es$" matches and "$1" turns it into "box".
     */
    public static String singularize(String word) {
        if (!isUncountable(word)) {
            for (Inflection inflection : singulars) {
                if (inflection.match(word)) {
                    return inflection.replace(word);
                }
            }
        }
        return word;
    }

    /**
     * Example: "query" passes the irregular, "quiz", "ox", "mouse", "matrix" and "(x|ch|ss|sh)$"
     * rules without a match. "([^aeiouy]|qu)y$" then matches "ry", and "$1ies" gives "queries".
     */
    public static String pluralize(String word) {
        if (!isUncountable(word)) {
            for (Inflection inflection : plurals) {
                if (inflection.match(word)) {
                    return inflection.replace(word);
                }
            }
        }
        return word;
    }

    private static void irregular(String singularForm, String pluralForm) {
        uncountables.remove(singularForm);
        uncountables.remove(pluralForm);

        // For "person" this builds "(p)erson$" → "$1eople". The pattern is anchored only at the
        // end, so compounds such as "salesperson" become "salespeople". Matching is
        // case-sensitive, so "Person" falls through to the general rules.
        plural("(" + singularForm.substring(0, 1) + ")" + singularForm.substring(1) + "$", "$1" + pluralForm.substring(1), false);
        singular("(" + pluralForm.substring(0, 1) + ")" + pluralForm.substring(1) + "$", "$1" + singularForm.substring(1), false);
    }

    /**
     * Null or empty input counts as uncountable, so both public methods return it unchanged. Only
     * the trailing run of word characters is checked, so "black sheep" is uncountable through
     * "sheep". If the input ends in a non-word character, lastWord stays empty and no entry
     * matches.
     */
    private static boolean isUncountable(String word) {
        if (word == null || word.isEmpty()) {
            return true;
        }

        String lastWord = "";
        Matcher matcher = Pattern.compile("\\b\\w+$").matcher(word);
        while(matcher.find()) {
            lastWord = matcher.group();
        }

        for (String uncountable : uncountables) {
            if (uncountable.equalsIgnoreCase(lastWord)) {
                return true;
            }
        }
        return false;
    }

    static class Inflection {

        private String pattern;
        private boolean caseInsensitive;
        private String replacement;

        public Inflection(String pattern, String replacement, boolean caseInsensitive) {
            this.pattern = pattern;
            this.replacement = replacement;
            this.caseInsensitive = caseInsensitive;
        }

        /**
         * Uses find, so a match anywhere counts; the patterns themselves carry the ^ and $
         * anchors.
         */
        public boolean match(String word) {
            return getPattern().matcher(word).find();
        }

        public String replace(String word) {
            // Each pattern here is anchored with ^ or $, so replaceAll rewrites at most one match
            // in a single-line word.
            return getPattern().matcher(word).replaceAll(replacement);
        }

        private Pattern getPattern() {
            int flags = caseInsensitive ? Pattern.CASE_INSENSITIVE : 0;
            return Pattern.compile(pattern, flags);
        }
    }
}
