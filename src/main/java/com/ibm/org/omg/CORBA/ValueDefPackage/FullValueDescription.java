package com.ibm.org.omg.CORBA.ValueDefPackage;

import org.omg.CORBA.ValueMember;

/**
 * The description of a value type that a sender's CodeBase gives for a repository id.
 */
public final class FullValueDescription {
    public String id = null;
    public boolean is_custom = false;
    public ValueMember[] members = null;
    public String[] supported_interfaces = null;
    public String base_value = null;
    public boolean is_truncatable = false;
}
