/*
 * Rewrites a secondary regex that may hold references "($n)" to groups of a primary pattern into
 * plain regex source. parse walks the code points once and copies everything except groups, which
 * go to parseGroup. Ordinary groups are copied and counted, while each reference is replaced by
 * the primary group's text in parentheses and recorded as a GroupNode with the group number it now
 * has. normalizedRegex, nodes and getMaxGroupIndex are meaningful only after parse, and
 * DualPattern.compile reads them right after calling it.
 */
package com.norvabex.regex;

import com.norvabex.util.CodePointIterator;
import com.norvabex.util.logging.ToString;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class SecondaryPatternParser
{
    private final CodePointIterator it;
    private final List<Node> nodes;
    private final StringBuilder normalizedRegex;
    private final PrimaryPattern primaryPattern;
    /**
     * The capturing groups opened so far in the normalized regex; "(?" opens none.
     */
    private int groupCount;

    /**
     * regex must be non-empty, and a null regex fails on its length call.
     */
    SecondaryPatternParser(final String regex, final PrimaryPattern primaryPattern)
            throws NullPointerException, IllegalArgumentException
    {
        if (primaryPattern == null) {
            throw new NullPointerException("primaryPattern");
        }

        if (regex.length() <= 0) {
            throw new IllegalArgumentException("Empty regex");
        }

        this.primaryPattern = primaryPattern;
        this.it = new CodePointIterator(regex);
        this.nodes = new LinkedList<>();
        this.normalizedRegex = new StringBuilder(regex.length());
    }

    /**
     * Highest primary group referenced, or -1 when there are no references.
     */
    int getMaxGroupIndex()
    {
        int maxIndex = -1;
        for (final Node node : this.nodes) {
            if (node instanceof GroupNode) {
                maxIndex = Math.max(maxIndex, ((GroupNode) node).groupIndex());
            }
        }

        return maxIndex;
    }

    /**
     * Returns the live list, which parse clears and refills.
     */
    List<Node> nodes()
    {
        return this.nodes;
    }

    String normalizedRegex()
    {
        return this.normalizedRegex.toString();
    }

    /**
     * All state is reset first, so calling parse again on the same text gives the same result.
     */
    final void parse()
            throws PatternSyntaxException
    {
        this.it.reset();
        this.nodes.clear();
        this.normalizedRegex.setLength(0);
        this.groupCount = 0;
        while (this.it.hasNext()) {
            final int codePoint = this.it.next();

            if (codePoint == '\\') {
                // A lone backslash at the end is rejected; the escaped character is copied with
                // it, so an escaped '(' starts no group.
                if (!this.it.hasNext()) {
                    throw new PatternSyntaxException("Single escape char at the end", //
                            this.it.getString(), this.it.lastIndex());
                }

                this.normalizedRegex.appendCodePoint(codePoint);
                this.normalizedRegex.appendCodePoint(this.it.next());
            }
            else if (codePoint == '(') {
                parseGroup();
            }
            else {
                this.normalizedRegex.appendCodePoint(codePoint);
            }
        }
    }

    private final void parseGroup()
            throws PatternSyntaxException
    {
        // position is the index of the '(' and becomes the node's position.
        final int position = this.it.lastIndex();
        final int codePointOpen = this.it.next();

        // Ordinary groups are copied unchanged, including their first character. A group opened
        // right inside, which may be a reference, is parsed in turn, and an escaped character is
        // copied with its backslash.
        if (codePointOpen != '$') {
            this.normalizedRegex.append('(');
            if (codePointOpen != '?') {
                ++this.groupCount;
            }
            if (codePointOpen == '(') {
                parseGroup();
            }
            else {
                this.normalizedRegex.appendCodePoint(codePointOpen);
                if ((codePointOpen == '\\') && this.it.hasNext()) {
                    this.normalizedRegex.appendCodePoint(this.it.next());
                }
            }
        }
        else {
            // startId is the index of '$', each digit moves endId to its own index, and the first
            // ')' ends the reference. Any other character, even a space, is rejected.
            int startId = this.it.lastIndex();
            int endId = startId;
            boolean closed = false;
            while (this.it.hasNext()) {
                final int codePoint = this.it.next();
                if (Character.isDigit(codePoint)) {
                    endId = this.it.lastIndex();
                }
                else if (codePoint != ')') {
                    throw new PatternSyntaxException("Invalid group indicator "
                            + codePoint, this.it.getString(), this.it.lastIndex());
                }
                else {
                    closed = true;
                    break;
                }
            }

            // startId == endId means no digits, so "($)" is rejected, and so is "($1" at the end.
            if ((startId >= endId) || !closed) {
                throw new PatternSyntaxException("Invalid group index", //
                        this.it.getString(), endId);
            }

            // For "($12)" starting at index 0, startId is 1 and endId is 3, so the substring from
            // 2 to 4 is "12". A number too large for an int is reported as an invalid index.
            final String strIndex = this.it.getString().substring(startId + 1, endId + 1);
            int groupIndex;
            try {
                groupIndex = Integer.parseInt(strIndex);
            }
            catch (final NumberFormatException e) {
                throw new PatternSyntaxException("Invalid group index " + strIndex, //
                        this.it.getString(), startId + 1);
            }

            // Group 0, the whole match, cannot be referenced, so "($0)" and "($00)" are rejected.
            if (groupIndex <= 0) {
                throw new PatternSyntaxException("Non-positive group index " //
                        + groupIndex, this.it.getString(), startId + 1);
            }

            // The reference becomes the next capturing group of the secondary, and the groups
            // inside the primary's text follow it.
            final GroupNode groupNode = new GroupNode(position, groupIndex, ++this.groupCount);
            this.nodes.add(groupNode);

            // Inner capturing groups are counted by compiling the group's text on its own. If
            // primary group 1's text holds one group and the reference opens the secondary, the
            // reference becomes group 1, its inner group becomes group 2, and the next '(' becomes
            // group 3.
            final String realGroup = this.primaryPattern.getGroup(groupIndex);
            this.groupCount += Pattern.compile(realGroup).matcher("").groupCount();
            this.normalizedRegex.append("(").append(realGroup).append(")");
        }
    }

    @Override
    public String toString()
    {
        return new ToString() //
                .append("normalized", this.normalizedRegex) //
                .more().append(", nodes", this.nodes) //
                .toString();
    }
}
