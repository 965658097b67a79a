/*
 * Holds one name/value pair, written as a parm element with both as attributes. strict = false
 * lets reading ignore attributes and elements the class does not declare.
 */
package com.lanrilor.admin.motorolamx.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "parm", strict = false)
public class Param {

    @Attribute(name = "name")
    private final String name;

    @Attribute(name = "value")
    private final String value;

    public Param(String name, String value) {
        super();
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
