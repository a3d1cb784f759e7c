/*
 * Converts shell-style wildcard expressions into java.util.regex source. shell2regex splits an
 * expression at the platform path separator and turns each part with shell2regexSingle.
 * shell2regexSingle walks code points, quotes runs of literals, maps '?' and star runs through
 * convertStar according to the mask bits, and anchors or pads the result depending on where file
 * separators appear. upgradeShellex doubles lone stars in parts with no file separator, which
 * changes what convertStar emits under POSSIBLE_SEPARATOR.
 */
package com.norvabex.regex;

import com.norvabex.StringUtil;
import com.norvabex.util.CodePointIterator;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Provides utilites to perform actions on regular expressions.
 */
public class RegexUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(RegexUtil.class);

    /**
     * A single '*' with a non-star character on each side; "a*b" becomes "a**b", while "*.txt" is
     * left alone because the star has nothing before it. The neighbours are only looked at, so
     * "a*b*c" becomes "a**b**c".
     */
    private static final Pattern PORT_STAR_PATTERN = Pattern.compile("(?<=[^\\*])\\*(?=[^\\*])");

    /**
     * The platform specific escaped separator.
     */
    public static final String REGEX_SEPARATOR = File.separator.equals("\\")
        ? "\\\\" : File.separator;

    /**
     * Any run of characters other than the separator; this is what a single star becomes under
     * POSSIBLE_SEPARATOR.
     */
    static final String REGEX_NO_SEPARATOR = "[^" + REGEX_SEPARATOR + "]*";
    /**
     * Mask bits for convertStar and shell2regexSingle, combined with '|'. With WRAP_WITH_GROUPS
     * and REFERENCING_GROUPS together, a star run becomes "($1)", the reference form that
     * SecondaryPatternParser reads.
     */
    public static final int WRAP_WITH_GROUPS = 1;

    public static final int REFERENCING_GROUPS = 2;

    public static final int POSSIBLE_SEPARATOR = 4;

    static final String REGEX_PREFIX = "(?:.*" + REGEX_SEPARATOR + "|)";

    static final String REGEX_SUFFIX = "(?:" + REGEX_SEPARATOR + ".*|)";

    public static final String SUB_EXPRESSION_SEPARATOR = File.pathSeparator;

    /**
     * Emits one star run. Under REFERENCING_GROUPS it writes "$" and groupIx, numbered from 1 in
     * the order of the runs. Otherwise, under POSSIBLE_SEPARATOR a single star stays inside one
     * path element, while any longer run such as "**", or any run without that bit, becomes ".*".
     */
    private static final void convertStar(final int starsCount, final StringBuilder regex,
        final int mask, final int groupIx)
    {
        if ((mask & WRAP_WITH_GROUPS) != 0) {
            regex.append('(');
        }

        if ((mask & REFERENCING_GROUPS) != 0) {
            regex.append('$').append(groupIx);
        }
        else {
            if (((mask & POSSIBLE_SEPARATOR) != 0) && (starsCount == 1)) {
                regex.append(REGEX_NO_SEPARATOR);
            }
            else {
                regex.append(".*");
            }
        }

        if ((mask & WRAP_WITH_GROUPS) != 0) {
            regex.append(')');
        }
    }

    /**
     * Parts are trimmed only when there is more than one; a single expression goes on untouched.
     */
    public static String upgradeShellex(final String shellex)
        throws PatternSyntaxException
    {
        final String[] subShellexs = shellex.split(SUB_EXPRESSION_SEPARATOR);
        if (subShellexs.length > 1) {
            final String[] subRegexes = new String[subShellexs.length];
            for (int subIx = 0; subIx < subShellexs.length; subIx++) {
                subRegexes[subIx] = upgradeShellexSingle(subShellexs[subIx].trim());
            }

            return StringUtil.join(subRegexes, SUB_EXPRESSION_SEPARATOR);
        }

        return upgradeShellexSingle(shellex);
    }

    private static String upgradeShellexSingle(String shellex)
    {
        if (shellex == null) {
            throw new NullPointerException("shellex");
        }

        if (shellex.length() <= 0) {
            throw new PatternSyntaxException("Empty shell expression", shellex, -1);
        }

        // Only expressions without a file separator are upgraded: "a*b" becomes "a**b", while
        // "dir/a*b" (with '/' as separator) is returned unchanged.
        final int sepPos = shellex.indexOf(File.separatorChar);
        if (sepPos < 0) {
            shellex = PORT_STAR_PATTERN.matcher(shellex).replaceAll("**");
        }

        return shellex;
    }

    /**
     * Several sub-expressions each become their own parenthesized alternative, "(r1)|(r2)", which
     * adds capturing groups around any groups inside them.
     */
    public static String shell2regex(final String shellex, final int mask)
        throws NullPointerException, PatternSyntaxException
    {
        final String[] subShellexs = shellex.split(SUB_EXPRESSION_SEPARATOR);
        if (subShellexs.length > 1) {
            final String[] subRegexes = new String[subShellexs.length];
            for (int subIx = 0; subIx < subShellexs.length; subIx++) {
                subRegexes[subIx] = shell2regexSingle(subShellexs[subIx].trim(), mask);
            }

            return "(" + StringUtil.join(subRegexes, ")|(") + ")";
        }

        return shell2regexSingle(shellex, mask);
    }

    public static final String shell2regexSingle(final String shellex, final int mask)
        throws NullPointerException, PatternSyntaxException
    {
        if (shellex == null) {
            throw new NullPointerException("shellex");
        }

        if (shellex.length() <= 0) {
            throw new PatternSyntaxException("Empty shell expression", shellex, -1);
        }

        // Literals collect in a buffer and are quoted as a whole when a non-literal arrives, so
        // regex metacharacters in names need no escaping.
        final CodePointIterator it = new CodePointIterator(shellex);
        final StringBuilder regex = new StringBuilder(it.length());
        final StringBuilder literal = new StringBuilder(it.length());

        int starsCount = 0;
        int groupIx = 1;
        boolean hasStartSeparator = false;
        boolean hasEndSeparator = false;
        boolean hasSeparator = false;

        while (it.hasNext()) {
            final int codePoint = it.next();
            boolean isLiteral = false;
            String nonLiteral = null;

            // A separator as the first character anchors the start, and as the last character
            // anchors the end; in both places it is not copied. Anywhere else it is an ordinary
            // literal, and a lone separator is rejected.
            if (codePoint == File.separatorChar) {
                hasSeparator = true;
                if (it.lastIndex() == 0) {
                    // first character
                    if (!it.hasNext()) {
                        throw new PatternSyntaxException("Single separator only", //
                            shellex, 0);
                    }

                    hasStartSeparator = true;
                }
                else if (!it.hasNext()) {
                    hasEndSeparator = true;
                }
                else {
                    isLiteral = true;
                }
            }
            else if (codePoint == '*') {
                starsCount++;
            }
            else if (codePoint == '?') {
                nonLiteral = ".";
            }
            else {
                isLiteral = true;
            }

            // A star run ends at the first non-star character and is emitted before that character
            // is handled. The run's first star already flushed the literal buffer, so the output
            // keeps the input's order.
            if ((codePoint != '*') && (starsCount > 0)) {
                convertStar(starsCount, regex, mask, groupIx++);
                starsCount = 0;
            }

            if (isLiteral) {
                literal.appendCodePoint(codePoint);
            }
            else {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }

                if (nonLiteral != null) {
                    if ((mask & WRAP_WITH_GROUPS) != 0) {
                        regex.append("(").append(nonLiteral).append(")");
                    }
                    else {
                        regex.append(nonLiteral);
                    }
                }
            }
        }

        // At the end either a star run or literal text can be pending, never both, because a star
        // flushes the literal buffer.
        if (starsCount > 0) {
            convertStar(starsCount, regex, mask, groupIx++);
        }
        else {
            if (literal.length() > 0) {
                regex.append(Pattern.quote(literal.toString()));
            }
        }

        if (hasStartSeparator) {
            regex.insert(0, '^');
        }
        else if (!hasSeparator) {
            regex.insert(0, REGEX_PREFIX);
        }

        if (hasEndSeparator) {
            regex.append('$');
        }
        else if (!hasSeparator) {
            regex.append(REGEX_SUFFIX);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Convert '" + shellex + "' -> '" + regex + "'");
        }

        return regex.toString();
    }
}
