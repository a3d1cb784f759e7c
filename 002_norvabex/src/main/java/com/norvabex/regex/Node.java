/*
 * Base for items parsed from a regex, each identified by the non-negative position where it starts
 * in that regex text; a negative position is rejected at construction.
 */
package com.norvabex.regex;

abstract class Node
{
    private final int position;

    Node(final int position)
    {
        if (position < 0) {
            throw new IllegalArgumentException("position " + position);
        }

        this.position = position;
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other) {
            return true;
        }
        // Equal only for the same runtime class and position, so different subclasses at the same
        // position never compare equal.
        if ((other == null) || (getClass() != other.getClass())) {
            return false;
        }
        final Node node = (Node) other;
        if (this.position != node.position) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return this.position;
    }

    public final int position()
    {
        return this.position;
    }

    @Override
    public String toString()
    {
        return "[" + this.position + "]";
    }
}
