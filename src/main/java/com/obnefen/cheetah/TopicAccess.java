/*
 * Carries one topic grant: a name pattern and an access string, with a readable toString.
 */
package com.obnefen.cheetah;

public class TopicAccess
{
    public String pattern;
    public String access;

    @Override
    public String toString() {
        return "TopicAccess{" +
                "pattern='" + pattern + '\'' +
                ", access='" + access + '\'' +
                '}';
    }
}
