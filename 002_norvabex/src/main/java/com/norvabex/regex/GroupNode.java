/*
 * A reference "($n)" found in a secondary regex. It records its position, the primary group n it
 * names, and the group index it received in the rewritten secondary regex.
 */
package com.norvabex.regex;

final class GroupNode extends Node
{
    private final int groupIndex;
    /**
     * The index of the group this reference became in the secondary regex.
     */
    private final int secondaryIndex;

    /**
     * groupIndex must be positive, because group 0 would be the whole match; secondaryIndex is
     * stored as given.
     */
    GroupNode(final int position, final int groupIndex, final int secondaryIndex)
            throws IllegalArgumentException
    {
        super(position);
        if (groupIndex <= 0) {
            throw new IllegalArgumentException("Invalid group index " + groupIndex);
        }

        this.groupIndex = groupIndex;
        this.secondaryIndex = secondaryIndex;
    }

    /**
     * Equality requires the same class and position (checked by Node) and the same groupIndex;
     * secondaryIndex takes no part in equals or hashCode.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (this == other) {
            return true;
        }
        if (!super.equals(other)) {
            return false;
        }
        final GroupNode groupNode = (GroupNode) other;
        if (this.groupIndex != groupNode.groupIndex) {
            return false;
        }

        return true;
    }

    public int groupIndex()
    {
        return this.groupIndex;
    }

    public int secondaryIndex()
    {
        return this.secondaryIndex;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + this.groupIndex;
        return result;
    }

    @Override
    public String toString()
    {
        return "Reference group=" + this.groupIndex + " " + super.toString();
    }
}
