/*
 * Holds a list of topic grants in one public field.
 */
package com.obnefen.cheetah;

import java.util.ArrayList;

public class Access
{
    public ArrayList<TopicAccess> access;
}
