/*
 * Matches a pair of strings, where the secondary regex may refer back to capturing groups of the
 * primary with "($n)". compile parses the primary through PrimaryPattern and lets
 * SecondaryPatternParser rewrite each reference into a capturing group holding the primary group's
 * text. It keeps the GroupNode list that links primary group n to its group in the rewritten
 * secondary. matches then requires both inputs to match in full and, for each reference, equal
 * captured texts in the two matchers, ignoring case when the flags ask for it. The private
 * constructor sets every field once.
 */
package com.norvabex.regex;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class DualPattern
{
    private static final Logger LOG = LoggerFactory.getLogger(DualPattern.class);

    private final int flags;
    private final Pattern primaryPattern;
    private final String secondaryRegex;
    private final Pattern secondaryPattern;
    private final List<Node> nodes;
    private final int maxGroupIndex;

    /**
     * Both regexes are compiled with the same flags, so a syntax error in either, or a malformed
     * reference, surfaces as PatternSyntaxException before any instance exists.
     */
    public static final DualPattern compile(final String primaryRegex, String secondaryRegex,
            final int flags)
            throws PatternSyntaxException
    {
        final Pattern primaryPattern = Pattern.compile(primaryRegex, flags);
        final PrimaryPattern primaryCompiled = PrimaryPattern.compile(primaryRegex, flags);

        if (LOG.isInfoEnabled()) {
            LOG.info("Compile Primary regex '" + primaryRegex //
                    + "':\n\t" + primaryCompiled);
        }

        final int groupCount = primaryCompiled.getGroupCount();
        final SecondaryPatternParser parser = new SecondaryPatternParser(secondaryRegex, //
                primaryCompiled);
        parser.parse();
        if (LOG.isInfoEnabled()) {
            LOG.info("Compile Secondary regex '" + secondaryRegex + "':\n\t" + parser);
        }

        final Pattern secondaryPattern = Pattern.compile(parser.normalizedRegex(), flags);

        // maxSecondaryIndex is -1 when the secondary has no references, which skips the check.
        // Otherwise the highest referenced group must exist in the primary, so referencing group 3
        // of a primary with 2 groups fails.
        final int maxSecondaryIndex = parser.getMaxGroupIndex();
        if ((maxSecondaryIndex >= 0) && (groupCount < maxSecondaryIndex)) {
            throw new PatternSyntaxException("Invalid number of groups"
                    + groupCount + "<" + maxSecondaryIndex
                    + ". primary: '" + primaryRegex //
                    + "', secondary: '" + secondaryRegex, primaryRegex, -1);
        }

        // A pair whose rewritten secondary has the very same pattern text and flags as the primary
        // is refused.
        if (primaryPattern.pattern().equals(secondaryPattern.pattern()) //
                && (primaryPattern.flags() == secondaryPattern.flags()))
        {
            throw new PatternSyntaxException("Patterns are equals", "'" //
                    + primaryPattern + "' '" //
                    + secondaryPattern + "'", -1);
        }

        final DualPattern dualPattern = new DualPattern(primaryPattern, //
                secondaryRegex, //
                secondaryPattern, //
                flags, //
                parser.nodes(), maxSecondaryIndex);
        if (LOG.isInfoEnabled()) {
            LOG.info("Creates dual pattern: " + dualPattern);
        }
        return dualPattern;
    }

    private DualPattern(final Pattern primaryPattern, final String secondaryRegex, //
            final Pattern secondaryPattern, //
            final int flags, final List<Node> nodes, final int maxGroupIndex)
    {
        assert primaryPattern != null;
        assert secondaryRegex != null;
        assert secondaryPattern != null;
        assert nodes != null;

        this.flags = flags;
        this.primaryPattern = primaryPattern;
        this.secondaryRegex = secondaryRegex;
        this.secondaryPattern = secondaryPattern;
        // This is a read-only view over the parser's list, not a copy.
        this.nodes = Collections.unmodifiableList(nodes);
        this.maxGroupIndex = maxGroupIndex;
    }

    /**
     * True only when every bit of flag is also set in the flags given to compile.
     */
    private boolean hasFlags(final int flag)
    {
        if (flag == (this.flags & flag)) {
            return true;
        }

        return false;
    }

    /**
     * Both inputs must match completely (Matcher.matches, not find). Any other outcome returns
     * false and only logs which side failed.
     */
    public boolean matches(final String primaryInput, final String secondaryInput)
            throws NullPointerException
    {
        if (primaryInput == null) {
            throw new NullPointerException("str1");
        }

        if (secondaryInput == null) {
            throw new NullPointerException("str2");
        }

        boolean match = false;
        final Matcher matcher1 = this.primaryPattern.matcher(primaryInput);
        if (matcher1.matches()) {
            final Matcher matcher2 = this.secondaryPattern.matcher(secondaryInput);
            if (matcher2.matches()) {
                // Repeats compile's group check, this time against the java.util.regex group count
                // of the primary matcher. A shortfall here is an IllegalStateException rather than
                // a syntax error.
                final int count = matcher1.groupCount();
                if (count < this.maxGroupIndex) {
                    throw new IllegalStateException("Invalid number of groups"
                            + count + "<" + this.maxGroupIndex
                            + ". " + this);
                }

                // CASE_INSENSITIVE from compile decides how groups are compared: primary group
                // "abc" against secondary group "ABC" is a match with it and a mismatch without
                // it.
                final boolean caseInsensitive = hasFlags(Pattern.CASE_INSENSITIVE);
                // Both inputs match, so without references this is a match. Each reference
                // compares the primary's group with the group it became in the secondary; the
                // first mismatch ends the loop.
                match = true;
                for (final Node node : this.nodes) {
                    if (node instanceof GroupNode) {
                        final GroupNode groupNode = (GroupNode) node;
                        final int groupIndex = groupNode.groupIndex();

                        final String group1 = matcher1.group(groupIndex);
                        final String group2 = matcher2.group(groupNode.secondaryIndex());

                        if (caseInsensitive) {
                            match = group1.equalsIgnoreCase(group2);
                        }
                        else {
                            match = group1.equals(group2);
                        }

                        if (!match) {
                            break;
                        }
                    }
                    else {
                        // Only GroupNode entries are expected in the node list; any other kind is
                        // treated as a broken state.
                        throw new IllegalStateException();
                    }
                }

                if (LOG.isInfoEnabled()) {
                    if (match) {
                        LOG.info("Matches: " + primaryInput + "/" //
                                + secondaryInput + "\n\t " + this);
                    }
                    else {
                        LOG.info("No matches for groups: " + primaryInput + "/" //
                                + secondaryInput + "\n\t " + this);
                    }
                }
            }
            else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("No matches for 2: " + primaryInput + "/" + secondaryInput //
                            + "\n\t " + this);
                }
            }
        }
        else {
            if (LOG.isInfoEnabled()) {
                LOG.info("No matches for 1: " + primaryInput + "/" + secondaryInput //
                        + "\n\t " + this);
            }
        }

        return match;
    }

    public String primaryRegex()
    {
        return this.primaryPattern.pattern();
    }

    public String secondaryRegex()
    {
        return this.secondaryRegex;
    }

    /**
     * Shows both compiled patterns and, in brackets, the secondary as written, because the
     * compiled secondary holds the rewritten form without the "($n)" references.
     */
    @Override
    public String toString()
    {
        return "primary: '" + this.primaryPattern + "', secondary: '" //
                + this.secondaryPattern + "'" //
                + " [" + this.secondaryRegex + "]";
    }
}
